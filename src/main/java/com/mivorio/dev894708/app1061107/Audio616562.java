/*
 * Shows one fixed audio playlist as a scrolling list with a player bar, and drives playback
 * through a bound AudioService whose local broadcasts keep the bar, the title and the row marks in
 * step. The list is either built straight from resource arrays or, when those arrays call for
 * expansion, loaded and expanded by Audio616562_PlaylistManager, which hands its results back
 * through its static loaded-playlist slot plus a broadcast. onStart binds the audio and cache
 * services and registers four receivers, and onStop saves the list, cancels the cache sync,
 * unbinds the services and unregisters the receivers. Row context actions set tones after the
 * write-settings and storage permission steps, share text, fetch track details through progress
 * dialog 3 and details dialog 2, and start, cancel or delete cached downloads. CacheSyncTask
 * reconciles each row's cache state with storage and the player off the main thread.
 */
package com.mivorio.dev894708.app1061107;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio616562 extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by all instances of this screen; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. Several places
   * compare it with the no_track string to decide whether a new title may replace it, and it
   * survives recreation through instance state.
   */
  private String statusText;
  /**
   * Filled from the binder in onServiceConnected and cleared in onDestroy. Callers test it for
   * null before each use, because it stays unset until the connection arrives.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Also set from bindService's return value in onStart, so it is true while the connection is
   * still on its way and audioCacheService is not yet filled.
   */
  private boolean audioCacheServiceBound;
  /**
   * Set when the cache service connects and cleared in onStop; while it is null, the cache actions
   * send intents to AudioCacheService instead.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The sync task started last; onStop cancels it so no pass keeps running after the services are
   * unbound.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content of details dialog 2, inflated by onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold what dialog 2 shows. They are written before showDialog(2) and saved
   * in onSaveInstanceState, so after recreation onPrepareDialog can rebuild the dialog without
   * fetching again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
   * parcelable, so after recreation onPrepareDialog for dialog 3 starts the lookup again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running details lookup, or null. The progress dialog's cancel listener and onDestroy cancel
   * it, and the result paths set it back to null.
   */
  MetadataTask trackInfoTask;
  /**
   * A live-stream URL equal to this value skips the status lookup in onPrepareDialog and goes
   * straight to the basic details. Volatile, so a write from any thread is seen by the next
   * isNewHtml check.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays need the playlist manager. It decides whether onStop saves the
   * list and whether onRestart reloads it, and it survives recreation.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next connection or list refresh plays track 0 if no autoplay index is set; each
   * use clears it, and onCreate starts it at false.
   */
  private boolean resumePlaybackOnStart;
  /**
   * Set when the activity hands over to a new instance for a configuration change, and cleared
   * again in onPause.
   */
  private boolean configurationChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The menu's refresh action, or null before the menu is built or when the menu has no refresh
   * entry.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
   * start the spinner once the action is there; it is also kept across recreation.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps its refresh entry; it is set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True from showDialog(2) until that dialog's OK or cancel, and restored in onCreate so the
   * details survive recreation.
   */
  boolean showingTrackInfo;
  /**
   * This screen's list. onServiceConnected replaces it with the service's own instance when both
   * are the same playlist, so the two then share one object.
   */
  private Playlist playlist;
  private AudioCacheListener audioCacheListener;
  /**
   * The views below are looked up lazily on first use; onStop drops titleView and seekBar, so they
   * are looked up again on the next start.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate reads the app's label id; the share actions use it to name the app when
   * there is no track text.
   */
  int appLabelId = -1;
  /**
   * The request code (1, 2 or 3) and row index of a tone request that waits on a dialog, a
   * permission prompt or the settings screen; -1 in both means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlaybackMode streamType = PlaybackMode.STREAM;
  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private Toast toast = null;
  /**
   * applyToolbarColors replaces both colors; onCreate calls it, and onToolbarSwatchReady calls it
   * again with the swatch's foreground.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * audioServiceBinding is true from bindService until onStop, audioServiceBound from the
   * connection until onStop or a disconnect. Together they keep onStart and playTrack from binding
   * twice, and onStop unbinds when either is set.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * These switches choose which row context entries and which share action are offered; the
   * context handlers test them again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Current blink phase: true while the time text is hidden.
   */
  private boolean timeHidden = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track to start playing, read from the AutoPlayTrack extra. It is used once, by whichever of
   * onServiceConnected or refreshPlaylistView first has both a playlist and a service, and then
   * set back to -1.
   */
  private int autoPlayTrackIndex = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the running service; the null checks that follow cover a
      // reference that yields none.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      audioServiceBound = true;
      updatePlayerControls();
      // A service that is already paused on this list gets the blinking time straight away.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        startBlinking();
      if (playlist != null && audioService != null)
      {
        // Only a service list of the same playlist is adopted, so the current index and states
        // come from the service. An empty service receives this list instead, and a service
        // holding a different playlist is left alone.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }
        // An explicit autoplay index wins over a resume request, and both are cleared so playback
        // starts only once.
        if (autoPlayTrackIndex >= 0)
        {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          resumePlaybackOnStart = false;
        }
        else if (resumePlaybackOnStart)
        {
          playTrack(0);
          resumePlaybackOnStart = false;
        }
      }
      // The indicators read the saved modes, so they are drawn even when there is no playlist yet.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioServiceBound = false;
    }
  };

  private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Points the service at its cache data file, loads this screen's index file only when the
      // service does not have it, then syncs the rows' cache marks.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      audioCacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadIfMissing("Audio616562_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioCacheServiceBound = false;
      audioCacheListener = null;
    }
  };

  // Toggles the current time text to make it blink while paused
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    // BlinkController runs this toggle repeatedly; startBlinking starts it and resetBlinkIndicator
    // stops it and leaves the text shown.
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // INVISIBLE keeps the text's space, so the controls do not shift while the time blinks.
        if (timeHidden)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        timeHidden = !timeHidden;
      }
    }
  });

  /**
   * Moves the seek bar and time text once a second while the service plays. It reposts itself only
   * while isPlaying is true, so pausing or stopping ends the loop until updatePlayerControls
   * starts it again; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null && seekBar != null)
      {
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds the share text for one item. With title Song, artist Band and album Live it gives "Song
   * (Band, Live)", and a shareable item gets its URL after one space. Without a title, only the
   * URL is used. The result is wrapped in the listening_to string; with neither it is empty, so
   * the callers fall back to the app's name.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // More worked cases: artist Band and year 1999 give "Song (Band, 1999)", album Live alone
        // gives "Song (Live)", and year alone gives "Song (1999)". With none of the three the
        // title is used bare.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // The title is not empty here, so a remote item always gets a space before its URI; a
        // local item's text is the title alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // Without a title the URI becomes the text, and an item with neither yields the empty
        // result.
        String url = item.uri;
        if (url != null && url.length() > 0)
          text = item.uri;
      }
    }
    return text.length() > 0 ? getString(com.mivorio.dev894708.app1061107.R.string.listening_to, text) : "";
  }

  /**
   * Records the request first, so whichever callback finishes it can read the track index back.
   * Without the permission, the rationale check picks between an explanation dialog and the system
   * prompt, and either way the grant arrives in onRequestPermissionsResult under the same request
   * code.
   */
  private void requestStorageForTone(int requestCode, int trackIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingTrackIndex = trackIndex;
    // When the permission is already held, the tone is set at once below.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(com.mivorio.dev894708.app1061107.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
            // The positive button asks the system for the permission. Any other
            // button clears the pending request.
            case DialogInterface.BUTTON_POSITIVE:
              // The stored request code is the one passed to requestStorageForTone, so the result
              // maps to the same tone type.
              ActivityCompat.requestPermissions(Audio616562.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case 1:
      setAsTone(trackIndex, 1);
      break;
    case 2:
      setAsTone(trackIndex, 2);
      break;
    case 3:
      setAsTone(trackIndex, 4);
      break;
    default:
      break;
    }
    // Both fields go back to -1 once the tone has been handed on, as in every other exit of this
    // flow.
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON list, passing the allowed age in
   * milliseconds. The answer comes back as a local broadcast: PLAYLIST_LOADED puts the list on
   * screen and PLAYLIST_NOT_LOADED starts an expansion.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.action.LOAD", null, this, Audio616562_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616562_playlist.json");
    intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * With real stream info the title becomes the item title, two line breaks and the current song,
   * and the Shoutcast block lists status, current and unique listeners, peak, maximum and bitrate
   * on five lines. info is compared with ShoutcastInfo.empty() by reference. Artist, album and
   * year are blanked, so onPrepareDialog hides those rows.
   */
  private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcast;
    if (info != null && info != ShoutcastInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
        .append(getString(info.status != 0
          ? com.mivorio.dev894708.app1061107.R.string.metadata_status_online
          : com.mivorio.dev894708.app1061107.R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(com.mivorio.dev894708.app1061107.R.string.metadata_current_listeners,
          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
        .append(getString(com.mivorio.dev894708.app1061107.R.string.metadata_peak_listeners,
          Integer.valueOf(info.peakListeners))).append(lineSeparator)
        .append(getString(com.mivorio.dev894708.app1061107.R.string.metadata_max_listeners,
          Integer.valueOf(info.maxListeners))).append(lineSeparator)
        .append(getString(com.mivorio.dev894708.app1061107.R.string.metadata_bitrate,
          Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // Clearing the task and pending item first means the progress dialog's cancel listener and
    // onSaveInstanceState no longer refer to a finished lookup.
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    // The dialog work is posted to the main handler, so it runs on the UI thread whichever thread
    // calls this.
    if (this.mainHandler != null)
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Progress dialog 3 is removed, not only dismissed, so the next details request builds
          // it again.
          removeDialog(3);
          fillShoutcastTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
  }

  /**
   * SHUFFLE keeps whatever icon is set and tints it active; SEQUENTIAL and any other mode reset
   * the plain shuffle icon and tint it inactive.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById(com.mivorio.dev894708.app1061107.R.id.indicator_shuffle);
    if (indicator != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev894708.app1061107.R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.activeColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev894708.app1061107.R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on this screen's list and on the service's list, reshuffling where needed, then
   * redraws the indicator, stores the name under PLAYLIST_MODE and shows the optional message.
   * Menu callers pass null, so they get no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's list is shuffled only when it does not already have the same order as this
      // screen's freshly shuffled list, or when there is no screen list to compare with.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes the preferences file before returning.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * OFF shows the plain icon tinted inactive, ONE_TRACK the repeat-one icon tinted active, and
   * ALL_TRACKS the plain icon tinted active by the filter after the switch.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(com.mivorio.dev894708.app1061107.R.id.indicator_repeat);
    if (indicator != null)
    {
      int color;
      switch (mode)
      {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev894708.app1061107.R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev894708.app1061107.R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev894708.app1061107.R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeColors.getColorFromAttr(this, com.mivorio.dev894708.app1061107.R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev894708.app1061107.R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode first, then this screen's list; the indicator is redrawn and the
   * name stored under REPEAT_MODE, which getRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Both buttons share one click listener, so the listener tells them apart by the button
   * constant; back or an outside tap goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button shows only while the service plays this screen's list; a service playing
    // another list leaves the play button here. When both buttons exist, exactly one of them is
    // visible after each call.
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(com.mivorio.dev894708.app1061107.R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(com.mivorio.dev894708.app1061107.R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean cachedFileExists(String url)
  {
    // Returns false when no cache service is bound or the URL is empty. The cache service gives
    // the path of the URL's cached file for the file check.
    return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
  }

  /**
   * A null URL gives false, so an item without one never starts a status lookup; any other URL
   * counts as new unless it equals lastBadHtml.
   */
  private boolean isNewHtml(String url)
  {
    return url != null && !url.equals(this.lastBadHtml);
  }

  /**
   * Records the request, then asks the user before opening the system write-settings screen for
   * this package. Returning from it lands in onActivityResult with code 50, which goes on to the
   * storage step when the grant was given.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingPermissionRequest = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(com.mivorio.dev894708.app1061107.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
        {
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev894708.app1061107"));
          startActivityForResult(intent, 50);
          return;
        }
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Keeps the service playlist in step with a freshly loaded or expanded one
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new list, and a service without a list simply
    // receives the new one.
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist current = this.audioService.getPlaylist();
      if (current != null)
      {
        Playlist.checkConsistency();
        // When the service list does not match this screen's old list, it must at least be the
        // same playlist as the new one, or the service is left untouched. The service's current
        // index is kept when its item is still the service's current item; otherwise that item is
        // looked up in the new list, first as an object and then by URL. Example: the service
        // holds item X at index -1 and X sits at row 5 of the new list, so row 5 becomes current.
        if (!current.matches(this.playlist))
        {
          if (!current.isSamePlaylist(newPlaylist))
            return;
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUrl(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list takes the service's player state before it replaces the service's list.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // The toast is built once with empty text, and only its text changes afterwards.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void applyToolbarColors(int color)
  {
    // -1 means no swatch color: the active color is then the toolbar theme's contrast color, and
    // stays as it was when there is no toolbar theme. The inactive color is a dimmed form of the
    // active one under the same theme. Play, pause, previous, next, both time texts and the title
    // take the active color, while the shuffle and repeat indicators start inactive until their
    // modes are drawn.
    if (color == -1)
    {
      int toolbarTheme = ThemeColors.getThemeResId(this, com.mivorio.dev894708.app1061107.R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        this.activeColor = ThemeColors.getContrastColor(ThemeColors.loadTheme(this, toolbarTheme));
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeColors.getThemeResId(this, com.mivorio.dev894708.app1061107.R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.inactiveColor = ThemeColors.getDimmedColor(ThemeColors.loadTheme(this, toolbarTheme), this.activeColor);
    ImageView playView = (ImageView)findViewById(com.mivorio.dev894708.app1061107.R.id.play);
    if (playView != null)
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(com.mivorio.dev894708.app1061107.R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitleView = (TextView)findViewById(com.mivorio.dev894708.app1061107.R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setTextColor(this.activeColor);
    TextView timeCurrentView = (TextView)findViewById(com.mivorio.dev894708.app1061107.R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setTextColor(this.activeColor);
    ImageView prevView = (ImageView)findViewById(com.mivorio.dev894708.app1061107.R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(com.mivorio.dev894708.app1061107.R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(com.mivorio.dev894708.app1061107.R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(com.mivorio.dev894708.app1061107.R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotalView = (TextView)findViewById(com.mivorio.dev894708.app1061107.R.id.time_total);
    if (timeTotalView != null)
      timeTotalView.setTextColor(this.activeColor);
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
   * telephony for a ringtone (type 1). Each failure shows a long toast naming the problem; on
   * success SetRingtoneService gets the item, the playlist folder and the tone type, and replies
   * through the RINGTONE_SET or ERROR broadcasts.
   */
  private void setAsTone(int trackIndex, int toneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(com.mivorio.dev894708.app1061107.R.string.unable_to_set_live_stream, getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && toneType == 1)
          {
            Toast.makeText(this, com.mivorio.dev894708.app1061107.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_TYPE", toneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, com.mivorio.dev894708.app1061107.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, com.mivorio.dev894708.app1061107.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(com.mivorio.dev894708.app1061107.R.string.unable_to_set_no_external_storage, getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = (TextView)findViewById(com.mivorio.dev894708.app1061107.R.id.time_total);
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  private void playTrack(int index)
  {
    // The list's current index moves even when playback cannot start. Playback needs an adapter
    // row at the index and a service; the list is handed to the service first, so the PLAY
    // intent's TRACK_INDEX refers to it.
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null)
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      this.titleView = null;
      // Without a connection yet, the same intent is used to bind; onServiceConnected then
      // refreshes the controls, so the direct refresh is skipped.
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlayerControls();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = (TextView)findViewById(com.mivorio.dev894708.app1061107.R.id.time_current);
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private static String getAnalyticsEventName()
  {
    // Gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps tone types to their names: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
   * value, 3 included, throws IllegalArgumentException, so callers must pass the tone type and not
   * the request code.
   */
  private String getToneTypeName(int toneType)
  {
    int nameId;
    if (toneType != 4)
    {
      switch (toneType)
      {
      case 1:
        nameId = com.mivorio.dev894708.app1061107.R.string.ringtone;
        break;
      case 2:
        nameId = com.mivorio.dev894708.app1061107.R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + toneType);
      }
    }
    else
    {
      nameId = com.mivorio.dev894708.app1061107.R.string.alarm_sound;
    }
    return getString(nameId);
  }

  private void setTrackTitle(String text)
  {
    // statusText changes even when the view cannot be found, so later comparisons see the latest
    // text.
    this.statusText = text;
    if (this.titleView == null)
      this.titleView = (TextView)findViewById(com.mivorio.dev894708.app1061107.R.id.track_title);
    if (this.titleView != null)
      this.titleView.setText(text);
  }

  /**
   * The manager receives its starting playlist through the static setLoadedPlaylist before the intent is
   * sent, using the current shuffle and repeat modes. SAVE_AFTER_EXPANDING asks the manager to
   * write the result to the same JSON file that startPlaylistLoad names.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616562_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio616562/playlist_1061107_894708_616562";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio616562_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev894708.app1061107.R.array.Audio616562_track_files);
    intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev894708.app1061107.R.array.Audio616562_track_titles);
    intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev894708.app1061107.R.array.Audio616562_track_descriptions);
    intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev894708.app1061107.R.array.Audio616562_track_types);
    intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616562_playlist.json");
    intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error broadcast, or in onStop.
    startRefreshSpinner();
  }

  private void refreshPlaylistView()
  {
    // The first call creates the adapter with this activity as its click and context-menu
    // listener; later calls only swap in the current list. The list then scrolls to the row saved
    // by savePlaybackState.
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, com.mivorio.dev894708.app1061107.R.layout.audio_list_row_audio616562));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if (this.playlist != null && this.audioService != null)
    {
      // An autoplay or resume request starts playback only when the service is stopped, or paused
      // on a different playlist; a service busy with this list keeps going. The autoplay index is
      // cleared either way.
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // && binds before ||, so this reads: stopped, or paused while holding another playlist.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
          playTrack(this.autoPlayTrackIndex);
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        if (!this.resumePlaybackOnStart)
          return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
          playTrack(0);
      }
      this.resumePlaybackOnStart = false;
    }
  }

  /**
   * The shuffle and repeat modes live in this named file. It is separate from the per-activity
   * getPreferences(MODE_PRIVATE) file that holds the list position and player state.
   */
  private SharedPreferences getPreferences()
  {
    return getSharedPreferences("com.mivorio.dev894708.app1061107.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // The stored name goes through valueOf, which throws for a name that is not a RepeatMode
    // constant, and a missing key gives OFF. The fallbacks to the list and the service run only
    // when no preferences object is returned.
    SharedPreferences preferences = getPreferences();
    Playlist.RepeatMode mode;
    if (preferences != null)
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // Same scheme for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
    SharedPreferences preferences = getPreferences();
    Playlist.ShuffleMode mode;
    if (preferences != null)
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      // NO_POSITION (no row fully visible) is stored as 0. Nothing is written without a
      // layout manager.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
        position = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          // The player state and current index are written only when a list exists, next to the
          // scroll position that refreshPlaylistView restores.
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // Many control updates hinge on this test: it holds only when both sides exist and the
    // service's list is the same playlist as this screen's.
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Below Android 6.0 there is no runtime check, so writing settings counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as having telephony.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startRefreshSpinner()
  {
    boolean pending;
    // Without the refresh action yet, the request is parked in startProgressWhenActionReady, which
    // onCreateOptionsMenu acts on.
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenActionReady = pending;
  }

  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)findViewById(com.mivorio.dev894708.app1061107.R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void stopRefreshSpinner()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    // Also clears a parked spinner request, so a menu built later does not start one.
    this.startProgressWhenActionReady = false;
  }

  private void updatePlayerControls()
  {
    // The seek bar is looked up anew on each call. When the service plays this list and has a
    // track, the bar's maximum becomes the duration, its position and both time texts follow the
    // service, and the once-a-second updater starts while playing. The title is taken from the
    // service only when none is shown yet or it reads no_track.
    this.seekBar = (SeekBar)findViewById(com.mivorio.dev894708.app1061107.R.id.seekbar);
    if (this.seekBar != null)
    {
      if (this.audioService != null && isPlayingCurrentPlaylist())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.titleView == null || this.statusText == null
            || this.statusText.equals(getString(com.mivorio.dev894708.app1061107.R.string.no_track)))
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormat.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = this.audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // The listener is set on each refresh. A drag by the user seeks only while the service is
        // on this list, but the time text follows the thumb in both cases.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // The list is redrawn here so that no row keeps a playing mark.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(com.mivorio.dev894708.app1061107.R.string.no_track));
      resetBlinkIndicator();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  private void savePlaylist()
  {
    // The current list is placed in the manager's static slot before the SAVE intent, which is how
    // the manager receives it; completion comes back as PLAYLIST_SAVED.
    Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.action.SAVE", null, this, Audio616562_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616562_playlist.json");
    Audio616562_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  private void resetBlinkIndicator()
  {
    // Stopping leaves the text visible, so a blink halted in its hidden phase does not hide the
    // time. It acts only once the time view has been looked up.
    if (this.blinker != null && this.currentTimeView != null)
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    if (index < 0)
      return;
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action (6 details, 1 ringtone, 2 notification sound, 3 alarm
   * sound, 4 share) and its item id is the row index, which onContextItemSelected reads back. The
   * ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (this.playlist != null && this.playlist.isValidIndex(index))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, com.mivorio.dev894708.app1061107.R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(com.mivorio.dev894708.app1061107.R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && hasTelephony())
        menu.add(1, index, 0, com.mivorio.dev894708.app1061107.R.string.audio_context_menu_ringtone);
      if (this.notificationSoundEnabled)
        menu.add(2, index, 0, com.mivorio.dev894708.app1061107.R.string.audio_context_menu_notification_sound);
      if (this.alarmSoundEnabled)
        menu.add(3, index, 0, com.mivorio.dev894708.app1061107.R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(4, index, 0, com.mivorio.dev894708.app1061107.R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(com.mivorio.dev894708.app1061107.R.string.Audio616562_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent screens come from the activity_000_classes array.
    return getResources().getStringArray(com.mivorio.dev894708.app1061107.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the return from the write-settings screen opened by
    // requestWriteSettingsPermission. If the grant is now there and a request is pending, the flow
    // continues with the storage permission step; otherwise the pending request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1)
          requestStorageForTone(this.pendingPermissionRequest, this.pendingTrackIndex);
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    // Play hands this list to the service and starts the list's current track, or index 0 when
    // there is no list.
    if (id == com.mivorio.dev894708.app1061107.R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == com.mivorio.dev894708.app1061107.R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == com.mivorio.dev894708.app1061107.R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == com.mivorio.dev894708.app1061107.R.id.prev)
    {
      // With the service on this list, previous and next go to the service as rewind and skip.
      // Otherwise only the list's current row moves and the rows are redrawn, so the next play
      // starts there.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, com.mivorio.dev894708.app1061107.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == com.mivorio.dev894708.app1061107.R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, com.mivorio.dev894708.app1061107.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == com.mivorio.dev894708.app1061107.R.id.indicator_shuffle)
    {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast each way.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev894708.app1061107.R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev894708.app1061107.R.string.audio_shuffle_is_off));
    }
    else if (id == com.mivorio.dev894708.app1061107.R.id.indicator_repeat)
    {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
      // own toast.
      switch (getRepeatMode())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev894708.app1061107.R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev894708.app1061107.R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev894708.app1061107.R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // An item id of -1 carries no row index, so it goes to the base class.
    if (itemId == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // Details: the item is parked in pendingTrackInfoItem and progress dialog 3 is shown;
    // onPrepareDialog for that dialog starts the lookup.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          this.pendingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Each tone kind needs the write-settings grant first on Android 6.0 and later, then storage;
    // the request code (1, 2 or 3) rides through both steps.
    case 1:
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
          requestStorageForTone(1, itemId);
        else
          requestWriteSettingsPermission(1, itemId);
      }
      return true;
    case 2:
      if (this.notificationSoundEnabled)
      {
        if (canWriteSettings())
          requestStorageForTone(2, itemId);
        else
          requestWriteSettingsPermission(2, itemId);
      }
      return true;
    case 3:
      if (this.alarmSoundEnabled)
      {
        if (canWriteSettings())
          requestStorageForTone(3, itemId);
        else
          requestWriteSettingsPermission(3, itemId);
      }
      return true;
    case 4:
      if (this.shareEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            // When the item yields no text, the share text names the app instead.
            String text = buildNowPlayingText(audioItem);
            String shareText = text.length() == 0
              ? getString(com.mivorio.dev894708.app1061107.R.string.listening_to, AppInfo.getName(this, this.appLabelId)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, com.mivorio.dev894708.app1061107.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, com.mivorio.dev894708.app1061107.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
          startActivity(intent);
      }
      return true;
    // Download and then play: a PLAY intent for AudioService carries the row, the playlist id, the
    // manager prefix and the title, plus a PendingIntent that loads the saved JSON list. That PLAY
    // intent is wrapped in a PendingIntent given to the download as its autoplay intent; two
    // IdGenerator request codes keep the two PendingIntents from matching each other.
    case 11:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev894708.app1061107.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_MANAGER_PREFIX", Audio616562_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty())
            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TITLE", title);
          Intent loadIntent = Audio616562_PlaylistManager.createLoadIntent(this, "Audio616562_playlist.json");
          playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
          // A null PendingIntent stops the flow with a toast before anything is saved or
          // downloaded.
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
          if (autoplayIntent == null)
          {
            Toast.makeText(this, com.mivorio.dev894708.app1061107.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // The list file is written first, so the LOAD that the PLAY carries finds it.
          savePlaylist();
          // The bound cache service takes the download directly; without it the same request goes
          // out as a DOWNLOAD intent with AUTOPLAY set.
          if (this.audioCacheService != null)
          {
            this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
          }
          else
          {
            Intent downloadIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY_INTENT", autoplayIntent);
            startService(downloadIntent);
          }
          break;
        }
      }
      return true;
    // Download only: like case 11 without the play intent, with AUTOPLAY false in the intent form.
    case 12:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.startDownload(audioItem.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
          downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
      }
      return true;
    // Cancelling needs the bound cache service; without it nothing is sent.
    case 13:
      if (this.playlist != null && this.audioCacheService != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
          this.audioCacheService.cancelDownload(audioItem.uri);
      }
      return true;
    case 14:
    case 15:
      playTrack(itemId);
      break;
    // Pause and stop act only on the row that is the service's current item on this list; other
    // rows are ignored.
    case 16:
      if (this.audioService != null && this.playlist != null
        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 17:
      if (this.audioService != null && this.playlist != null
        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    // Restart from the beginning: the current row is also seeked to 0, and the row's stored cache
    // progress is reset whenever the cache service is bound. Rows are redrawn only when something
    // changed.
    case 18:
      if (this.audioService != null && this.playlist != null)
      {
        boolean changed = false;
        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null)
            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      return true;
    // Deletes the cached file, directly through the bound service or through a DELETE intent.
    case 19:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.deleteCached(audioItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
          startService(deleteIntent);
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.mivorio.dev894708.app1061107.R.string.Audio616562_activity_title);
    // The player controls are inflated into the stub; if inflation yields no view the stub is
    // hidden.
    ViewStub stub = (ViewStub)findViewById(com.mivorio.dev894708.app1061107.R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(com.mivorio.dev894708.app1061107.R.layout.music_controls);
      // NO_ID lets the inflated controls keep the id from their own layout root.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(com.mivorio.dev894708.app1061107.R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(com.mivorio.dev894708.app1061107.R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(com.mivorio.dev894708.app1061107.R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(com.mivorio.dev894708.app1061107.R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(com.mivorio.dev894708.app1061107.R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(com.mivorio.dev894708.app1061107.R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = (RecyclerView)findViewById(com.mivorio.dev894708.app1061107.R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appLabelId == -1)
      this.appLabelId = AppInfo.getLabelId(this);
    boolean trackInfoPending;
    // Restores the details dialog state, the title, the refresh flags and expandability after
    // recreation; a pending lookup counts as a details dialog in progress.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrackInfoItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.resumePlaybackOnStart = false;
    // When the manager is not already loading or expanding, the list is either loaded by the
    // manager or built here from the resource arrays and shown at once.
    if (!Audio616562_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev894708.app1061107.R.array.Audio616562_track_types,
        com.mivorio.dev894708.app1061107.R.array.Audio616562_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is one day; with the details dialog showing or pending, 0 is passed as the
        // maximum age instead.
        startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio616562/playlist_1061107_894708_616562";
        Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, com.mivorio.dev894708.app1061107.R.array.Audio616562_track_files,
          com.mivorio.dev894708.app1061107.R.array.Audio616562_track_titles,
          com.mivorio.dev894708.app1061107.R.array.Audio616562_track_descriptions,
          com.mivorio.dev894708.app1061107.R.array.Audio616562_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        // The built list takes the stored shuffle and repeat modes and records this class as its
        // owner.
        this.playlist = tracksBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // A fresh start while the manager is busy works out expandability again, while after
      // recreation the restored value is kept. The spinner is resumed when an expansion is
      // running.
      if (savedInstanceState == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev894708.app1061107.R.array.Audio616562_track_types,
          com.mivorio.dev894708.app1061107.R.array.Audio616562_track_files);
      if (Audio616562_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    // The volume keys change playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.showContentAd(this, (LinearLayout)findViewById(com.mivorio.dev894708.app1061107.R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null)
      this.displayRotation = defaultDisplay.getRotation();
    // Theme colors apply until onToolbarSwatchReady passes the swatch's.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 shows the details in the inflated trackInfoView, and both OK and cancel clear
    // showingTrackInfo so recreation does not bring it back. Dialog 3 is an indeterminate progress
    // dialog whose cancel stops the lookup and removes the dialog.
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev894708.app1061107.R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(com.mivorio.dev894708.app1061107.R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(com.mivorio.dev894708.app1061107.R.menu.audio_list_options_menu, menu);
    // When sharing is on, the share entry is shown as an action with the share icon; otherwise it
    // is removed from the menu.
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(com.mivorio.dev894708.app1061107.R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.mivorio.dev894708.app1061107.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(com.mivorio.dev894708.app1061107.R.id.share);
    }
    // The refresh entry stays only when needRefreshAction is set, and a parked spinner request
    // starts now that the action exists.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(com.mivorio.dev894708.app1061107.R.id.refresh);
      if (this.startProgressWhenActionReady)
        startRefreshSpinner();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(com.mivorio.dev894708.app1061107.R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.showContentAd(this, (LinearLayout)findViewById(com.mivorio.dev894708.app1061107.R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    // Scrolls the current row to the top, but only when the service plays this list and a row is
    // current.
    case com.mivorio.dev894708.app1061107.R.id.goto_current_track:
      if (isPlayingCurrentPlaylist() && this.playlist.getCurrentIndex() != -1)
        this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
      else
        Toast.makeText(this, com.mivorio.dev894708.app1061107.R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case com.mivorio.dev894708.app1061107.R.id.refresh:
      // The list position is saved before the manager rebuilds the list.
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case com.mivorio.dev894708.app1061107.R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.mivorio.dev894708.app1061107.R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.mivorio.dev894708.app1061107.R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case com.mivorio.dev894708.app1061107.R.id.share:
    {
      String text = "";
      // A service with a track supplies the text: its now-playing line, plus the URI of a remote
      // item. Otherwise the list's current row builds it, and with nothing at all the app name is
      // shared.
      if (this.audioService != null && this.audioService.hasTrack())
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0
          && !nowPlaying.equals(getString(com.mivorio.dev894708.app1061107.R.string.no_track)))
          text = getString(com.mivorio.dev894708.app1061107.R.string.listening_to, nowPlaying);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0
        ? getString(com.mivorio.dev894708.app1061107.R.string.listening_to, AppInfo.getName(this, this.appLabelId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    // The shuffle entries report unhandled, so the item also reaches the base class.
    case com.mivorio.dev894708.app1061107.R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case com.mivorio.dev894708.app1061107.R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case com.mivorio.dev894708.app1061107.R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position and player state are saved on each pause.
    savePlaybackState();
    this.configurationChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each details row (artist, album, year, Shoutcast, description) is shown with its heading and
    // divider when its text is not empty (visibility 0 is VISIBLE) and hidden with them otherwise
    // (8 is GONE). An empty title shows track_has_no_title.
    if (id == 2)
    {
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.title_text);
        if (titleText != null)
          titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
            : getString(com.mivorio.dev894708.app1061107.R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(0);
          if (artistLine != null)
            artistLine.setVisibility(0);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(8);
          if (artistLine != null)
            artistLine.setVisibility(8);
          if (artistText != null)
            artistText.setVisibility(8);
        }
        View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(0);
          if (albumLine != null)
            albumLine.setVisibility(0);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(8);
          if (albumLine != null)
            albumLine.setVisibility(8);
          if (albumText != null)
            albumText.setVisibility(8);
        }
        View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(0);
          if (yearLine != null)
            yearLine.setVisibility(0);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(8);
          if (yearLine != null)
            yearLine.setVisibility(8);
          if (yearText != null)
            yearText.setVisibility(8);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(0);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(0);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(8);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(8);
          if (shoutcastText != null)
            shoutcastText.setVisibility(8);
        }
        View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(0);
          if (descriptionLine != null)
            descriptionLine.setVisibility(0);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.scrollview);
            if (scrollView != null)
            {
              // Posting waits until the view has been laid out, so the saved offset can be
              // reached.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(8);
          if (descriptionLine != null)
            descriptionLine.setVisibility(8);
          if (descriptionText != null)
            descriptionText.setVisibility(8);
        }
      }
    }
    else if (id == 3)
    {
      // Runs each time progress dialog 3 is shown, including after recreation with a restored
      // item, so the lookup restarts then.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        // A live stream gets a status lookup unless its URL is the one remembered in lastBadHtml,
        // in which case the basic details show at once.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.pendingTrackInfoItem = item;
            // Its listener shows the status, and remembers a URL without a status page.
            PlaybackListener streamInfoTask = new PlaybackListener(new Audio616562ItemListener(this, item));
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.pendingTrackInfoItem = item;
        // The listener closes dialog 3 and opens dialog 2 with the tags; a tag title, when
        // present, replaces the item's title.
        TrackInfoListener metadataListener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(TrackInfo info)
          {
            // A file without tags leaves the rows empty.
            String title = info != null ? info.title : null;
            String artist = info != null ? info.artist : null;
            String album = info != null ? info.album : null;
            String year = info != null ? info.year : null;
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        // Assets are read through a file descriptor, with the playlist's folder in front of the
        // path. Example: folder music and URI a.mp3 give music/a.mp3, while an empty folder leaves
        // a.mp3.
        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
          this.trackInfoTask = assetInfoTask;
          try
          {
            String url = item.uri;
            String folder = this.playlist.folder;
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the basic details are shown instead of an error.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.mainHandler != null)
              this.mainHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(item, ShoutcastInfo.empty());
                }
              });
            return;
          }
        }
        // Other items are looked up by their URI.
        StreamInfoTask urlInfoTask = new StreamInfoTask(metadataListener);
        this.trackInfoTask = urlInfoTask;
        urlInfoTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, the progress dialog is removed with a toast and no lookup starts.
      if (this.mainHandler != null)
        this.mainHandler.post(new Audio616562ToastRunnable(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The submenu entries are checked from the stored modes each time the menu opens.
    MenuItem shuffleItem = menu.findItem(com.mivorio.dev894708.app1061107.R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? com.mivorio.dev894708.app1061107.R.id.shuffle_mode_off
          : com.mivorio.dev894708.app1061107.R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(com.mivorio.dev894708.app1061107.R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = com.mivorio.dev894708.app1061107.R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK:
          checkedId = com.mivorio.dev894708.app1061107.R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = com.mivorio.dev894708.app1061107.R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 set tone types 1, 2 and 4 when the first result is
    // PERMISSION_GRANTED. The pending fields are cleared on every outcome.
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsTone(this.pendingTrackIndex, 1);
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsTone(this.pendingTrackIndex, 2);
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsTone(this.pendingTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable list is refreshed on return. An EXPANDED status re-expands, a SAVED
    // status reloads with a one-day maximum age, and any other status changes nothing.
    if (this.playlistExpandable)
    {
      AdHelper.refresh();
      LoadState status = Audio616562_PlaylistManager.readStatus(this);
      if (status == LoadState.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == LoadState.SAVED)
        startPlaylistLoad(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The keys written here must match those read back in onCreate, LastBad7Html included.
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the details show; otherwise it is
    // not written.
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(com.mivorio.dev894708.app1061107.R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlaybackMode(this);
    // The START action with player type 0 binds the service, creating it if needed; the binding
    // flag keeps a second onStart from binding again before the connection arrives.
    if (!this.audioServiceBound && !this.audioServiceBinding)
    {
      this.audioServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev894708.app1061107.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound too, so the cache actions reach it directly.
    if (!this.audioCacheServiceBound)
      this.audioCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.audioCacheServiceConnection, BIND_AUTO_CREATE);
    // The receivers go through the local broadcast manager, so only broadcasts from this process
    // reach them. Each is registered only when its field is null, and onStop unregisters it and
    // nulls the field, so starts and stops stay paired.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev894708.app1061107.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.AudioCache.broadcast.LOADED");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
    }
    // Draws the controls from the current state; onServiceConnected draws them again once the
    // service is connected.
    updatePlayerControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is written back unless the manager is already saving or expanding.
    if (this.playlistExpandable && !Audio616562_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding also covers a binding still in progress.
    if (this.audioServiceBound || this.audioServiceBinding)
    {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    if (this.audioCacheServiceBound)
    {
      unbindService(this.audioCacheServiceConnection);
      this.audioCacheServiceBound = false;
      this.audioCacheService = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 means no swatch color; otherwise the controls bar takes the toolbar
    // color. The foreground goes to applyToolbarColors, where -1 falls back to the theme.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(com.mivorio.dev894708.app1061107.R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(com.mivorio.dev894708.app1061107.R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR".equals(action);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the list is replaced: the service gets the new list only when it exists
        // and holds either no list or the same playlist as the old one.
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          updateService = false;
        // The modes come from preferences, not from the loaded file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio616562_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The loaded list is saved straight back through the manager.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlayerControls();
          if (audioService != null && isPlayingCurrentPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking();
        }
        return;
      }
      if ("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          updateService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio616562_PlaylistManager.getLoadedPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The expanded list is not saved here; the EXPAND request already asked the manager to
          // save it.
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshSpinner();
        return;
      }
      if (!"com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The STATUS extra must hold the name of a LoadState constant, because valueOf throws
        // for any other string. Of the error kinds, only an expansion error stops the refresh
        // spinner.
        String statusName = intent.getStringExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          switch (LoadState.valueOf(statusName))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            return;
          default:
            return;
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
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays another list.
      if (!isPlayingCurrentPlaylist())
        return;
      if ("com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.STATE");
        intent.getIntExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
        // The STATE extra must name an AudioService.PlaybackState constant, because valueOf throws
        // otherwise.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // Preparing shows the pause button and a fresh 0:00 before the track starts; Stopped
        // resets and blanks the title unless it reads no_track; Playing runs a full refresh, which
        // restarts the updater; Paused shows play and starts blinking.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          resetBlinkIndicator();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          resetBlinkIndicator();
          if (statusText != null
            && !statusText.equals(getString(com.mivorio.dev894708.app1061107.R.string.no_track)))
            setTrackTitle("");
          break;
        case Playing:
          updatePlayerControls();
          updatePlayPauseButtons(true);
          resetBlinkIndicator();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        // Rows are redrawn after each state change so their playing marks follow.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev894708.app1061107.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        return;
      }
      if ("com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; a new text while stopped, with a title already shown,
        // blanks the title instead.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(com.mivorio.dev894708.app1061107.R.string.no_track)))
            text = "";
        }
        else
        {
          text = getString(com.mivorio.dev894708.app1061107.R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED".equals(action)
        && "com.mivorio.dev894708.app1061107.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title.
        String errorMessage = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  // Reconciles cached item states with storage and the current playback state
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; doInBackground reads the activity's fields from the
     * worker thread.
     */
    Audio616562 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Needs a list and a bound cache service; otherwise nothing changes.
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        // Storage and auto-download are each checked once, so the whole pass works from one reading of
        // both.
        boolean storageAvailable = CacheSettings.isEnabled();
        boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        // With a service, tracked rows are reconciled and the service's current item gets its live
        // state. A pinned row whose file is gone, or with storage off, is unpinned; an unpinned
        // DOWNLOADED row is pinned if its file exists and otherwise reset to NONE.
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // The service's current item is used only when it plays this list.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.pinned)
                {
                  if (!(storageAvailable && activity.cachedFileExists(url)))
                  {
                    activity.audioCacheService.setPinned(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.cachedFileExists(url))
                    activity.audioCacheService.setPinned(url, true);
                  else
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items are queued again only while auto-download is on. PLAYING or STREAMING
                // marks on anything other than the service's current item are reset to STOPPED.
                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    activity.audioCacheService.startDownload(audioItem.uri);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused, and unchanged otherwise.
              if (samePlaylist && isCurrent)
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the pin reconciliation runs.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              if (activity.audioCacheService.isTracked(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.pinned)
                {
                  if (storageAvailable && activity.cachedFileExists(url))
                    continue;
                  activity.audioCacheService.setPinned(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageAvailable && activity.cachedFileExists(url))
                    activity.audioCacheService.setPinned(url, true);
                  else
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      // The result tells onPostExecute whether any state changed.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Runs on the main thread; rows are redrawn only after a pass that changed something and was
      // not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
