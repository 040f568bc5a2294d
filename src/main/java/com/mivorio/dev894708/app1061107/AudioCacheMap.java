package com.mivorio.dev894708.app1061107;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cache index: audio URI (the key) to CacheItem. Changes of state, pinned flag and progress
 * are told to itemListener, under the map's lock. AudioCacheLoader and AudioCacheSaver read and
 * write it as a JSON file. Their threads use it beside the main thread, so every access is
 * synchronized.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	ItemStatusListener itemListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes in the other map's items, which are the more recent, except that an item not cached
	 * there leaves a cached item here. Where both cache a URI in different files, the file of
	 * the item replaced here is deleted and the deletion told to deleteListener.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new HashMap<>(other.items);
		}
		List<String> orphans = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : others.entrySet()) {
				CacheItem mine = items.get(e.getKey());
				CacheItem theirs = e.getValue();
				if ((mine != null) && mine.pinned && !theirs.pinned) {
					continue;
				}
				items.put(e.getKey(), theirs);
				if ((mine != null) && mine.pinned && !mine.fileName.equals(theirs.fileName)) {
					orphans.add(e.getKey());
					orphans.add(mine.fileName);
				}
			}
		}
		for (int i = 0; i < orphans.size(); i += 2) {
			File file = new File(orphans.get(i + 1));
			if (file.exists() && (deleteListener != null)) {
				deleteListener.onDeleteResult(orphans.get(i), file.getPath(), file.delete());
			}
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		ItemStatusListener listener = itemListener;
		if (listener != null) {
			listener.onItemStatusChanged(key, item.state);
		}
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = item(key);
		if (item.state != state) {
			item.state = state;
			changed(key, item);
		}
	}

	public CacheItem.CacheState getState(String key) {
		return get(key).state;
	}

	public synchronized void setProgress(String key, int progress) {
		CacheItem item = item(key);
		if (item.progress != progress) {
			item.progress = progress;
			changed(key, item);
		}
	}

	public synchronized void setPinned(String key, boolean pinned) {
		CacheItem item = item(key);
		if (item.pinned != pinned) {
			item.pinned = pinned;
			changed(key, item);
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * A cached file is kept for the URI.
	 */
	public boolean isCached(String key) {
		return get(key).pinned;
	}

	public String getPath(String key) {
		return get(key).fileName;
	}

	public synchronized void setPath(String key, String path) {
		item(key).fileName = path;
	}

	/**
	 * A file in the cache directory named after the URI's file name, with the URI's hash in front
	 * so that two URIs ending in the same name don't share a file.
	 */
	public String createPath(String uri) {
		String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * The item of a URI, or CacheItem.empty() when the URI is not tracked.
	 */
	public synchronized CacheItem get(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * The app's cache folder on external storage, which it may write without a permission from
	 * API 19 on.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev894708.app1061107/cache/audio").getPath();
	}

	/**
	 * Writes the index as a JSON object: URI to state, pinned, path and progress.
	 */
	public void save(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> e : items.entrySet()) {
					CacheItem item = e.getValue();
					json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("pinned", item.pinned)
							.put("path", item.fileName).put("progress", item.progress));
				}
			}
		} catch (JSONException ex) {
			throw new IOException(ex);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads an index written by save, into a map with no listeners.
	 */
	public static AudioCacheMap load(File file) throws IOException {
		byte[] data = new byte[(int)file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject o = json.getJSONObject(key);
				CacheItem item = map.item(key);
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.pinned = o.getBoolean("pinned");
				item.fileName = o.getString("path");
				item.progress = o.getInt("progress");
			}
		} catch (JSONException ex) {
			throw new IOException(ex);
		}
		return map;
	}
}
