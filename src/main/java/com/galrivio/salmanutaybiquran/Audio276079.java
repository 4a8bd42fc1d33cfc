/*
 * Shows a list of audio tracks with a playback bar, and drives a separately running audio service
 * and audio cache service through bindings and action intents. onCreate builds the playlist from
 * resource arrays, or asks the playlist manager service to load or expand it, and
 * PlaylistManagerReceiver installs the result, syncs it into the audio service and refreshes the
 * RecyclerView. onStart binds both services and registers local broadcast receivers, and onStop
 * saves, unbinds and unregisters them, so nearly every service call first checks for null. Buttons
 * and menus send play, pause, stop, next and previous intents. AudioServiceReceiver feeds playback
 * broadcasts back into the seek bar, title and buttons.
 */
package com.galrivio.salmanutaybiquran;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as the button click listener and as the item click and context menu listener that the
 * PodcastItemCallbacks adapter, created in refreshList with this activity for all three callback
 * slots, calls back into.
 */
public class Audio276079 extends AndromoActivity implements View.OnClickListener, PodcastItemCallbacks.ItemClickListener, PodcastItemCallbacks.ContextMenuListener {

    // Constants
    // ----------------------------------------------------------------------------------

    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Context-menu group id for the share entry; the other groups handled in
     * onContextItemSelected, 6 and 11 to 19, are written there as literals.
     */
    private static final int CONTEXT_MENU_ITEM_SHARE_TRACK = 4;
    /**
     * Values 1 to 3 also serve as context-menu group ids and permission request codes.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * Dialog ids belong to the showDialog/onCreateDialog/onPrepareDialog mechanism, which is
     * separate from menu groups, so this value sharing 2 with SET_NOTIFICATION_SOUND causes no
     * clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Indeterminate progress dialog shown while a track info loader runs; onPrepareDialog starts
     * that loader whenever this dialog is prepared.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Activity State
    // ----------------------------------------------------------------------------------

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a color other than -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state, and comparing it with the no_track string decides whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, while onStop only clears serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean cacheBound;
    /** Set when the cache service's bind is requested, and cleared in onStop with the unbind. */
    private boolean cacheBindRequested;
    /**
     * Bound cache service; when it is null the context-menu download, queue and delete actions
     * fall back to starting AudioCacheService with an action intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO, filled by onPrepareDialog, and read by
     * onSaveInstanceState for the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog: reset to 0 by showTrackInfo, captured in
     * onSaveInstanceState and reapplied in onPrepareDialog after a recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the info dialog; showTrackInfo fills them, and
     * they round-trip through the saved instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog waits and is
     * parcelled on save, so onCreate treats a restored value as an info fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info loader; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and the error callbacks clear it.
     */
    TrackInfoLoader infoTask;
    /**
     * Volatile because it is read when loaders start and may be touched from other threads; a
     * stream uri equal to it skips the remote loader and shows the info at once. Saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource track list has to be expanded by the
     * playlist manager; it selects loading over in-place building in onCreate and enables the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready; onCreate sets it
     * false, and refreshList and onServiceConnected clear it after checking it.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration-change retain is requested and cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; it stays null until
     * onCreateOptionsMenu keeps it, so earlier requests are deferred via startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable lists and
     * it is saved in the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Current list; null while an expandable list is still loading after startup or recreation,
     * which is why almost every use checks it first.
     */
    private Playlist playlist;
    private DownloadStatus pendingLoader;
    /**
     * Cached view references found lazily through findViewById; onStop drops seekBar and
     * trackTitleView so they are looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved in onCreate through AppDefaults when still -1, and used for the app-name fallback
     * of share text.
     */
    int defaultNameRes = -1;
    /**
     * One of SET_RINGTONE, SET_NOTIFICATION_SOUND or SET_ALARM_SOUND while a permission step is
     * pending, else -1; paired with pendingItemIndex, the list position awaiting that step.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Tint colors as ARGB ints; these defaults stay until applyColorTheme derives control and
     * indicator colors from the toolbar theme or a swatch.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound tracks the live connection and bindRequested the pending bind; both are cleared
     * together when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Context menu
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Options menu
    private boolean shareActionVisible = true;

    /**
     * Visibility the blink runnable applies on its next run, flipped each time so the current-time
     * label alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so loader callbacks that post to it get
     * their dialog work run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; refreshList or
     * onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // A service connection used to bind to the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs each time the audio service binding connects, including after every onStart rebind,
        // so it must cope with a service that already holds a list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The later null checks on audioService cover a null result from the binder's service
            // reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the user interface
            updatePlaybackUi();

            // On reconnecting to a service paused on this list, the blinking time display resumes,
            // matching the behavior of a Paused state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                // A non-empty service list means playback was set up earlier, possibly by another
                // screen.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The service is already running. Use its playlist if it is the same one.
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Adopting the service's own instance keeps one shared object for both, so
                        // current index and shuffle order stay in step; if the service's list is a
                        // different one it is left untouched.
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);

                        PodcastItemCallbacks adapter = (PodcastItemCallbacks) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // An empty or absent service list receives ours, with start position reset and
                    // resume-on-load off, as playTrack does before each play request.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                }

                // Start requested track index, as refreshList does: only when the service is
                // stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // The requested index wins over autoPlayFirst, and both are cleared even when
                // nothing starts, so a later reconnection cannot replay it. Example: AutoPlayTrack
                // 3 while the service plays another list: canAutoPlay is false, nothing plays, and
                // the request is dropped.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Update the playlist modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the service to the shared cache file, then calls mergeAndDelete with this
            // activity's own cache file name; the sync task starts only after both calls.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio276079_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads everything through this field, so it has to be set before execute;
            // doInBackground would fail on a null activity.
            cacheTask.activity = Audio276079.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops pendingLoader along with the bound flag.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * The runnable flips the current-time label between visible and invisible on each run;
     * blinker.start is used for the paused state and stopBlinking stops it and forces the label
     * visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes seek bar and time label from the service, then reposts itself after 1000 ms only
     * while the service is playing, so the chain ends on pause or stop; a null seekBar, as after
     * onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position yet; the label then shows
                // "0:00".
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPos));
                } else {
                    // Passes -1 to the seek bar, which clamps progress to its minimum.
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // --------------------------------------------------------------------------------------
    // Useful methods
    // --------------------------------------------------------------------------------------

    private String describeTrack(AudioItem audioItem) {
        // Builds share text "title (artist, album, year)" with empty parts skipped, adds the
        // address for remote items, uses the bare uri for untitled items, and wraps the result in
        // the listening_to format. Example: title "Intro", no artist, album "Live", year "1999"
        // gives "Intro (Live, 1999)".
        String trackDescription = "";

        if (audioItem != null) {
            if ((audioItem.title != null) &&
                    (audioItem.title.length() > 0)) {

                String title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        // Only the year remains here, since neither artist nor album is present.
                        text += year;
                    }

                    title = text + ")";
                }

                // If remotely hosted then append the address.
                if (audioItem.isRemote()) {
                    trackDescription = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                } else {
                    trackDescription = title;
                }
            } else {
                // Raw Uri
                if ((audioItem.uri != null) &&
                        (audioItem.uri.length() > 0)) {

                    trackDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Stores the request code and list position first, because the rationale dialog and the
     * asynchronous permission result read them from the fields. Ends in one of three ways: a
     * rationale dialog, a runtime permission request, or setting the sound at once when storage
     * access is already granted.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // On releases below API 23 checkSelfPermission reports the install-time grant, so this
        // branch only runs where runtime permission is needed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which holds the same value as
                                        // requestCode, because the listener runs later than this
                                        // call.
                                        ActivityCompat.requestPermissions(Audio276079.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or pressing back ends the flow, so the pending
                                        // request is cleared and a later permission result finds
                                        // -1 in both fields.
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            // Permission has not been granted yet, request it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission has been granted.
        switch (requestCode) {
            case SET_RINGTONE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_SOUND:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_SOUND:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clearing happens only on this granted path; the dialog and request paths leave the
        // fields set until their outcome arrives.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved list file. maxAge is passed through in
     * milliseconds: onCreate passes 0 when track info is being restored, and DAY_IN_MILLIS (one
     * day) otherwise. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the file name must stay the same as in savePlaylist and
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.action.LOAD", null, this, Audio276079_PlaylistManager.class);
        intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME", "Audio276079_playlist.json");
        intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The load runs in the playlist manager service; playlist stays as it is until
        // PlaylistManagerReceiver gets the answer.
        startService(intent);
    }

    /**
     * Called from loader callbacks that may run off the main thread, so all dialog and field
     * updates are posted to the handler. Clearing infoTask and pendingItem first means a save
     * during the posted gap no longer records an info fetch as pending.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatistics statistics) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // The progress dialog is removed, not just dismissed, so it is rebuilt on the
                    // next showDialog call.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null or the shared empty() instance, compared by reference, skip the server
                    // statistics; every call in this activity passes StreamStatistics.empty().
                    if ((statistics != null) && (statistics != StreamStatistics.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title is added after a blank line. Example: item "Radio
                        // One" and song "Song A" give "Radio One", an empty line, then "Song A".
                        trackInfoTitle =
                                (statistics.getSongTitle().length() > 0) ?
                                        audioItem.title +
                                                newLine + newLine +
                                                statistics.getSongTitle() :
                                        audioItem.title;

                        // Shoutcast info.
                        trackInfoShoutcast =
                                getString(
                                        (statistics.serverStatus != 0) ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + newLine +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                statistics.currentListeners,
                                                statistics.uniqueListeners) +
                                        newLine +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                statistics.peakListeners) +
                                        newLine +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                statistics.maxListeners) +
                                        newLine +
                                        getString(
                                                R.string.metadata_bitrate,
                                                statistics.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always set empty here, so onPrepareDialog hides
                    // those three sections for any info produced by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top; only onSaveInstanceState records
                    // a later offset.
                    trackInfoScrollY = 0;

                    // The flag lets onPrepareDialog fill the view and survives recreation through
                    // the saved state.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the indicator tint, SHUFFLE keeps the current drawable
     * in the control tint; any other value applies the indicator tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = controlColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, reshuffling when
     * SHUFFLE is chosen, then updates the indicator, stores the preference and shows the toast
     * text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // Always update the user selected playlist mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service playlist needs the same treatment
        Playlist serviceList =
                (audioService != null) ?
                        audioService.getPlaylist() :
                        null;

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // The service list is reshuffled only when hasSameShuffle(playlist) does not hold, or
            // when there is no activity list, which avoids a second shuffle of a list already in
            // our order.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !serviceList.hasSameShuffle(playlist))) {

                serviceList.shuffle();
            }
        }

        // Update the button
        updateShuffleIndicator(shuffleMode);

        // And remember the new setting
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant name; getSavedShuffleMode parses it with valueOf,
                // which throws for a name that is no longer a constant.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread, so the value is on disk before the
                // method returns.
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator tint, ONE_TRACK the repeat-one icon in the
     * control tint, ALL_TRACKS the plain icon in the control tint; other values apply the
     * indicator tint and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The final setColorFilter call below replaces this primary-color filter, so
                    // ALL_TRACKS ends up tinted with controlColor.
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's list, updates the indicator and
     * saves it under "REPEAT_MODE"; the options-menu paths pass null text, so no toast appears for
     * them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the button
        updateRepeatIndicator(repeatMode);

        // And remember the new setting
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside-touch cancellation goes to the cancel listener instead.
     */
    private void showConfirmDialog(String alert, DialogInterface.OnClickListener resultListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(alert)
                .setPositiveButton(android.R.string.ok, resultListener)
                .setNegativeButton(android.R.string.cancel, resultListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Playback counts only when the service plays this
     * activity's list. Example: another list playing gives isPlaying true but
     * isCurrentPlaylistPlaying false, so the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the cache service has the given file on disk.
    private boolean cachedFileExists(String path) {
        // False for an unbound service or a null or empty path; otherwise the cache service
        // resolves the path and the file's existence decides. Called from CacheSyncTask on its
        // background thread.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    private boolean isNewHtml(String html) {
        // False for null and for a value equal to lastBadHtml; a null lastBadHtml makes every
        // non-null value count as new.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * From API 23 the write-settings grant comes from the system settings screen, not a runtime
     * prompt; the code and position are stored so onActivityResult can continue with the storage
     * permission step when the user returns.
     */
    private void requestWriteSettings(int permissionCode, int itemIndex) {
        this.permissionRequestCode = permissionCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings page for this app's own package.
                                intent.setData(Uri.parse("package:com.galrivio.salmanutaybiquran"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling ends the flow and clears the pending
                                // request.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or the new list is missing. A service without a
        // list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkIntegrity();
                // When the service list does not match our old list and is not the same list as
                // the new one, the service is left alone, since it plays something else.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the item there is the current item; otherwise
                    // finds that item in the new list, first by item and then by uri. Example:
                    // current item X sat at index 2 and is at index 5 after reloading, so 5 is
                    // set.
                    int pos = currentPlaylist.getCurrentIndex();
                    if ((pos == -1) ||
                            (!AudioItem.areSame(currentPlaylist.getItem(pos), audioService.getCurrentItem()))) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            pos = newPlaylist.indexOf(selectedItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    // -1 from a failed lookup is passed to isValidIndex, and the new list's index
                    // is only set when that accepts it.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The playback state is copied before the service receives the list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is kept and its text replaced, so rapid shuffle or repeat taps update a single
     * message instead of queuing several.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // ----------------------------------------------------------------------------------
    // UI setup
    // ----------------------------------------------------------------------------------

    private void applyColorTheme(int swatchColor) {
        // -1 means no swatch: the control color is taken from the toolbar theme, and controlColor
        // keeps its old value when the theme attribute is 0. The indicator color is then derived
        // from controlColor through the same theme.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                controlColor = swatchColor;
            }
        } else {
            controlColor = swatchColor;
        }
        indicatorColor = controlColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor =
                    ThemeUtils.getIndicatorColor(
                            ThemeUtils.wrapTheme(this, toolbarTheme),
                            controlColor);
        }

        // Control buttons and time labels get controlColor; the shuffle and repeat indicators get
        // indicatorColor.
        ImageView button = findViewById(R.id.play);
        if (button != null) button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        button = findViewById(R.id.pause);
        if (button != null) button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView text = findViewById(R.id.track_title);
        if (text != null) text.setTextColor(controlColor);
        text = findViewById(R.id.time_current);
        if (text != null) text.setTextColor(controlColor);
        button = findViewById(R.id.prev);
        if (button != null) button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        button = findViewById(R.id.next);
        if (button != null) button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        text = findViewById(R.id.time_total);
        if (text != null) text.setTextColor(controlColor);
    }

    /**
     * Each failed check shows its own toast: storage not mounted, no list, no item at the index,
     * live stream, or a ringtone requested on a device without telephony. Success hands the item,
     * asset folder and type to SetRingtoneService, whose result arrives as a broadcast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // PHONE_TYPE_NONE devices are refused only ringtones; notification and alarm
                    // sounds still go through.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrivio.salmanutaybiquran.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galrivio.salmanutaybiquran.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.galrivio.salmanutaybiquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up only the first time and cached afterwards.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the list's index, takes the item at the same position from the adapter (so list and
     * adapter must stay in step), and sends a play intent with TRACK_INDEX. An unbound service is
     * bound with the same intent and the UI waits for onServiceConnected; otherwise it updates at
     * once.
     */
    private void playTrack(int i) {

        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        // Play the selected track ID.
        PodcastItemCallbacks adapter = (PodcastItemCallbacks) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
                (AudioItem) adapter.getItem(i) :
                null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnLoad(false);
            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            intent.putExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi treat the title as unresolved and
            // write the new now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to label strings and throws IllegalArgumentException
     * for any other value; callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the title still survives
     * through the saved instance state.
     */
    public void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Parks an empty list descriptor with the current modes in the manager's static slot, then
     * asks the manager to fill it from the resource arrays and save it to the same file
     * loadPlaylist reads. The answer arrives as PLAYLIST_EXPANDED or ERROR, which stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276079_PlaylistManager.class);
        // Build the playlist start parameters
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same list name as the in-place builder in onCreate.
        playlistBuilder.name = "Audio276079/playlist_0";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.parentName = getClass().getName();
        Audio276079_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276079_track_files);
        intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276079_track_titles);
        intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276079_track_descriptions);
        intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276079_track_types);
        intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME", "Audio276079_playlist.json");
        intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * First call creates the adapter with this activity as item click and context-menu listener;
     * later calls only swap its list. After restoring the scroll position it handles any pending
     * auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastItemCallbacks(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio276079));
        } else {
            // Update the current one.
            PodcastItemCallbacks adapter = (PodcastItemCallbacks) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without a list or a service the auto-play flags are kept for onServiceConnected to use.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                // Starts only when the service is stopped or paused on another list. Example:
                // AutoPlayTrack 2 while the service is paused on this list: nothing plays, yet the
                // request is cleared.
                if (audioService.isStopped()
                        ||
                        (audioService.isPaused() && (!playingThisPlaylist))) {

                    playTrack(autoPlayTrack);
                }

                // Clear it so the same track isn't played next time.
                autoPlayTrack = -1;
            } else {
                // Autoplay from top
                if (!autoPlayFirst) {
                    return;
                }

                boolean playingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        ||
                        (audioService.isPaused() && (!playingThisPlaylist))) {

                    playTrack(0);
                }
            }

            // Reached after both the index branch and a handled autoPlayFirst, so neither can fire
            // twice.
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAppPrefs() {
        // A fixed file name rather than a per-activity one, so the stored shuffle and repeat modes
        // apply to everything that reads this file.
        return getSharedPreferences("com.galrivio.salmanutaybiquran.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference defaults to OFF whenever the preferences object exists, so the list
        // and service fallbacks only apply when getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // As in getRepeatMode, the saved value defaults to SEQUENTIAL, so the fallbacks apply only
        // without a preferences object.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file named after this activity class, separate from getAppPrefs; a
        // missing index scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {

        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example an empty list or a
            // single row taller than the screen; 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // And remember the playlist state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are stored in the same per-activity file
                        // as the scroll index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return True if the audio service is playing this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Only compares lists, so it is also true while the service is paused or stopped on this
        // list.
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    private boolean hasPhone() {
        // A missing TelephonyManager is treated as having a phone, so the ringtone entry stays
        // available.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return true;
        }

        return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // External storage must be mounted before a ringtone can be set.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows its progress indicator; without the item
        // the request is stored and onCreateOptionsMenu starts it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the deferred flag too, so a menu created later does not start the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it. The bar is enabled
     * only while the service has this list; otherwise controls and labels are reset and list rows
     * redrawn.
     */
    private void updatePlaybackUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) &&
                    isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {

                    // Max is the track duration, so progress values are playback positions in the
                    // service's units.
                    seekBar.setMax(audioService.getDuration());

                    // Display the current track title
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // -1 duration shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.formatTime(duration);
                    }
                    setTotalTimeText(timeText);

                    // Update the seek bar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Register for seek bar change notifications
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek; progress set by code also triggers this callback
                        // but is ignored because fromUser is false.
                        if (fromUser && (audioService != null)) {

                            // Seeking only touches the service while it has this list; the label
                            // follows the drag either way.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the button image
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Disable the seek bar until a track of this playlist is active
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            // Reset all the labels
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // No track of this list is active, so the paused blink must not continue.
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current list through the manager's static slot, then asks the manager to write
     * it to the file that loadPlaylist reads back; its PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.action.SAVE", null, this, Audio276079_PlaylistManager.class);
        intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME", "Audio276079_playlist.json");
        Audio276079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Needs the time view to be resolved; when it is, the label is forced visible so stopping
        // mid-blink cannot leave it hidden.
        if ((blinker != null) &&
                (currentTimeView != null)) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ---------------------------------------------------------
    // Playlist ItemClickListener
    // ---------------------------------------------------------

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as an adapter's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Play this track
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the list position as its item id and an action constant as its group, which
     * onContextItemSelected relies on. Group 6 is track info, and the ringtone entry also needs
     * telephony. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (ringtoneEnabled && hasPhone()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm
            if (alarmEnabled) {
                menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_ITEM_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Analytics
    // ---------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings identify this screen to the analytics in the base activity.
        return getString(R.string.Audio276079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the settings screen: if writing is now allowed and a request is pending, the
     * storage permission step continues; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            // Returned from the settings app
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our list to the service and plays its current index, or 0 without a list.
     * Previous and next go through the service while it has this list, otherwise they only move
     * the local selection. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent =
                                new Intent(
                                        audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        int trackPosition = playlist != null ?
                                playlist.getCurrentIndex() :
                                0;
                        intent.putExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", trackPosition);
                        // PLAYER_TYPE 0 matches the value sent in onStart's bind intent and the
                        // download-and-play intent.
                        intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {

                        startService(
                                new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    } else if (playlist != null) {
                        // Moves the highlighted track without starting playback; the row redraw
                        // shows the new selection.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {

                        startService(
                                new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // getShuffleMode reads the saved preference, so the toggle follows the stored
                    // mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Example: saved mode ONE_TRACK, so a tap sets ALL_TRACKS and shows the
                    // repeating-all text.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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

    // ---------------------------------------------------------
    // Playlist MenuItemClickListener
    // ---------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set by onCreateItemContextMenu; -1 means an entry not
        // built there, which goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedAudio;
        // Group 6 is the track info entry; the other groups are the constants that
        // onCreateItemContextMenu uses.
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    // pendingItem is set before showDialog because onPrepareDialog reads it to
                    // start the loader.
                    selectedAudio = playlist.getItem(itemId);
                    if (selectedAudio != null) {
                        pendingItem = selectedAudio;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case SET_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings check runs first and the storage permission second; both
                    // must pass before SetRingtoneService starts.
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(SET_RINGTONE, itemId);
                    }
                }
                break;

            case SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(SET_ALARM_SOUND, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_ITEM_SHARE_TRACK:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selectedAudio = playlist.getItem(itemId);
                        if (selectedAudio != null) {
                            String shareText = describeTrack(selectedAudio);
                            // Fallback share text names the app when the description is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppDefaults.getAppName(this, defaultNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11: {
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items are fetched.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh code keeps this PendingIntent distinct from earlier ones as long
                        // as RequestCodes.next() returns new values, since PendingIntent matching
                        // ignores extras and flag 0 would hand back an older intent with its old
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.galrivio.salmanutaybiquran.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_MANAGER_PREFIX", Audio276079_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.galrivio.salmanutaybiquran.extra.TITLE", title);
                        }
                        // The play intent also carries the list id, the manager prefix and a
                        // PendingIntent that reloads the saved list file.
                        Intent loadIntent = Audio276079_PlaylistManager.createLoadIntent(this, "Audio276079_playlist.json");
                        intent.putExtra(
                                "com.galrivio.salmanutaybiquran.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // A bound service is called directly; otherwise a DOWNLOAD intent with
                            // AUTOPLAY true and the play intent starts the service.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.galrivio.salmanutaybiquran.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Queue the track for download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues without auto-play, either through a DOWNLOAD intent with AUTOPLAY
                        // false or directly through the bound service.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.galrivio.salmanutaybiquran.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            }

            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    selectedAudio = playlist.getItem(itemId);
                    if (selectedAudio != null) {
                        cacheService.cancelDownload(selectedAudio.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pausing applies only when the item is the current track of the list the service
                // is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {

                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    // Pause on the spot
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case 17:
                // Stopping follows the same current-track rule as group 16.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {

                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    // Stop on the spot
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case 18:
                if ((audioService != null) &&
                        (playlist != null)) {

                    boolean rewound = false;
                    // When the item is the current track of the playing list, playback is rewound
                    // to 0 and its saved position cleared. Otherwise only a bound cache service can
                    // clear the saved position.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {

                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(itemId), 0);
                        rewound = true;
                    }

                    // Rows are redrawn only when a position was actually reset.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    selectedAudio = playlist.getItem(itemId);
                    if (selectedAudio != null) {
                        // Deleting the cached copy falls back to a DELETE intent when the service
                        // is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.galrivio.salmanutaybiquran.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI", selectedAudio.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(selectedAudio.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection.
        return true;
    }

    // ----------------------------------------------------------------------------------
    // onCreate()
    // ----------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Inflates the control bar, wires buttons and the list, restores saved state, reads the
        // auto-play request, then either builds the list in place or asks the manager to load it,
        // and finally applies the initial theme.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio276079_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub so no empty bar remains.
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the later calls would throw without it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameRes == -1) {
            defaultNameRes = AppDefaults.getDefaultNameRes(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // A showing dialog or a pending fetch counts as a track-info restore, which makes
            // loadPlaylist use a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Always false here, so only an explicit AutoPlayTrack extra starts playback on its own.
        autoPlayFirst = false;

        // If the manager is already loading, for example after recreation mid-load, no second load
        // starts; the receiver delivers the pending result.
        if (!Audio276079_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio276079_track_types,
                    R.array.Audio276079_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately when restoring track info, otherwise accept a day-old list.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built from the resource arrays at once; refreshList
                // runs before the service is bound, so auto-play waits for onServiceConnected.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio276079/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio276079_track_files,
                        R.array.Audio276079_track_titles,
                        R.array.Audio276079_track_descriptions,
                        R.array.Audio276079_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.parentName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio276079_track_types,
                        R.array.Audio276079_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner if an expansion is still running.
            if (Audio276079_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial color theme
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info dialog's OK
     * and cancel both clear showingTrackInfo so it is not restored later; cancelling the progress
     * dialog cancels the running loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        // Inflate the options menu from XML
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info loader so its callbacks do not post dialog work for a destroyed activity;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    // --------------------------------------------------------------------------------------
    // Option menu
    // --------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // matched false passes the item on to the base class; the shuffle entries apply their mode
        // and still return false.
        boolean matched;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                matched = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first because refreshList restores it after the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                matched = true;
                break;

            case R.id.repeat_mode_all:
                matched = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    matched = true;
                }
                break;

            case R.id.repeat_mode_off:
                matched = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    matched = true;
                }
                break;

            case R.id.repeat_mode_single:
                matched = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    matched = true;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text plus the remote address, even if the
                // service plays another list; otherwise describes this list's current item, then
                // falls back to the app name. Example: text "Song A" and a remote uri give
                // listening_to("Song A") followed by a space and the uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {

                        shareText = getString(
                                R.string.listening_to,
                                title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                            currentItem.isRemote()) {

                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            AppDefaults.getAppName(this, defaultNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                matched = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                matched = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                matched = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                matched = true;
                break;

            default:
                matched = false;
                break;
        }

        return matched || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on each pause, before the activity might be stopped or
        // destroyed.
        saveScrollPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Fill in the title.
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                // Fill in the artist info if it is available.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Fill in the album info if it is available.
                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Fill in the year info if it is available.
                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Fill in the Shoutcast info if it is available.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Fill in the description if it is available.
                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {

                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; before layout the content
                        // has no height and scrollTo would have no effect.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingItem;

                // No pending item, as when a restored dialog outlives its fetch: the dialog is
                // removed in a posted task, outside this callback.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Remote stream.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoCallback remoteCallback =
                                new TrackInfoCallback() {

                                    @Override
                                    public void onTrackInfoLoaded(
                                            AudioItem loadedItem, String artistTitle,
                                            String albumTitle, String year, String description,
                                            String webRadioDescription) {

                                        // This callback leaves infoTask and pendingItem for
                                        // showTrackInfo to clear.
                                        showTrackInfo(loadedItem, StreamStatistics.empty());
                                    }

                                    @Override
                                    public void onTrackInfoError(AudioItem failedItem) {

                                        infoTask = null;
                                        pendingItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                };
                        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(remoteCallback);
                        infoTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                        break;
                    }

                    // Display what we got last time
                    showTrackInfo(audioItem, StreamStatistics.empty());
                    break;
                }

                // Non-stream items share one callback that clears the task state before showing
                // the result or removing the dialog.
                pendingItem = audioItem;
                TrackInfoCallback callback =
                        new TrackInfoCallback() {

                            @Override
                            public void onTrackInfoLoaded(
                                    AudioItem newItem, String artistTitle,
                                    String albumTitle, String year,
                                    String description, String webRadioDescription) {

                                infoTask = null;
                                pendingItem = null;
                                showTrackInfo(newItem, StreamStatistics.empty());
                            }

                            @Override
                            public void onTrackInfoError(AudioItem newItem) {

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                // Asset file.
                if (audioItem.isAsset()) {
                    AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
                    infoTask = loader;

                    try {
                        String assetPath = audioItem.uri;
                        // playlist is null while an expandable list still loads after a recreation.
                        String folder = playlist != null ? playlist.assetFolder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String fullPath = (folder != null && !"".equals(folder)) ? folder + "/" + assetPath : assetPath;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    break;
                }

                // Local file
                LocalTrackInfoLoader loader = new LocalTrackInfoLoader(callback);
                infoTask = loader;
                loader.execute(new String[]{audioItem.uri});
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio276079_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked before the base class returns its retained object; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo",
                    pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galrivio.salmanutaybiquran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so downloads continue after onStop unbinds.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.galrivio.salmanutaybiquran.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.broadcast.STATE_CHANGED");
            filter.addAction("com.galrivio.salmanutaybiquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrivio.salmanutaybiquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrivio.salmanutaybiquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrivio.salmanutaybiquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Set ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrivio.salmanutaybiquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the user interface
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and not already being saved
        if (playlistExpandable && !Audio276079_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBindRequested) {
            // Cache state is saved while the service reference is still present, before unbinding.
            AudioCacheService.saveCacheIfChanged(this, cacheService);
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // The audio service keeps running; only unbind and unregister the receivers.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int newColor, int swatchColor) {
        if (newColor != -1) {
            toolbarColor = newColor;

            // Customize the playback bar
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Hook the base activity uses to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    // ---------------------------------------------------------------------------------
    // Broadcasts
    // ---------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrivio.salmanutaybiquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.galrivio.salmanutaybiquran.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the list with the user's modes,
     * sync it into the service and redraw; NOT_LOADED starts an expansion; only ERROR_EXPANDING
     * stops the spinner, which EXPANDED also stops.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // previous one. Example: the service plays another screen's list, so the result is
                // false and that list is not replaced.
                boolean shareWithService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    shareWithService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static slot, not through the
                // broadcast intent.
                Playlist loadedPlaylist = Audio276079_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Apply the user's previous modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once, using the modes applied above.
                    savePlaylist();

                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was delivered, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shareWithService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    shareWithService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio276079_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Apply the user's previous modes.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop progress indicator
                stopRefreshAnimation();
            } else if ("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service has this activity's list, so playback of another
     * list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts while this playlist is the active one.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.galrivio.salmanutaybiquran.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.STATE");
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets progress before
                        // audio starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared only when it is not the placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row stays marked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.galrivio.salmanutaybiquran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.galrivio.salmanutaybiquran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                return;
            }

            if ("com.galrivio.salmanutaybiquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while stopped, real text is blanked unless the
                // placeholder is already showing.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Don't show the text if playback is stopped.
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }

            if ("com.galrivio.salmanutaybiquran.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and
    // the audio service's playback state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by cacheConnection before execute; the background thread reads the list and both
         * services through it.
         */
        Audio276079 activity;

        /**
         * Runs on a background thread. With a bound audio service it checks cached files, starts
         * queued downloads, stops stale entries and records the current item's play state; without
         * one it only checks cached files against the disk. Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {

            Playlist playlist = activity.playlist;
            boolean modified = false;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean cacheReadable = NetworkState.isCacheReadable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentAudioItem =
                            playingCurrentPlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String currentId = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                        if (activity.cacheService.hasItem(currentId)) {
                            CacheItem cacheItem = activity.cacheService.getItem(currentId);
                            // Local-file entries lose their flag when the file is missing or the
                            // cache is unreadable.
                            if (cacheItem.isLocalFile) {
                                if (!(cacheReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(currentId, false);
                                    modified = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(currentId, true);
                                } else {
                                    activity.cacheService.setItemState(currentId, CacheItem.Status.NONE);
                                }
                                modified = true;
                            }

                            // Start queued downloads, stop items that are no longer playing.
                            CacheItem.Status sourceStatus = cacheItem.status;
                            if (downloadAllowed && sourceStatus == CacheItem.Status.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri, false);
                                }
                            } else if (((sourceStatus == CacheItem.Status.PLAYING) ||
                                    (sourceStatus == CacheItem.Status.STREAMING)) &&
                                    (!playingCurrentPlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemState(currentId, CacheItem.Status.STOPPED);
                                modified = true;
                            }
                        }

                        // The current item becomes STREAMING or PLAYING while playing and PAUSED
                        // while paused; in any other state it is skipped unchanged. Example:
                        // playing a streamed track sets STREAMING.
                        if (playingCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(currentId, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(currentId, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemState(currentId, CacheItem.Status.PAUSED);
                            }
                            modified = true;
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run; no play states change.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String currentId = audioItem.uri;
                        if (activity.cacheService.hasItem(currentId)) {
                            CacheItem cacheItem = activity.cacheService.getItem(currentId);
                            if (cacheItem.isLocalFile) {
                                if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(currentId, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(currentId, true);
                                } else {
                                    activity.cacheService.setItemState(currentId, CacheItem.Status.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modified) {

            // Rows are redrawn only when the task finished uncancelled and changed something, and
            // the list still exists.
            if (!isCancelled() && modified && (activity.recyclerView != null)) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
