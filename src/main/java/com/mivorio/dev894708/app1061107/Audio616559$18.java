package com.mivorio.dev894708.app1061107;

final class Audio616559$18 
	implements Runnable {
	
	final Audio616559 outer;
	final AudioItem item;

	Audio616559$18(Audio616559 audio, AudioItem audioitem)
    {
		outer = audio;
		item = audioitem;
    }

    @Override
    public final void run()
    {
		outer.removeDialog(3);
		outer.clearNavigationInfo();
		outer.updateSpeakerImage();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackDetails = "";
		outer.trackDescription = item.description;
		outer.updatePlaylistRow();
		outer.isAudioCurrent = true;
		outer.showDialog(2);
    }
}
