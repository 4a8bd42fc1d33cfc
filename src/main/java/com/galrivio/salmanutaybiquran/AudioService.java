package com.galrivio.salmanutaybiquran;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer: an asset under the playlist's
 * assetFolder, a local file, a remote file (its cached copy when the cache holds one, else
 * streamed) or a live stream. Screens bind to it and hand it their playlist; they start and steer
 * it with the action intents, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.galrivio.salmanutaybiquran.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.galrivio.salmanutaybiquran.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.galrivio.salmanutaybiquran.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.galrivio.salmanutaybiquran.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.galrivio.salmanutaybiquran.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.galrivio.salmanutaybiquran.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.galrivio.salmanutaybiquran.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galrivio.salmanutaybiquran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.galrivio.salmanutaybiquran.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.galrivio.salmanutaybiquran.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.galrivio.salmanutaybiquran.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = "com.galrivio.salmanutaybiquran.extra.CURRENT_ITEM";
    private static final String EXTRA_TRACK_INDEX = "com.galrivio.salmanutaybiquran.extra.TRACK_INDEX";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.galrivio.salmanutaybiquran.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_FILE = "com.galrivio.salmanutaybiquran.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.galrivio.salmanutaybiquran.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.galrivio.salmanutaybiquran.extra.ERROR_MESSAGE";
    private static final String EXTRA_SEEK_TO = "com.galrivio.salmanutaybiquran.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.galrivio.salmanutaybiquran.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galrivio.salmanutaybiquran.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.galrivio.salmanutaybiquran.extra.TITLE";

    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * The running instance, for the playlist managers' static calls. Set in onCreate, cleared in
     * onDestroy.
     */
    private static AudioService instance;

    /**
     * The client that set the playlist: 0 the track list screen, 2 the episode screen. It goes
     * out with every STATE_CHANGED broadcast.
     */
    public int playerType;
    /** The playlist index of the track in the player, -1 before the first play. */
    public int playingTrackIndex = -1;
    /** Milliseconds at which the next prepared track starts; used once, then back to 0. */
    public int startPosition;

    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean playingLocalFile;
    private boolean playWhenReady = true;

    /**
     * A PLAY request for a playlist the service does not hold waits here while the load intent
     * runs; onPlaylistLoaded then plays it when resumeOnLoad is still set.
     */
    private boolean resumeOnLoad;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /** SEEK_TO of the waiting request, -1 for none: the loaded playlist's startPosition then. */
    private int pendingSeekTo = -1;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Tells the screens the playing position once a second. */
    private final Runnable positionReporter = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    // ----------------------------------------------------------------------------------
    // Actions
    // ----------------------------------------------------------------------------------

    public static String getPlayAction() {
        return ACTION_PLAY;
    }

    public static String getPauseAction() {
        return ACTION_PAUSE;
    }

    public static String getStopAction() {
        return ACTION_STOP;
    }

    public static String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public static String getNextAction() {
        return ACTION_NEXT;
    }

    // ----------------------------------------------------------------------------------
    // Playlist manager hooks (called on the managers' worker threads)
    // ----------------------------------------------------------------------------------

    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.resumeWithPlaylist(loaded);
                }
            }
        });
    }

    /** The managers call this with the expanded list: a waiting PLAY resumes with it. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Plays a playlist that a PLAY request was waiting for: the requested track, or the
     * playlist's current one, from startPosition.
     */
    private void resumeWithPlaylist(Playlist loaded) {
        if (!resumeOnLoad || (pendingPlaylistId != null && !pendingPlaylistId.equals(loaded.id))) {
            return;
        }
        int index = trackToPlay(loaded, pendingTrackIndex);
        if (!loaded.isValidIndex(index)) {
            return;
        }
        resumeOnLoad = false;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        startPosition = (pendingSeekTo != -1) ? pendingSeekTo : loaded.startPosition;
        setPlaylist(loaded);
        play(index);
    }

    // ----------------------------------------------------------------------------------
    // Service
    // ----------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("com.galrivio.salmanutaybiquran.AudioCache.action.START", null, this, AudioCacheService.class);
        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionReporter);
        releasePlayer();
        unbindService(cacheConnection);
        cacheService = null;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        boolean hasSeekTo = intent.hasExtra(EXTRA_SEEK_TO);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);

        // A request for a playlist the service does not hold waits for the playlist manager.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            resumeOnLoad = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            pendingSeekTo = hasSeekTo ? seekTo : -1;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                resumeOnLoad = false;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }

        if (playlist == null) {
            return;
        }
        trackIndex = trackToPlay(playlist, trackIndex);

        // The track in the player goes on where it is, or where SEEK_TO says.
        if (isTrackLoaded(trackIndex)) {
            if (hasSeekTo) {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        if (hasSeekTo) {
            startPosition = seekTo;
        }
        play(trackIndex);
    }

    /**
     * The track a PLAY of index starts: index itself, else the list's current track, else the
     * first of its play order, as Next gives from there.
     */
    private static int trackToPlay(Playlist list, int index) {
        if (index == -1) {
            index = list.getCurrentIndex();
            if (index == -1 && list.advance(Playlist.AdvanceSource.MANUAL)) {
                index = list.getCurrentIndex();
            }
        }
        return index;
    }

    private boolean isTrackLoaded(int index) {
        return mediaPlayer != null && playlist != null && index == playingTrackIndex
                && AudioItem.areSame(playlist.getItem(index), currentItem);
    }

    /** Loads track index of the playlist into a new player and prepares it. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();

        AudioItem item = playlist.getItem(index);
        boolean trackChanged = index != playingTrackIndex || !AudioItem.areSame(item, currentItem);
        if (trackChanged && (isPlaying() || isPaused())) {
            updateCacheStatus(PlaybackState.Stopped);
        }
        playlist.setCurrentIndex(index);
        playingTrackIndex = index;
        currentItem = item;
        streaming = false;
        playingLocalFile = false;
        if (trackChanged) {
            Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(intent);
        }
        setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        setState(PlaybackState.Preparing);
        try {
            setDataSource(item);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            AssetFileDescriptor descriptor = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            playingLocalFile = true;
        } else if (item.isLocalFile()) {
            mediaPlayer.setDataSource(item.uri);
            playingLocalFile = true;
        } else if (!item.type.isLiveStream() && cacheService != null && cacheService.hasFile(item.uri)) {
            mediaPlayer.setDataSource(cacheService.getFilePath(item.uri));
            playingLocalFile = true;
        } else {
            mediaPlayer.setDataSource(item.uri);
            streaming = true;
        }
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
        }
    }

    /** Releases the player; the track stays the current one of the playlist. */
    private void stopPlayback() {
        resumeOnLoad = false;
        if (mediaPlayer != null) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionReporter);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Stops and tells the screens why; Stopped goes out before the error, so the error shows. */
    private void fail(String reason) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_message, reason));
    }

    // ----------------------------------------------------------------------------------
    // MediaPlayer callbacks
    // ----------------------------------------------------------------------------------

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (playWhenReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** At a track's end: the track the playlist's repeat and shuffle modes give next, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer || playlist == null) {
            return;
        }
        // The playlist's advance keeps ONE_TRACK on the track and wraps ALL_TRACKS.
        if (playlist.advance(Playlist.AdvanceSource.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            fail(currentItem != null ? currentItem.uri + " (" + what + ", " + extra + ")" : String.valueOf(what));
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == mediaPlayer) {
            broadcastPosition();
        }
    }

    // ----------------------------------------------------------------------------------
    // State for the screens
    // ----------------------------------------------------------------------------------

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Prepared: playing or paused, so duration and position are known. */
    public boolean isReady() {
        return mediaPlayer != null && (isPlaying() || isPaused());
    }

    /** A track is in the player (preparing, playing or paused). */
    public boolean hasCurrentTrack() {
        return mediaPlayer != null && currentItem != null;
    }

    public boolean isStreaming() {
        return hasCurrentTrack() && streaming;
    }

    public boolean isPlayingLocalFile() {
        return hasCurrentTrack() && playingLocalFile;
    }

    /** The item last put in the player, or AudioItem.empty() before any. */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** Milliseconds, -1 when no track is prepared. */
    public int getDuration() {
        return isReady() ? mediaPlayer.getDuration() : -1;
    }

    /** Milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isReady() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Before the track is prepared, the position is kept and applied once it is. */
    public void seekTo(int millis) {
        if (isReady()) {
            mediaPlayer.seekTo(millis);
        } else if (playbackState == PlaybackState.Preparing) {
            startPosition = millis;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playbackState;
        }
    }

    // ----------------------------------------------------------------------------------
    // Broadcasts
    // ----------------------------------------------------------------------------------

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        updateCacheStatus(state);
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);

        handler.removeCallbacks(positionReporter);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(positionReporter, POSITION_INTERVAL_MILLIS);
        }
    }

    /**
     * The cache's status of the item in the player follows the player, as the list screen's
     * CacheSyncTask sets it: STREAMING or PLAYING while it plays, PAUSED, then STOPPED.
     */
    private void updateCacheStatus(PlaybackState state) {
        if (cacheService == null || currentItem == null || state == PlaybackState.Preparing) {
            return;
        }
        CacheItem.Status status = CacheItem.Status.STOPPED;
        if (state == PlaybackState.Playing) {
            status = streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
        } else if (state == PlaybackState.Paused) {
            status = CacheItem.Status.PAUSED;
        }
        cacheService.setItemState(currentItem.uri, status);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        int position = getCurrentPosition();
        if (position != -1) {
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
