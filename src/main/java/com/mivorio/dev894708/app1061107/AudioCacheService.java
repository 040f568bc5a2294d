/*
 * Keeps an in-memory map of audio cache items, keyed by URI, for one named cache file, and drives
 * worker services that download items and load, save or update cache files. Requests arrive as
 * onStartCommand actions or as direct calls through the binder. Workers report back by local
 * broadcast to four inner receivers, which update the map, the queued URI set and the download
 * count, then rebroadcast AudioCache events. A static registry holds maps by filename: a map is
 * registered before the saver is started with only its name, and a loaded map is looked up there.
 * onCreate must run first. While downloads run, the service stays in the foreground.
 */
package com.mivorio.dev894708.app1061107;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev894708.app1061107.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The map for currentFilename. selectFile, the merge-and-delete load and the constructor
     * replace it, and onDestroy sets it to null, so every public accessor checks for null first.
     */
    AudioCacheMap cacheMap;
    /**
     * Stamped by every item status change and after a file is loaded or merged; hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Empty means no file has been chosen yet. In that case setCurrentFile merges the map built so
     * far into the chosen file's map instead of saving it under an empty name.
     */
    private String currentFilename="";
    /**
     * Name of the save in flight. startSaver drops a second save of the same name until the saver
     * reports SAVED, CANCELLED or ERROR for it. onCreate and onDestroy reset it to empty.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, used by loadFile in the same way. The loader receiver clears it
     * on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;
    /**
     * When non-empty after a save ends, that file is loaded and the name is cleared. loadFile also
     * clears it when it starts loading that name.
     */
    private String pendingFilename="";
    /**
     * Incremented once per download started by download() and decremented when a queued URI
     * finishes, is cancelled or fails. It is clamped at zero. At zero the service saves if changed
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Created lazily and set back to null when it becomes empty. download() returns early for a
     * URI that is already here, so a repeated request neither starts a second downloader nor
     * counts twice.
     */
    private Set<String> queuedUrls;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update only changes the text and the bar of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional second receiver of item status changes, called after the STATUS_CHANGE broadcast.
     */
    private ItemStatusListener listener;

    /**
     * Shared by all instances and kept for the life of the process. It is created lazily as a
     * ConcurrentHashMap, which rejects null keys and values. The checks in putCacheMap keep both
     * away from it.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Ignores null or empty names. A null map removes the entry for that name, so callers use null
     * to unregister a name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before anything has been registered, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * confirmed save. The download handlers call it when the count reaches zero, and onDestroy
     * calls it as well.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }
    /**
     * Records the file as absent in the service's private preferences under "notfound_" plus the
     * name. loadIfMissing then never starts a merge load for that name again. apply() writes in
     * the background.
     */
    private static void markNotFound(Context context, String fn) {
        if ((fn != null) && (fn.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+fn, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Refuses empty names, a null map, and a name whose save is already in flight. The map is
     * registered under the filename before the saver starts, because the intent carries only the
     * name. ContextCompat uses startForegroundService on Android O and later and startService
     * before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFilename))) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            i.putExtra("com.mivorio.dev894708.app1061107.extra.FILENAME", filename);
            // Comes back with SAVED: changes made after this moment may be missing from the file.
            i.putExtra("com.mivorio.dev894708.app1061107.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the saver starts. A repeat call for this name is ignored until the saver
            // receiver clears the name.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Receives deletion results from the map and turns them into DELETED or ERROR broadcasts. The
     * error message contains the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key,path);
            } else {
                broadcastError(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * Attached to whichever map is current. Each status change stamps lastChangeTime, which is
     * what makes hasChanged true. It then broadcasts STATUS_CHANGE with the enum name and key and
     * forwards the change to listener.
     */
    private ItemStatusListener itemListener = new ItemStatusListener() {
        @Override
        public void onItemStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast=new Intent();
            broadcast.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.STATUS",status.name());
            broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.FILE",key);
            // Relies on broadcastManager, which onCreate sets.
            broadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onItemStatusChanged(key, status);
            }
        }
    };

    /**
     * With no registered map for the name, a fresh empty map is made, registered and made current,
     * and the loader is started; the loaded data arrives later through LOADED. Otherwise the
     * registered map gets both listeners and becomes current. With mergeOldData, the previous
     * current map is merged into it first. In the first branch, the previous map is dropped
     * without a merge.
     */
    private void selectFile(String filename, boolean mergeOldData) {
        AudioCacheMap m = getCacheMap(filename);
        if (m == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            m.deleteListener = mapListener;
            m.itemListener = itemListener;
            if (mergeOldData && (cacheMap != null) && (m != cacheMap)) {
                m.merge(cacheMap);
            }
            cacheMap = m;
        }
        // The LOADED handler accepts a normal load only for currentFilename, so this assignment
        // lets the load started above be adopted when it returns.
        currentFilename = filename;
    }
    /**
     * Both values are millisecond timestamps starting at 0, so a fresh service reports no change.
     * lastSaveTime moves only on a confirmed SAVED. For example, a change at 1000 and a save at
     * 1500 give false, and another change at 1600 gives true. A cancelled or failed save leaves
     * this true. A save counts from when it started, so a change made while it runs stays unsaved.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * Saves the current map under any given name. SAVE_CACHE may pass a name other than
     * currentFilename.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }
    private void addQueued(String uri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(uri);
    }
    /**
     * False for a null URI and while no URI is queued.
     */
    final boolean isQueued(String uri) {
        return (queuedUrls != null) && (uri != null) && queuedUrls.contains(uri);
    }
    /**
     * Drops empty names and a name that is already loading. Merge-and-delete loads from
     * loadIfMissing bypass this guard. Clearing a matching pendingFilename stops the save handlers
     * from loading the same file a second time.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev894708.app1061107.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Every broadcast here goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it reaches
     * only receivers inside this app's process. DELETED and DOWNLOADED carry the URI and the path.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent broadcast=new Intent();
        broadcast.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI",uri);
        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastError(String filename, String errmsg) {
        Intent broadcast=new Intent();
        broadcast.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.ERROR_MESSAGE",errmsg);
        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.FILE",filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDownloaded(String uri, String path) {
        Intent broadcast=new Intent();
        broadcast.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI",uri);
        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastLoaded(String filename) {
        Intent i=new Intent();
        i.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev894708.app1061107.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(i);
    }
    final void broadcastCancelled(String filename) {
        Intent i=new Intent();
        i.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev894708.app1061107.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * An ERROR broadcast with an empty FILE extra and no message. It is used when the loader or
     * saver fails, or a download fails without a message.
     */
    final void sendError() {
        Intent i=new Intent();
        i.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev894708.app1061107.extra.FILE","");
        broadcastManager.sendBroadcast(i);
    }
    LocalBroadcastManager broadcastManager;

    /**
     * A map exists from construction, so the public accessors work before any file is selected.
     * onCreate attaches its item listener.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so progress updates refresh it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * fn must not be null. The same name does nothing. With no current file yet, the map built so
     * far is merged into the new file's map. Otherwise the old map is registered and saved under
     * the old name before the switch, with no merge. Example: current "a", then
     * setCurrentFile("b") saves "a" and selects "b". If cacheMap is null, the file is selected
     * directly.
     */
    public final void setCurrentFile(String fn) {
        if (fn.length() > 0) {
            if (cacheMap != null) {
                if (fn.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    selectFile(fn, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            selectFile(fn, false);
        }
    }
    /**
     * fn must not be null. Starts a merge-and-delete load for another file unless it is the
     * current file or was earlier marked not found. The LOADED and FILE_NOT_FOUND handlers tell
     * these loads apart by the MERGE_AND_DELETE extra. loadingFilename is not touched.
     */
    public final void loadIfMissing(String fn) {
        if (fn.length() > 0) {
            boolean notFound = false;
            if (fn.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fn, false);
                }
            }
            if (!notFound) {
                if (!fn.equals(currentFilename)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.mivorio.dev894708.app1061107.extra.FILENAME", fn);
                    i.putExtra("com.mivorio.dev894708.app1061107.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }
    /**
     * These accessors act on the current map and do nothing, return false, return "" or return
     * CacheItem.empty() when there is no map, as after onDestroy.
     */
    public final void setItemStatus(String key, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }
    public final boolean isTracked(String key) {
        return (cacheMap != null) && cacheMap.contains(key);
    }
    public final boolean hasFile(String key) {
        return (cacheMap != null) && cacheMap.isCached(key);
    }
    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.get(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true when the URI is already queued, is already cached with its file present, or a
     * download was started. Returns false with no map, an empty URI, or caching disabled. If the
     * map says cached but the file is gone, a fresh download is started.
     */
    public final boolean download(String uri, boolean overwriteExisting, boolean doAutoplay, PendingIntent autoplayIntent) {
        if (isQueued(uri)) {
            return true;
        }
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if (!overwriteExisting) {
                if (cacheMap.isCached(uri)) {
                    String path = cacheMap.getPath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        // Marks the item READY and answers with ALREADY_IN_CACHE instead of
                        // downloading. No foreground or count change happens on this path.
                        cacheMap.setState(uri, CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", uri);
                        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                        return true;
                    }
                }
            }
            if (CacheSettings.isEnabled()) {
                NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
                Notification n = builder.build();
                // The count and the foreground notification move together. Each queued URI later
                // decrements the count once through a downloader or updater result.
                activeDownloads += 1;
                startForeground(R.id.audio_download_notification, n);
                cacheMap.setState(uri, CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The target path is created and stored in the map before the downloader starts,
                // so receivers and later calls see the same path.
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TO_PATH", cacheMap.getPath(uri));
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", doAutoplay);
                // Receivers compare this name with currentFilename. If the current file has
                // changed by the time the download finishes, the result is sent to
                // AudioCacheUpdater for the file the download belongs to.
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.OVERWRITE", overwriteExisting);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                serviceIntent.putStringArrayListExtra("com.mivorio.dev894708.app1061107.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(serviceIntent);
                // Queued only after the downloader starts. A repeat download() call now returns
                // true at once.
                addQueued(uri);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Plain download: keeps a cached file, no autoplay.
     */
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }
    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. Its state and the count change later, when
     * the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheState state = cacheMap.getState(uri);
            if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
                Intent serviceIntent = new Intent("com.mivorio.dev894708.app1061107.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(serviceIntent);
            }
        }
    }
    /**
     * Returns false with no map, an empty URI, caching disabled, or an item not cached. Otherwise
     * returns true, even when the path is empty. An existing file is deleted by FileDeleteTask;
     * its callback then unpins the item, sets it to READY and broadcasts the result. A file
     * already missing resets the item at once, without a broadcast.
     */
    public final boolean deleteCached(final String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if (!CacheSettings.isEnabled()) {
                return false;
            }
            if (!cacheMap.isCached(uri)) {
                return false;
            }
            final String path = cacheMap.getPath(uri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setPinned(uri, false);
                                cacheMap.setState(uri, CacheState.READY);
                                broadcastDeleted(uri,path);
                            } else {
                                broadcastError(uri,getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                } else {
                    cacheMap.setPinned(uri, false);
                    cacheMap.setState(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * On Android O and later it creates the low-importance "audio_cache" channel, with no badge,
     * lights or vibration and hidden on the lock screen. It then makes sure the map is not
     * AudioCacheMap.EMPTY and attaches the item listener. Finally it registers the four receivers
     * and clears the saving and loading guards.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notChannelId = "audio_cache";
            String notChannelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(
                    notChannelId,
                    notChannelName,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A map equal to AudioCacheMap.EMPTY is replaced with a fresh one before the listener is
        // attached to it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemListener;
        if (downloaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.DOWNLOADING");
            i.addAction("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.PROGRESS");
            i.addAction("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, i);
            }
        }
        if (saverReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev894708.app1061107.AudioCacheSaver.broadcast.SAVED");
            i.addAction("com.mivorio.dev894708.app1061107.AudioCacheSaver.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev894708.app1061107.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, i);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev894708.app1061107.AudioCacheLoader.broadcast.LOADED");
            i.addAction("com.mivorio.dev894708.app1061107.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            i.addAction("com.mivorio.dev894708.app1061107.AudioCacheLoader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev894708.app1061107.AudioCacheLoader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, i);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev894708.app1061107.AudioCacheUpdater.broadcast.SAVED");
            i.addAction("com.mivorio.dev894708.app1061107.AudioCacheUpdater.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev894708.app1061107.AudioCacheUpdater.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, i);
            }
        }
    }
    /**
     * START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFilename when no name is given. START_NOT_STICKY means the system does not restart
     * the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev894708.app1061107.AudioCache.action.START")) {
        } else
        if (action.equals("com.mivorio.dev894708.app1061107.AudioCache.action.SAVE_CACHE")) {
            String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
            if (((fn == null) || (fn.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                fn = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true. Without it,
            // the save always runs.
            if (!(intent.getBooleanExtra("com.mivorio.dev894708.app1061107.extra.ONLY_IF_CHANGED",false)) || hasChanged()) {
                saveFile(fn);
            }
        } else
        if (action.equals("com.mivorio.dev894708.app1061107.AudioCache.action.LOAD_CACHE")) {
            String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
            if (((fn == null) || (fn.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                fn = currentFilename;
            }
            loadFile(fn);
        } else
        if (action.equals("com.mivorio.dev894708.app1061107.AudioCache.action.SET_ITEM")) {
        } else
        if (action.equals("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev894708.app1061107.extra.OVERWRITE", false);
            boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY_INTENT");
            download(uri, overwriteExisting, doAutoplay, autoplayIntent);
        } else
        if (action.equals("com.mivorio.dev894708.app1061107.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI");
            deleteCached(uri);
        }
        return Service.START_NOT_STICKY;
    }
    /**
     * Each bind returns a binder wrapping this instance, so bound clients call the public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    /**
     * Returning true makes Android call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * The receivers are unregistered first, so no worker result reaches a service being torn down.
     * Resetting savingFilename lets saveIfChanged start a save even while an earlier save is in
     * flight. Its reply is not received here. The listeners are then detached from the map, which
     * stays in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for a cache file that is not
     * current. SAVED plays the item if asked and broadcasts DOWNLOADED. All three results dequeue
     * a queued URI and decrement the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ("com.mivorio.dev894708.app1061107.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay intent is no longer valid
                            }
                        }
                    }
                    // Only a queued URI changes the count. Example: two downloads give
                    // activeDownloads 2. The first result makes it 1, and the second makes it 0,
                    // which saves if changed and removes the notification.
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(uri,path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // take us out of foreground
                        }
                    } else {
                        broadcastDownloaded(uri,path);
                    }
                }
            } else if ("com.mivorio.dev894708.app1061107.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // take us out of foreground
                        }
                    }
                }
            } else if ("com.mivorio.dev894708.app1061107.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isQueued(uri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // take us out of foreground
                        }
                    }
                }
            }
        }
    }
    /**
     * Acts on a download only when it belongs to the current file or the current map already
     * tracks the URI. A finished download for another file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            String intentFn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = (intentFn != null) && (intentFn.equals(currentFilename));
            if ("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrentFilename || cacheMap.contains(uri))) {
                    String path=intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.TO_PATH");
                    cacheMap.setState(uri, CacheState.DOWNLOADING);
                    // Also queues URIs not started through download(). For those URIs the count
                    // was not incremented, so a later decrement is held at zero by the clamp.
                    addQueued(uri);
                    Intent broadcast=new Intent();
                    broadcast.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI",uri);
                    broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.TO_PATH",path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFilename || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED. The stored path is
                        // not changed here.
                        cacheMap.setPinned(uri, true);
                        cacheMap.setState(uri, CacheState.DOWNLOADED);
                        boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", false);
                        if (doAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay intent is no longer valid
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make isQueued
                        // false.
                        boolean decrementCount = isQueued(uri);
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(uri,path);
                        if (decrementCount) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // take us out of foreground
                            }
                        }
                    }
                    // This can run after the block above, when the current map tracks the URI but
                    // the download was made for another file. Every extra of the downloader
                    // broadcast is copied, then the filename, key and path are set. The
                    // AudioCacheUpdater results come back through AudioCacheUpdaterReceiver.
                    if (!isCurrentFilename) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.TO_PATH");
                        if (((intentFn != null) && (intentFn.length() > 0)) && (uri != null) && (uri.length() > 0) && (path != null) && (path.length() > 0)) {
                            Intent i = new Intent("com.mivorio.dev894708.app1061107.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.mivorio.dev894708.app1061107.extra.AUDIO_CACHE_FILENAME", intentFn);
                            i.putExtra("com.mivorio.dev894708.app1061107.extra.KEY", uri);
                            i.putExtra("com.mivorio.dev894708.app1061107.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrentFilename || cacheMap.contains(uri))) {
                    long progress=intent.getLongExtra("com.mivorio.dev894708.app1061107.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev894708.app1061107.extra.TOTAL_BYTES",0);
                    String path=intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.TO_PATH");
                    // The shown name is the text after the last '/' or, with none, after the last
                    // '\'. Examples: "/x/y/a.mp3" gives "a.mp3", "C:\d\b.mp3" gives "b.mp3", and
                    // "song" stays "song".
                    String filename="";
                    if (path != null) {
                        int lastSlash = path.lastIndexOf('/');
                        int lastBackslash = path.lastIndexOf('\\');
                        if (lastSlash < 0) {
                            lastSlash = lastBackslash;
                        }
                        filename = path;
                        if (lastSlash >= 0) {
                            filename = path.substring(lastSlash + 1);
                        }
                    }
                    // setProgress takes ints, so the byte counts are cast. The same notification
                    // id as startForeground is used, so the foreground notification is updated in
                    // place.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress,false);
                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrentFilename || cacheMap.contains(uri))) {
                    cacheMap.setState(uri, CacheState.CANCELLED);
                    // Counted only while the URI is queued, as for the other downloader events.
                    boolean decrementCount = isQueued(uri);
                    if (decrementCount) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // take us out of foreground
                        }
                    }
                }
            } else if ("com.mivorio.dev894708.app1061107.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI");
                // The item is marked ERROR. The downloader's message is forwarded when present;
                // otherwise sendError is used.
                if ((uri != null) && (uri.length() > 0) && (isCurrentFilename || cacheMap.contains(uri))) {
                    cacheMap.setState(uri, CacheState.ERROR);
                    String errmsg = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.ERROR_MESSAGE");
                    if ((errmsg != null) && (errmsg.length() > 0)) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.ERROR_MESSAGE", errmsg);
                        broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.FILE", uri);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        sendError();
                    }
                    boolean decrementCount = isQueued(uri);
                    if (decrementCount) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // take us out of foreground
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles loader results. A normal load is adopted only for the current file. A
     * merge-and-delete load folds the current items into the loaded map, deletes the loaded file
     * and marks it not found. CANCELLED, FILE_NOT_FOUND and ERROR matter only for the load in
     * flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ("com.mivorio.dev894708.app1061107.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
                if ((fn != null) && (fn.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev894708.app1061107.extra.MERGE_AND_DELETE", false);
                    // Example: current "main" holds A, and loadIfMissing("old") returns. The
                    // current map (with A) is merged into the "old" map, which then becomes
                    // current under "main". The file "old" is deleted and marked not found, and
                    // "old" is removed from the registry. lastChangeTime is stamped so the next
                    // save writes "main".
                    if (mergeAndDelete) {
                        boolean didMerge = false;
                        if ((fn.length() > 0) && (!fn.equals(currentFilename))) {
                            AudioCacheMap m = getCacheMap(fn);
                            if (m != null) {
                                m.deleteListener = mapListener;
                                m.itemListener = itemListener;
                                if (m != cacheMap) {
                                    if (cacheMap != null) {
                                        m.merge(cacheMap);
                                    }
                                }
                                cacheMap = m;
                                putCacheMap(currentFilename,cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The variable holds that file's absolute path.
                                File file = getFileStreamPath(fn);
                                String baseDir = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the file is marked not found
                                    // either way.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                        }
                                    });
                                    task.execute(baseDir);
                                }
                                markNotFound(AudioCacheService.this, fn);
                                if ((fn != null) && (fn.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fn);
                                }
                                didMerge = true;
                            }
                        }
                        // Nothing is broadcast when fn is the current file or no map was
                        // registered for it.
                        if (didMerge) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                        }
                    } else {
                        // A normal LOADED for a file that is not current is ignored. For the
                        // current file, selectFile adopts the registered map. If the registered
                        // map differs from the current one, the current map's items are merged
                        // into it first; if it is the same map, nothing is merged.
                        if (fn.equals(currentFilename)) {
                            selectFile(fn, true);
                            if (fn.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev894708.app1061107.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
                if ((fn != null) && (fn.equals(loadingFilename))) {
                    broadcastCancelled(fn);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev894708.app1061107.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
                // For a merge-and-delete load, a missing file is marked not found so loadIfMissing
                // stops asking for it. For a normal load, the in-flight load ends with sendError.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev894708.app1061107.extra.MERGE_AND_DELETE",false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fn);
                } else if ((fn != null) && (fn.equals(loadingFilename))) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev894708.app1061107.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev894708.app1061107.extra.MERGE_AND_DELETE",false);
                // Errors from merge-and-delete loads are ignored.
                if ((!mergeAndDelete) && ((fn != null) && (fn.equals(loadingFilename)))) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Reacts only to the save in flight, the one whose name equals savingFilename. SAVED,
     * CANCELLED and ERROR each clear the guard and then start a pending load, so a load waiting on
     * this save starts only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ("com.mivorio.dev894708.app1061107.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
                if ((fn != null) && (fn.equals(savingFilename))) {
                    // Falls back to 0 when the saver omits the timestamp, which leaves hasChanged
                    // true after any recorded change.
                    lastSaveTime = intent.getLongExtra("com.mivorio.dev894708.app1061107.extra.TIMESTAMP", 0);
                    Intent broadcast=new Intent();
                    broadcast.setAction("com.mivorio.dev894708.app1061107.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev894708.app1061107.extra.FILENAME",fn);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev894708.app1061107.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
                if ((fn != null) && (fn.equals(savingFilename))) {
                    broadcastCancelled(fn);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev894708.app1061107.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
                if ((fn != null) && (fn.equals(savingFilename))) {
                    sendError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
