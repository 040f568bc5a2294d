package com.mivorio.dev894708.app1061107;

final class Audio616559$17 
	implements TrackInfoListener {
		
	final Audio616559 outer;
	final AudioItem item;

	Audio616559$17(Audio616559 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown for the new track.
		outer.removeDialog(3);
		outer.clearNavigationInfo();
		outer.trackTitle = item.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackDetails = "";
		outer.trackDescription = item.description;
		outer.updatePlaylistRow();
		outer.isAudioCurrent = true;
		outer.updateSpeakerImage();
		outer.showDialog(2);
	}
}
