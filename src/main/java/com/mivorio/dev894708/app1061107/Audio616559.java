/*
 * Shows a list of audio tracks with a play, pause and seek control bar, and drives a bound
 * AudioService by sending it start-service intents while mirroring its state from local
 * broadcasts. onCreate either builds the playlist straight from resource arrays or asks
 * Audio616559_PlaylistManager to load or expand it; the answer comes back through
 * PlaylistManagerReceiver, which installs the list and hands it to the service. onStart binds the
 * playback and cache services and registers the receivers, and onStop undoes both, so playlist,
 * audioService and audioCacheService may be null in any method. CacheSyncTask reconciles the cache
 * index with the list after the cache service binds or its index loads. Shuffle and repeat modes
 * persist in shared preferences, and ringtone setting passes through pendingType and
 * pendingPosition across permission prompts.
 */
package com.mivorio.dev894708.app1061107;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio616559 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the background of the music control bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. Other code compares it with the no_track string to tell a
     * real title from the idle text, and it is saved so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService succeeds in onStart or the connection arrives, and cleared by onStop
     * after unbinding, so the cache service is bound at most once.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated body of the track info dialog, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view; saved across recreation and reset to 0
     * whenever a fresh lookup fills the dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the track info dialog shows. showTrackInfo or the metadata
     * callback fill them, and they are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata lookup is in progress. While it is non-null a lookup is running; it is
     * saved under GETTING_TRACK_INFO_KEY so onCreate can tell that the screen was busy.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. The wait dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no ShoutcastInfo; isNewHtml uses it to
     * skip fetching that stream again. It is volatile, so a write made on one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must go through the playlist manager rather than being
     * built directly; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playing from track 0 once both the playlist and the service are present;
     * onServiceConnected or refreshAdapter consumes it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu has no refresh entry or does not exist yet.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was asked for before the menu item existed; onCreateOptionsMenu
     * starts the animation and clears it.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh entry stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be on screen. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Resource id of the app label, resolved once in onCreate; -1 means not resolved yet.
     */
    int appLabelId = -1;

    /**
     * Builds share text. The title is followed by artist, album and year in brackets, or the URI
     * alone when there is no title. For example, "Intro" with album "Live" gives "Intro (Live)",
     * and with artist "A" and year "2001" gives "Intro (A, 2001)". With neither title nor URI the
     * text is empty, so the callers fall back to the app's name.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Stays empty when the item is null or has neither title nor URI, which the return turns
        // into "".
        String result = "";

        if (item != null)
        {
            String trackTitle = item.title;

            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                // The brackets appear only when at least one of artist, album or year is present,
                // so a bare title stays unadorned.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";

                    // Artist comes first, then album, then year, each separated by ", ", so all
                    // three give "Intro (A, Live, 2001)".
                    if (hasArtist)
                    {
                        trackTitle += trackArtist;

                        if (hasAlbum)
                        {
                            trackTitle += ", " + trackAlbum;
                        }

                        if (hasYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += trackAlbum;

                        if (hasYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                // For a remote item the URI is appended after a space, so a listener can open the
                // stream; a local item's URI is never shared.
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                result = trackTitle;
            }
            else
            {
                // Without a title the URI alone is used, whether or not the item is remote.
                String streamUrl = item.uri;

                if ((streamUrl != null) && (streamUrl.length() > 0))
                {
                    result = item.uri;
                }
            }
        }

        // The label fills the listening_to format string. An empty label returns "" instead of a
        // sentence with nothing in it, so callers can tell that case apart.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Any other value throws, so
     * callers must pass one of the three types; setAsSound only receives those.
     */
    private String getSoundTypeName(int soundType)
    {
        String result;
        int stringId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        result = getString(stringId);

        return result;
    }

    /**
     * Records the type and row in pendingType and pendingPosition, then either runs setAsSound at
     * once or starts an asynchronous permission request. The request code is the type itself (1, 2
     * or 3), which onRequestPermissionsResult switches on to finish the job with pendingPosition.
     */
    private void ensureWritePermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // If permission has already been denied, let the user know why we need it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                // One listener serves both buttons. OK requests the permission with pendingType as
                // the request code; Cancel or dismissing clears the pending pair, so a late result
                // cannot act on a stale row.
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio616559.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                // Go ahead and ask for permission...this call is asynchronous
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            switch (type)
            {
                // Menu group 3 maps to RingtoneManager.TYPE_ALARM. Groups 1 and 2
                // match TYPE_RINGTONE and TYPE_NOTIFICATION directly.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared once the request has been handled synchronously, so a
            // later activity result does not replay it.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge travels as the
     * age-limit extra in milliseconds; onCreate passes 0 when a dialog or lookup was in progress
     * and 86400000, one day, otherwise, and onRestart passes one day. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.action.LOAD", null,
                this, Audio616559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616559_playlist.json");
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * activeColor tints the play, pause, previous and next buttons and the time and title texts;
     * inactiveColor tints the shuffle and repeat indicators while those modes are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Recomputes both tint colours and applies them to whichever control views exist. A
     * swatchColor of -1 means no swatch: the contrast colour of the toolbar theme is used, and
     * activeColor keeps its previous value if that theme attribute is missing. inactiveColor is
     * the theme's dimmed version of activeColor, or equal to it when there is no toolbar theme.
     * Each view is looked up and null-checked, so the method also works before the control bar has
     * been inflated.
     */
    private void applyToolbarColor(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int color = 0;
            int attr = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);

            if (attr != 0)
            {
                Resources.Theme theme = ThemeColors.loadTheme(this, attr);

                color = ThemeColors.getContrastColor(theme);
                activeColor = color;
            }
        }
        else
        {
            activeColor = swatchColor;
        }

        // inactiveColor starts equal to activeColor, so without a toolbar theme the indicators
        // show no dimming.
        inactiveColor = activeColor;

        int attr = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);

        if (attr != 0)
        {
            Resources.Theme theme = ThemeColors.loadTheme(this, attr);
            int blendedColor = ThemeColors.getDimmedColor(theme, activeColor);

            inactiveColor = blendedColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null)
        {
            currentView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Validates the request step by step: storage mounted, playlist present, index valid, item not
     * null, not a live stream, and for ringtones a device that isNotPhone accepts. Only then does
     * it start SetRingtoneService with the item, the playlist folder and the type. Every failed
     * step shows its own toast, and the service's outcome arrives later as a broadcast for
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // isNotPhone returns false only when the telephony manager reports
                        // PHONE_TYPE_NONE, so on such a device a ringtone request shows the toast
                        // instead; notification and alarm sounds are not restricted.
                        if ((soundType != RingtoneManager.TYPE_RINGTONE) || isNotPhone())
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else // No external storage
        {
            String message;

            message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the track info fields for a live stream and swaps the wait dialog for the info dialog.
     * The task and item are cleared first, so saved state no longer marks a lookup as running. The
     * dialog work is posted to the handler, which was created on the main thread with the
     * activity.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    // A null result or the empty marker that the lookup callback passes on failure
                    // skips the listener statistics, leaving only the item title.
                    if ((result != null) && (result != ShoutcastInfo.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        String streamTitle = result.getSongTitle();

                        // A non-empty song title goes below the station title after a blank line;
                        // for station "Radio" playing "Song" the title text is "Radio", an empty
                        // line, then "Song".
                        if (streamTitle.length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine +
                                    result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The status text stacks online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        String status = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        status += newLine + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);

                        status += newLine + getString(R.string.metadata_peak_listeners,
                                result.peakListeners);

                        status += newLine + getString(R.string.metadata_max_listeners,
                                result.maxListeners);

                        status += newLine + getString(R.string.metadata_bitrate,
                                result.bitrate);

                        trackInfoShoutcast = status;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams give no artist, album or year, so those rows are cleared and
                    // onPrepareDialog hides them; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows an OK and Cancel dialog. The same click listener gets both buttons and tells them
     * apart by its which argument; the cancel listener covers back-press dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Before Android 6.0 the system settings permission is granted at install time, so the answer
     * is always true there; from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Stores the pending request and asks the user to open the system screen that grants this
     * package the right to write settings. The answer returns through onActivityResult with
     * WRITE_SETTINGS_REQUEST_CODE, which then continues with ensureWritePermission for the same
     * type and row.
     */
    private void ensureSettingsPermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev894708.app1061107"));
                        Audio616559.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Reads the shuffle mode from the shared preference file, defaulting to SEQUENTIAL. valueOf
     * either returns a constant or throws for an unknown stored name, so the fallback to the
     * playlist's or service's mode applies only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(value);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * SHUFFLE only changes the tint to the active colour and keeps whatever drawable is set; the
     * other modes reset the shuffle drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when turning shuffle on, then to
     * the service's list, then updates the icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist list;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        list = audioService != null ? audioService.getPlaylist() : null;

        if (list != null)
        {
            list.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when there is no activity list or its
                // order differs from the activity's list, so a list that already matches the
                // freshly shuffled one is not shuffled a second time.
                if ((playlist == null) || !list.hasSameOrder(playlist))
                {
                    list.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes the preference synchronously, so getShuffleMode reads the new value
        // straight away.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // Menu selections pass null and get no toast; the indicator button passes a message.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getShuffleMode: the stored preference with OFF as default, and the
     * playlist or service mode only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(value);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
     * drawable and differ only in tint, active against dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeColors.getColorFromAttr(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the activity's playlist, the icon and the stored preference,
     * so every later getRepeatMode call sees the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows exactly one of play or pause. The pause button appears only when the caller says the
     * service was playing and the service holds this screen's playlist; otherwise play appears.
     * Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean serviceWasPlaying)
    {
        boolean playing = serviceWasPlaying && isServicePlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or for the URL whose last lookup failed, which makes onPrepareDialog
     * show the empty result for that stream instead of fetching again.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound and the cached file for a non-empty key (a track's
     * URI) exists on disk.
     */
    private boolean isCachedFile(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so the text still reaches
     * saved state and the later checks against no_track.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }


    /**
     * Receives the playback broadcasts registered in onStart and updates the control bar. Every
     * broadcast is ignored unless isServicePlaying is true, so a service working on another list
     * leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the action; each branch reads only the extras that its broadcast carries.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isServicePlaying())
            {
                if ("com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                        // Preparing shows the new track's text and resets the position to 0:00
                        // before playback starts.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped looks the seek bar up again because the cached one may have been
                        // dropped in onStop, then resets position and buttons and clears the title
                        // unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // Playing calls refreshControls to reload duration and restart the
                        // once-a-second progress updates.
                        case Playing:
                            refreshControls();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Paused makes the current time blink until stopBlink or the next state
                        // change.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, since their appearance depends on the
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are dropped while the seek bar is not cached;
                    // refreshControls caches it again.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev894708.app1061107.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackTitle;
                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev894708.app1061107.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. When the service is stopped and the title
                    // shows a real track, the title is blanked instead of showing the new text;
                    // otherwise the text is shown as sent.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                    else
                    {
                        trackTitle = nowPlayingText;
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev894708.app1061107.broadcast.ERROR".equals(action))
                {
                    // A playback error replaces the track title with the service's message; a
                    // missing message changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * pendingType and pendingPosition hold the sound request that is waiting for a permission
     * answer; -1 in both means nothing is waiting. The type values 1 to 3 match the context menu
     * groups and the permission request codes.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Request code that marks the return from the system write-settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The settings screen's result code carries no answer, so canWriteSettings is asked again. If
     * the right was granted and a request is pending, the flow moves on to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if ((pendingType != -1) && (pendingPosition != -1))
                    {
                        ensureWritePermission(pendingType, pendingPosition);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the pending type from ensureWritePermission. A grant runs setAsSound for
     * pendingPosition with the matching RingtoneManager type; a denial shows nothing. The pending
     * pair is cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Code 3 maps to TYPE_ALARM, as in ensureWritePermission.
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Background pass that reconciles the cache service's per-track state with the current list
     * and the player. owner must be set before execute, as startCacheSync does. doInBackground
     * reads the owner's fields off the main thread and returns whether anything changed;
     * onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio616559 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Nothing is done without both a playlist and a bound cache service; the result stays
            // false.
            if ((owner.playlist == null) || (owner.audioCacheService ==
                    null))
            {
                if (owner.playlist != null)
                {
                    AudioCacheService service = owner.audioCacheService;
                }
            }
            else
            {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, each tracked item gets the pin reconciliation plus
                // queued-download and playing-state handling; without one, the branch further down
                // only reconciles pins.
                if (owner.audioService != null)
                {
                    AudioItem current;
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    String url;
                    AudioItem item;

                    if (isCurrentPlaylist)
                    {
                        current = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another list, current is an empty item, so
                        // isCurrentUrl is computed against that empty item and no row is treated
                        // as the service's current track.
                        current = AudioItem.empty();
                    }

                    int count = owner.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        item = owner.playlist.getItem(i);

                        if ((item != null))
                        {
                            url = item.uri;
                            boolean isCurrentUrl = item.isSameAs(current);

                            if (owner.audioCacheService.isTracked(url))
                            {
                                boolean removePinned = true;

                                CacheItem cacheItem = owner.audioCacheService.getItem(url);

                                // A pinned item stays pinned only while caching is enabled and its
                                // file exists; for example, a pinned item whose file was deleted
                                // gets unpinned and marks the result as changed.
                                if (cacheItem.pinned)
                                {
                                    if (cacheEnabled)
                                    {
                                        removePinned = !owner.isCachedFile(url);
                                    }
                                    if (removePinned)
                                    {
                                        owner.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (!cacheEnabled)
                                    {
                                        owner.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        if (owner.isCachedFile(url))
                                        {
                                            owner.audioCacheService.setPinned(url, true);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setItemStatus(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    }
                                    changed = true;
                                }

                                // The checks below use the state of the cacheItem as read above.
                                CacheItem.CacheState storedState = cacheItem.state;

                                // With auto download on, queued items start downloading, but only
                                // those that are downloadable and not live streams.
                                if (autoDownload && (storedState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((storedState == CacheItem.CacheState.PLAYING)
                                        || (storedState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isCurrentPlaylist || !isCurrentUrl)
                                    {
                                        owner.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets its status from the player whether
                            // or not the cache tracks it: STREAMING or PLAYING while playing,
                            // PAUSED while paused, and no change when stopped.
                            if (isCurrentPlaylist)
                            {
                                if (isCurrentUrl)
                                {
                                    if (owner.audioService.isPlaying())
                                    {
                                        if (owner.audioService.isStreaming())
                                        {
                                            owner.audioCacheService.setItemStatus(url,
                                                    CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setItemStatus(url,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (owner.audioService.isPaused())
                                    {
                                        owner.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    AudioItem item;
                    String url;
                    int count = owner.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        item = owner.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        url = item.uri;

                        boolean removePinned = true;

                        if (owner.audioCacheService.isTracked(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);

                            if (cacheItem.pinned)
                            {
                                if (cacheEnabled)
                                {
                                    removePinned = !owner.isCachedFile(url);
                                }
                                if (removePinned)
                                {
                                    owner.audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (!cacheEnabled)
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    if (owner.isCachedFile(url))
                                    {
                                        owner.audioCacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the task was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changed = (Boolean) o;

            if (!isCancelled() && changed)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Caches the total-time view lazily; onStop does not clear this cache.
     */
    private void setTimeTotal(String timeTotal)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * Caches the current-time view lazily; the blink runnable and stopBlink use the same field.
     */
    private void setCurrentTime(String currentTime)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Makes the row current, then, when both an adapter item and a service exist, hands the
     * playlist to the service and sends its play action with the row index. If the service is not
     * bound yet it binds with the same intent and onServiceConnected refreshes the controls;
     * otherwise the controls refresh at once. Without a service only the current index changes.
     */
    private void playTrack(int trackNum)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackNum);
        }

        // The item comes from the adapter at trackNum, and a missing adapter or row stops the play
        // request.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(trackNum);
        }

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            // retryCount is reset and auto-resume turned off so the service treats this as a fresh
            // user request.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio616559.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", trackNum);
            startService(intent);

            // Dropping the cached title view makes refreshControls treat the title as missing and
            // show the service's now-playing text for the new track.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, and onStart binds only when neither is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: the first three decide which set-as-sound entries the context menu offers
     * and whether those selections are acted on, shareItemEnabled gates the share entry, and
     * showShareAction keeps the share action in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean showShareAction = true;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Connection to the playback service. On connect it stores the service, refreshes the
     * controls, resumes the paused blink, reconciles the service's playlist with this screen's
     * list, serves any pending auto-play request and reapplies the stored shuffle and repeat
     * icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshControls();

            if ((audioService != null) && isServicePlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null)
                {
                    // A service with an empty or missing list receives this screen's list. When
                    // both hold the same playlist the service's object is adopted so both share
                    // one current index and mode. A different non-empty list is left alone, so
                    // opening this screen does not interrupt other playback.
                    int count = servicePlaylist.size();

                    if (count == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A specific track requested through the AutoPlayTrack extra wins over the generic
                // request to start at track 0; each request is consumed once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, not the service, so they show the user's
            // last choice.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();

            updateRepeatIcon(repeatMode);
        }

        // Only clears serviceBound; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It stores the service, calls setCurrentFile and then
     * loadIfMissing with their file names, and starts a cache sync; the sync runs again when the
     * cache index broadcasts LOADED.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Audio616559_cache.dat");
            startCacheSync();
        }

        // Marks the cache service unbound and drops the cache listener.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Group id is the action and item id is the row position, which onContextItemSelected reads
     * back. The info entry appears only for a real item, the ringtone entry also needs isNotPhone,
     * and the other entries follow their feature switches.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isNotPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareItemEnabled)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible; the controller starts on
     * pause and stops through stopBlink.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Next visibility for the blinking time view; false hides it on the first run.
     */
    private boolean blinkOn = false;

    /**
     * Stops blinking and forces the time visible, so a blink stopped mid-cycle does not leave the
     * time hidden. Nothing happens until the time view has been cached.
     */
    private void stopBlink()
    {
        if ((blinkController != null) && (timeCurrentView != null))
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing, which gives a once-a-second update that ends on its own
     * when playback stops. A position of -1 means unknown and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekValue = audioService.getPosition();

                    if (seekValue != -1)
                    {
                        seekBar.setProgress(seekValue);
                        setCurrentTime(TimeFormat.format(seekValue));
                    }
                    else
                    {
                        seekBar.setProgress(seekValue);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the control bar from the service. While the service holds this list the seek bar is
     * enabled, its maximum set to the duration, position, total time and title filled in and the
     * seek listener installed; otherwise everything resets to the idle look with no_track. The
     * seek bar is looked up again on each call because onStop drops the cached one.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isServicePlaying())
            {
                int audioProgress;

                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, never set, or still
                    // shows no_track, so a message from an ERROR broadcast survives a refresh.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    audioProgress = audioService.getPosition();
                    String trackTime;

                    if (audioProgress != -1)
                    {
                        seekBar.setProgress(audioProgress);
                        trackTime = TimeFormat.format(audioProgress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        trackTime = "0:00";
                    }
                    setCurrentTime(trackTime);

                    int totalTime = audioService.getDuration();
                    String timeTotal;

                    // An unknown duration of -1 shows as 0:00.
                    if (totalTime != -1)
                    {
                        timeTotal = TimeFormat.format(totalTime);
                    }
                    else
                    {
                        timeTotal = "0:00";
                    }
                    setTimeTotal(timeTotal);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count. The seek reaches the service only while it holds
                        // this list, but the time label follows the thumb either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isServicePlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons follow whether the service is actually playing, not just whether it
                // holds this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen. It does not check the
     * playback state, so a paused or stopped service on this list also counts.
     */
    private boolean isServicePlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager leaves the result true.
     */
    private boolean isNotPhone()
    {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that has left the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Hands the playlist to the manager through its static current-playlist slot before starting
     * the service, since the intent carries only the file name. The manager reports back with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.action.SAVE", null,
                this, Audio616559_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616559_playlist.json");

        Audio616559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the path, source, stored modes and owner class, and passes
     * the manager the ids of the four resource arrays from which it fills the tracks. The manager
     * saves the result after expanding and broadcasts PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING; either stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio616559_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio616559/playlist_1061107_894708_616559";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio616559_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio616559_track_files);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio616559_track_titles);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio616559_track_descriptions);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio616559_track_types);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616559_playlist.json");
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Named preference file holding the shuffle and repeat modes. The list position and player
     * state go to the separate file from getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev894708.app1061107.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context-menu
     * listener, or swaps in the current playlist. It then scrolls to the saved row, defaulting to
     * 0, and finally serves any pending auto-play request if the service is connected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            int rowView = R.layout.audio_list_row_audio616559;

            recyclerView.setAdapter(new AudioListAdapter(this, Audio616559.this,
                    Audio616559.this, playlist, rowView));
        }
        else
        {
            AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();

            if (audioAdapter != null)
            {
                audioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only while the player is idle, or paused on a different
                // list. The request is used up even when it does not start.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground, and
     * marks that no instance is being retained.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index. NO_POSITION, as with an empty list, is stored as row 0. Nothing is written before the
     * layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null)
                    {
                        edit.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
                        edit.putInt(PLAYLIST_TRACKNUM_KEY, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio616559_activity_title);
    }

    /**
     * Shared by every instance of this activity because it is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The item id is the row position and the group id is the action. Groups 1 to 6 match the ones
     * added in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // result starts true and only unknown groups replace it with the superclass answer, so
        // every group listed here returns true even when handled ends up false.
        boolean result = true;

        int position = item.getItemId();

        // An item id of -1 carries no row, so the selection goes to the superclass.
        if (position != -1)
        {
            boolean handled = true;

            switch (item.getGroupId())
            {
                // For groups 1 to 3, if the app may not write system settings that right is asked
                // for first; onActivityResult then continues with the storage permission step.
                case 1:
                    handled = false;
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(1, position);
                        }
                        else
                        {
                            ensureSettingsPermission(1, position);
                        }
                        handled = true;
                    }
                    break;
                case 2:
                    handled = false;
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(2, position);
                        }
                        else
                        {
                            ensureSettingsPermission(2, position);
                        }
                        handled = true;
                    }
                    break;
                case 3:
                    handled = false;
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureWritePermission(3, position);
                        }
                        else
                        {
                            ensureSettingsPermission(3, position);
                        }
                        handled = true;
                    }
                    break;
                // Shares text for the chosen row: its label from buildTrackLabel, or the app name
                // in the listening_to format when the label is empty.
                case 4:
                    Intent intent = null;

                    if (shareItemEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                // buildTrackLabel gives no text for an item with neither title
                                // nor URI; the app name stands in for it then.
                                String trackText = buildTrackLabel(audioItem);

                                if (trackText.length() == 0)
                                {
                                    String appName = AppInfo.getName(this, appLabelId);

                                    trackText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                        handled = true;
                    }
                    break;
                // Stores the item and shows the wait dialog; onPrepareDialog starts the actual
                // lookup for trackInfoItem.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            trackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }

                    handled = true;
                    break;
                // Download-then-play: builds a PLAY intent for this row and playlist, wraps it in
                // a PendingIntent and gives it to the cache so playback starts once the file is
                // there. Only downloadable items that are not live streams qualify.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because Android treats PendingIntents whose intents differ only in
                            // extras and share a request code as the same one.
                            int requestId = IdGenerator.next();
                            String contextTitle = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev894708.app1061107.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", position);

                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio616559_PlaylistManager.getActionPrefix());
                            if ((contextTitle != null) && !contextTitle.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TITLE", contextTitle);
                            }
                            // The PLAY intent also carries a pending LOAD of this screen's
                            // playlist file, so the service can load the list it should play from.
                            Intent loadIntent = Audio616559_PlaylistManager.buildLoadIntent(this, "Audio616559_playlist.json");
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (pendingPlayIntent != null)
                            {
                                // The list file is written first, so the LOAD that the PLAY carries finds it.
                                savePlaylist();
                                if (audioCacheService != null)
                                {
                                    // With the cache service bound the request goes to it
                                    // directly; otherwise a DOWNLOAD intent with the same URI and
                                    // autoplay intent starts the service.
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                handled = false;
                            }
                        }
                        else
                        {
                            handled = false;
                        }
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
                // Download only; autoplay is false, so nothing plays when the download ends.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri);
                                handled = true;
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                handled = true;
                            }
                        }
                        else
                        {
                            handled = false;
                        }
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection is not
                // handled.
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            handled = true;
                        }
                        else
                        {
                            handled = false;
                        }
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(position);
                    break;
                // Pause applies only when the service plays this list and this row is its current
                // track; any other row is not handled.
                case 16:
                    if (audioService != null)
                    {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio616559.this, audioService.getClass());

                            startService(pauseIntent);
                        }
                        else
                        {
                            handled = false;
                        }
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
                // Stop follows the same rule as pause: only the service's current row on this
                // list.
                case 17:
                    if (audioService != null)
                    {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    Audio616559.this, audioService.getClass());

                            startService(stopIntent);
                        }
                        else
                        {
                            handled = false;
                        }
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
                // Restart from the beginning. For the service's current row the player seeks to 0
                // and the stored cache progress is zeroed; for other rows only the stored progress
                // is zeroed, which needs the cache service. The list is redrawn when something was
                // reset.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean reset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            reset = true;
                        }
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        handled = reset;
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
                // Deletes the cached file for the row, directly through the bound cache service or
                // with a DELETE intent when it is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                                handled = true;
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                handled = true;
                            }
                        }
                        else
                        {
                            handled = false;
                        }
                    }
                    else
                    {
                        handled = false;
                    }
                    break;
                default:
                    handled = false;
                    result = super.onContextItemSelected(item);
                    break;
            }
            if (handled)
            {
                result = true;
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Returns "audio_event": the lower-cased type name followed by "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Managed dialog ids: the first is the track info dialog, the second the wait dialog shown
     * during a metadata lookup.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Managed dialogs are created once per id and then reused; onPrepareDialog runs on every show,
     * and removeDialog makes the next show create a fresh one. The info dialog keeps its inflated
     * view in trackInfoView, and both of its closing paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // Custom dialog
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the running lookup and removes the dialog, so
                // the next request creates a new one and runs onPrepareDialog again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * For the info dialog, fills the views from the trackInfo fields. For the wait dialog, starts
     * the metadata lookup for trackInfoItem, so the lookup begins each time the wait dialog is
     * shown, including after recreation when trackInfoItem is restored from saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (trackTitleView != null)
                    {
                        String trackTitleText = trackInfoTitle;

                        // An empty or missing title shows track_has_no_title instead of a blank
                        // line.
                        if ((trackTitleText == null) || (trackTitleText.length() == 0))
                        {
                            trackTitleText = getString(R.string.track_has_no_title);
                        }
                        trackTitleView.setText(trackTitleText);
                    }

                    View heading;
                    View line;
                    TextView text;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section, artist here and album, year, stream status and
                    // description below, shows its heading, divider and text only when its value
                    // is non-empty; otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out; scrolling at once would be
                            // clamped to the old content height.
                            final ScrollView viewToScroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (viewToScroll != null)
                            {
                                viewToScroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        viewToScroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // A live stream is queried for stream metadata, unless its URI is the one
                    // whose last lookup failed; then the empty result is shown straight away.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;
                            PlaybackListener listener = new PlaybackListener(new MetadataTask.Callback()
                            {
                                @Override
                                public void onResult(Object result)
                                {
                                    ShoutcastInfo itemResult;

                                    // Any result that is not ShoutcastInfo counts as a failure and
                                    // records the URI in lastBadHtml; a success clears it, so only
                                    // the most recent failure is remembered.
                                    if (result instanceof ShoutcastInfo)
                                    {
                                        itemResult = (ShoutcastInfo) result;
                                        lastBadHtml = null;
                                    }
                                    else
                                    {
                                        itemResult = ShoutcastInfo.empty();
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, itemResult);
                                }
                            });
                            infoTask = listener;
                            listener.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        // Shared by the asset and the stream metadata tasks
                        MetadataTask.Callback infoListener = new MetadataTask.Callback()
                        {
                            @Override
                            public void onResult(Object result)
                            {
                                infoTask = null;
                                trackInfoItem = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                if (result instanceof TrackInfo)
                                {
                                    TrackInfo mediaInfo = (TrackInfo) result;

                                    if (mediaInfo.hasTitle)
                                    {
                                        trackInfoTitle = mediaInfo.title;
                                    }
                                    if (mediaInfo.hasArtist)
                                    {
                                        trackInfoArtist = mediaInfo.artist;
                                    }
                                    if (mediaInfo.hasAlbum)
                                    {
                                        trackInfoAlbum = mediaInfo.album;
                                    }
                                    if (mediaInfo.hasYear)
                                    {
                                        trackInfoYear = mediaInfo.year;
                                    }
                                    if (mediaInfo.hasComment)
                                    {
                                        trackInfoDescription = mediaInfo.comment;
                                    }
                                }

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(infoListener);

                            infoTask = task;
                            try
                            {
                                String desiredPath;
                                String uri = item.uri;
                                String folder = playlist.folder;

                                // Assets are opened relative to the playlist folder when it is
                                // set: folder "sounds" and URI "a.mp3" give "sounds/a.mp3"; an
                                // empty or null folder uses the URI alone.
                                if ((folder == null) || "".equals(folder))
                                {
                                    desiredPath = uri;
                                }
                                else
                                {
                                    desiredPath = folder + "/" + uri;
                                }
                                task.execute(getAssets().openFd(desiredPath));
                            }
                            catch (IOException ex)
                            {
                                // An asset that cannot be opened ends the lookup: the busy markers
                                // are cleared and the wait dialog is replaced by an error toast.
                                ex.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            Toast.makeText(Audio616559.this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither assets nor live streams get their tags read
                            // from the URI by a stream task using the same callback.
                            StreamInfoTask task = new StreamInfoTask(infoListener);

                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // There is no item to look up, so the wait dialog closes with a toast. The close
                    // is posted so it runs after the current showDialog call returns.
                    if (handler != null)
                    {
                        handler.post(new Audio616559ToastRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters all four receivers, undoing what onStart
     * set up. The cached title view and seek bar are dropped, so the next refreshControls looks
     * them up again and rewrites the title.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio616559_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled the share item is always shown as a toolbar action with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need it. An animation requested before the
        // menu existed starts now that the item is available.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.showContentAd(this, layout);
    }

    /**
     * Items this method does not finish go on to the superclass, whose answer becomes the return
     * value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // The shuffle entries apply the mode and then still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            // Stores the scroll position first, then rebuilds the list from resources through the
            // manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // isServicePlaying guarantees the playlist is non-null before its current index is
                // read; -1 means no current track and shows a toast instead.
                if (isServicePlaying() && (playlist.getCurrentIndex() != -1))
                {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio616559.this, audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.share:
                String trackText = "";

                // Text comes from the service when it has a track: its now-playing text in the
                // listening_to format, followed by the URI for a remote item. Otherwise the
                // playlist's current item goes through buildTrackLabel.
                if ((audioService != null) && audioService.hasTrack())
                {
                    trackText = audioService.getNowPlayingText();

                    // The no_track placeholder is treated like an empty text, so it is never
                    // shared as a title.
                    if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, trackText);
                    }
                    else
                    {
                        trackText = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean isShareable = (audioItem != null) && audioItem.isRemote();

                    if (isShareable)
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    trackText = buildTrackLabel(playlist.getCurrentItem());
                }

                // With nothing to name, the share falls back to the app name in the listening_to
                // format.
                if (trackText.length() == 0)
                {
                    String appName = AppInfo.getName(this, appLabelId);

                    trackText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                handled = false;
            }
            else
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Handles the control bar buttons. Play, pause and stop become service intents; previous and
     * next either move the list cursor locally or ask the service to rewind or skip; the indicator
     * buttons cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio616559.this, audioService.getClass());

                        // Playback resumes at the playlist's current index, or 0 without a
                        // playlist.
                        intent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio616559.this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio616559.this, audioService.getClass());

                        startService(intent);
                    }

                    break;
                // When the service is not on this list, previous and next only move the list's
                // current index and redraw the rows without starting playback. Otherwise
                // isServicePlaying ensures audioService is non-null for the rewind or skip intent.
                case R.id.prev:
                    if (!isServicePlaying())
                    {

                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(audioService.getRewindAction(), null,
                                Audio616559.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    if (!isServicePlaying())
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(audioService.getSkipAction(), null,
                                Audio616559.this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        // Shuffle mode is on
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Each press advances the repeat cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The swatch colours the control bar background when one was found; textColor is passed on as
     * the tint colour, and -1 makes applyToolbarColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Cancels any metadata lookup still running and drops the service reference before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the playback service with a START intent and the cache service, each only if not
     * already bound or binding, then registers the four receivers with the local broadcast
     * manager, so only broadcasts from this app's process arrive. refreshControls runs right away
     * with whatever is connected; onServiceConnected refreshes again once the service arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev894708.app1061107.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound too, so the cache actions reach it directly.
        if (!cacheBound)
        {
            // bindService's return value becomes cacheBound, so a failed bind leaves it false and
            // onStop will not try to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev894708.app1061107.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev894708.app1061107.AudioCache.broadcast.LOADED");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        refreshControls();
    }

    /**
     * On return from the background an expandable list is refreshed according to the manager's
     * last status: EXPANDED expands again, and SAVED reloads the file if it is at most one day
     * old. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            LoadState status = Audio616559_PlaylistManager.readStatus(this);

            if (status == LoadState.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == LoadState.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Sets up the views, restores saved state, reads the auto-play request and then obtains the
     * playlist. broadcastManager is fetched first because onStart, which registers the receivers,
     * runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int swatchColor = -1;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616559_activity_title);

        // The control bar is a ViewStub inflated from the music_controls layout; the button
        // lookups below rely on it having been inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Handle savedInstanceState
        boolean busy = false;

        // Restores the dialog state, the track title and the refresh flags. busy records that a
        // metadata lookup was running when the state was saved.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            busy = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // The AutoPlayTrack extra names a row to start playing once the service connects; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load already in progress, as after recreation, is left to finish and report through
        // PlaylistManagerReceiver. Otherwise an expandable list is requested from the manager and
        // a plain list is built here from the four resource arrays.
        if (!Audio616559_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio616559_track_types,
                    R.array.Audio616559_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // maxAge 0 is passed when a dialog was showing or a lookup was running, and one
                // day, 86400000 ms, otherwise.
                loadPlaylistFile(showingTrackInfo || busy ? 0L:86400000L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio616559/playlist_1061107_894708_616559";

                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio616559_track_files,
                        R.array.Audio616559_track_titles,
                        R.array.Audio616559_track_descriptions,
                        R.array.Audio616559_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                // A plain list is built here directly and shown at once through refreshAdapter.
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio616559_track_types,
                        R.array.Audio616559_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is still expanding, the refresh animation is shown again; it starts
            // once the menu exists.
            if (Audio616559_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.showContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the tints come from the toolbar theme until
        // onToolbarSwatchReady supplies colours.
        applyToolbarColor(swatchColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private int autoPlayTrack = -1;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog and lookup state that onCreate reads back. The busy item is written only
     * while a lookup runs. The scroll offset is written only while the info dialog's view exists,
     * so otherwise the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        boolean hasDialogView = showingTrackInfo && (trackInfoView != null);

        if (hasDialogView)
        {
            final View viewToScroll = trackInfoView.findViewById(R.id.scrollview);

            if (viewToScroll != null)
            {
                trackInfoScrollY = viewToScroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Bundle keys for the saved instance state; the last three are keys in the activity's own
     * preference file.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_TRACKNUM_KEY = "currentTrack";
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced with the stored preference in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private int displayRotation = -1;

    /**
     * Hands a newly loaded or expanded list to the service while keeping its current track. The
     * service keeps its own list if that list does not match this screen's previous list and is
     * not the same playlist as the new one. Otherwise the current index is carried over, the
     * player state copied and the list given to the service. A service with no list receives the
     * new one directly.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is used only while it still points at the service's
                    // current item. If it does not, the item is searched for in the new list, by
                    // identity first and then by URI; for example, a track found at row 5 makes 5
                    // the new current index.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is not found, -1, leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the state keeps the new list's playerState in step with the player, so
                // savePlaylistState writes the real state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshPending so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears the pending flag, so an
     * animation requested earlier does not start later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Handles the playlist manager's answers to the load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * isSamePlaylist is computed before playlist is replaced, so it compares the service's
         * list with the previous list; a service without a list also counts as the same.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isSamePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

            // A loaded list takes the stored shuffle and repeat modes, so preferences override
            // what the file held. It is then applied to the service, shown, saved back and used to
            // refresh the controls and the paused blink.
            if ("com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio616559_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshControls();
                    if ((audioService != null) && isServicePlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio616559_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra(
                        "com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS");
                // The status extra names a LoadState constant; valueOf throws for any other name.
                // Only an expansion error stops the refresh animation.
                LoadState status = statusExtra != null ?  LoadState.valueOf(statusExtra) : null;

                if (status != null)
                {
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The index has loaded, so the sync runs again on the rows it now holds.
            startCacheSync();
        }
    }

    /** Starts a CacheSyncTask for this screen, in the field that onStop cancels. */
    private void startCacheSync()
    {
        // A new task is created each time, since an AsyncTask runs only once; a task started
        // earlier is not cancelled here and keeps running until it finishes or onStop cancels it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

}
