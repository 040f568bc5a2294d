package com.mivorio.dev894708.app1061107;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an RSS podcast feed: the channel's title and author, and one track for each item that has
 * an enclosure.
 */
public class RssPlaylistParser implements PlaylistParser {

	private ParseResult last;

	/**
	 * @param feedUrl the feed's address, against which relative enclosure links are resolved
	 * @param title the feed's title when its channel has none
	 * @param description a track's description when its item has none
	 * @param itemType the type every track gets
	 * @param encoding the input's character set, or null to take it from the XML declaration
	 * @return complete is false when the document ended in an error; the tracks read up to it stay
	 */
	@Override
	public ParseResult parse(ByteArrayInputStream input, String feedUrl, String title, String description, AudioItem.SourceType itemType, String encoding) {
		ParseResult result = new ParseResult();
		result.playlist = new PlaylistInfo();
		result.tracks = new ArrayList<>();
		last = result;
		AudioItem track = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(input, encoding);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.END_TAG && "item".equals(name)) {
					if (track.uri != null)
						result.tracks.add(track);
					track = null;
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if ("item".equals(name)) {
					track = new AudioItem(null, null, description, itemType);
				} else if ("title".equals(name)) {
					String text = parser.nextText();
					if (track != null)
						track.title = text;
					else if (result.playlist.title == null)
						result.playlist.title = text;
				} else if ("author".equals(name)) {
					String text = parser.nextText();
					if (track != null)
						track.artist = text;
					else
						result.playlist.author = text;
				} else if (track != null && "description".equals(name)) {
					track.description = parser.nextText();
				} else if (track != null && "enclosure".equals(name)) {
					track.uri = new URL(new URL(feedUrl), parser.getAttributeValue(null, "url")).toString();
				}
			}
			result.complete = true;
		} catch (XmlPullParserException | IOException e) {
			result.complete = false;
		}
		if (result.playlist.title == null)
			result.playlist.title = title;
		return result;
	}

	/** The titles of the tracks the last parse found. */
	@Override
	public List<String> listNames() {
		List<String> names = new ArrayList<>();
		if (last != null)
			for (AudioItem track : last.tracks)
				names.add(track.title);
		return names;
	}

	/** True when the last parse read its whole document. */
	@Override
	public boolean isReady() {
		return last != null && last.complete;
	}

	@Override
	public void reset() {
		last = null;
	}
}
