package com.mivorio.dev894708.app1061107;

/**
 * Forwards one item's download result to its owner.
 */
final class ItemDownloadListener implements PlaybackListener.AudioItemListener {
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 record the HTML. Other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
		}
	}

	ItemDownloadListener(final Audio616563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final AudioItem item;
	final Audio616563 owner;
	
}
