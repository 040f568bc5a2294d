package com.mivorio.dev894708.app1061107;

/**
 * What a Shoutcast server's status page (7.html) tells of its live stream.
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	/** Nonzero while the stream is on air. */
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	/** kbit/s */
	int bitrate;
	private String songTitle = "";

	/** The one "no data" value, which the screens compare by identity. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * The page's body: currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,
	 * songTitle (which may hold commas); null when it is not in that form.
	 */
	static ShoutcastInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	/** The song on air, "" if none. */
	String getSongTitle() {
		return songTitle;
	}
}
