package com.mivorio.dev894708.app1061107;

/**
 * Forwards one live stream's status page to its owner.
 */
final class ItemDownloadListener implements PlaybackListener.AudioItemListener {
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes record the URL. Other codes are ignored.
		switch (code) {
			case PlaybackListener.NOT_A_STATUS_PAGE:
			case PlaybackListener.NO_STATUS_PAGE:
				owner.lastBadHtml = url;
		}
	}

	ItemDownloadListener(final Audio616563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final AudioItem item;
	final Audio616563 owner;
	
}
