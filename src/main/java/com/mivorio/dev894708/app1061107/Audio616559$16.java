package com.mivorio.dev894708.app1061107;

final class Audio616559$16 
	implements AudioItemResolver.AudioItemListener
{
	final Audio616559 outer;

	final AudioItem item;

	Audio616559$16(Audio616559 audio, AudioItem audioitem)
    {
		outer = audio;
		item = audioitem;
    }

    @Override
    public final void onResult(AudioItemResult audioitemresult)
    {
    	outer.handleAudioItemPlayed(item, audioitemresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Codes -1 and -3 both record s as the selected item id, and all other codes are ignored.
        switch (i)
        {
        case -1: 
        case -3: 
        	outer.selectedAudioItemId = s;
            break;
        }
    }
}
