/*
 * Runs AudioService under Robolectric with a ShadowMediaPlayer that reports every source as LENGTH
 * ms long. The service is driven through onStartCommand with explicit intents, plus a few direct
 * calls and fields. Each step is followed by idling the main looper, so the service's state, the
 * sources its players were given and the local broadcasts it sent can be checked right away. The
 * tests cover the order of broadcasts, pause and resume, skipping, repeat modes, and cached
 * against streamed remote tracks. They also cover play requests that wait for a playlist manager
 * to load or expand a list, and errors.
 */
package com.galrivio.salmanutaybiquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService on its own: playback of each kind of source, its rules and its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the app's action, broadcast and extra names. LENGTH is the duration in ms that
     * every fake source reports.
     */
    static final String P = "com.galrivio.salmanutaybiquran.";
    static final int LENGTH = 10000;
    /**
     * playlist cycles through these three asset names.
     */
    static final String[] ASSETS = {"001.ogg", "112.ogg", "114.ogg"};

    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();

    /**
     * Every source plays LENGTH ms; the sources the players asked for are kept, an asset's
     * descriptor as "asset". Services bound by the code under test are the real ones.
     */
    static void registerMedia(List<DataSource> sources) {
        System.setProperty("robolectric.bindRealServices", "true");
        // An asset is opened through a file descriptor, which has no uri. Mapping every descriptor
        // to "asset" gives such sources one fixed key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every source gets a MediaInfo of LENGTH ms with no preparation delay and is recorded, so
        // sources.size() counts how often a player was given a source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        });
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        registerMedia(sources);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An IntentFilter matches only when it holds every category of the intent, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Runs whatever the service posted while it was being created, before the test begins.
        idle(0);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Undoes the static settings made for this test.
        DataSource.reset();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void playsAnAssetTrackAndReportsEveryStep() {
        service.setPlaylist(playlist("list", 3));
        // playerType is set directly and comes back in the PLAYER_TYPE extra of the state
        // broadcast.
        service.playerType = 2;
        Intent play = action(AudioService.getPlayAction());
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.SEEK_TO", 2000);
        send(play);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Index 1 of a three-track list is 112.ogg. The Playing broadcast, fourth in the list at
        // index 3, carries that item.
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Track 1",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), summary());
        Intent state = broadcasts.get(3);
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals("112.ogg", ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals(1, service.playingTrackIndex);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(LENGTH, service.getDuration());
        assertTrue(service.isPlayingLocalFile());
        // One source so far, so the track was prepared once.
        assertEquals(1, sources.size());

        // Playback starts at SEEK_TO, and the position is reported once a second.
        broadcasts.clear();
        idle(1000);
        Intent position = last("POSITION_CHANGED");
        assertEquals("112.ogg", position.getStringExtra(P + "extra.FILE"));
        // SEEK_TO 2000 plus one second of playing gives about 3000 ms.
        assertNear(3000, position.getIntExtra(P + "extra.SEEK_POSITION", 0));

        // Pause, then play of the same track goes on where it was.
        send(action(AudioService.getPauseAction()));
        assertTrue(service.isPaused());
        int paused = service.getCurrentPosition();
        assertNear(3000, paused);
        send(action(AudioService.getPlayAction()));
        assertTrue(service.isPlaying());
        assertNear(paused, service.getCurrentPosition());
        // Still one source: resuming the same track does not set the player up again.
        assertEquals(1, sources.size());

        send(action(AudioService.getNextAction()));
        assertEquals(2, service.playingTrackIndex);
        send(action(AudioService.getPreviousAction()));
        // Next moved to track 2. Two previous steps from there reach track 0, which starts at 0
        // ms.
        send(action(AudioService.getPreviousAction()));
        assertEquals(0, service.playingTrackIndex);
        assertNear(0, service.getCurrentPosition());

        send(action(AudioService.getStopAction()));
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // After stop no track is held and getDuration reports -1.
        assertEquals(-1, service.getDuration());
        assertEquals("STATE_CHANGED Stopped", summary().get(summary().size() - 1));
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeDecides() {
        Playlist playlist = playlist("list", 3);
        service.setPlaylist(playlist);
        playTrack(2);

        // OFF: the last track ends playback.
        idle(LENGTH);
        assertTrue(service.isStopped());
        assertEquals(2, service.playingTrackIndex);

        // ALL_TRACKS: the first track follows the last.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Setting the repeat mode on the service also sets it on the playlist it holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        playTrack(2);
        idle(LENGTH);
        assertTrue(service.isPlaying());
        assertEquals(0, service.playingTrackIndex);
        // The last four broadcasts are the ones that start a track, as seen in
        // playsAnAssetTrackAndReportsEveryStep. TRACK_CHANGED 0, four from the end, shows that
        // track 0 was started after track 2 ended.
        assertEquals("TRACK_CHANGED 0", summary().get(summary().size() - 4));

        // ONE_TRACK: the same track starts again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(LENGTH);
        assertTrue(service.isPlaying());
        assertEquals(0, service.playingTrackIndex);
        // Under ONE_TRACK, a further LENGTH ms later, index 0 has started over near 0 ms.
        assertNear(0, service.getCurrentPosition());
    }

    @Test
    public void remoteTrackPlaysItsCachedCopyElseItIsStreamed() {
        String cached = "http://127.0.0.1:1/cached.mp3";
        String streamed = "http://127.0.0.1:1/streamed.mp3";
        Playlist playlist = new Playlist("remote", "remote", Arrays.asList(
                new AudioItem(AudioItem.Type.REMOTE_FILE, cached, "Cached", ""),
                new AudioItem(AudioItem.Type.REMOTE_FILE, streamed, "Streamed", ""),
                new AudioItem(AudioItem.Type.LIVE_STREAM, "http://127.0.0.1:1/live", "Live", "")));
        // The service's bound cache is reached by reflection. The assert fails if binding to the
        // real AudioCacheService did not happen.
        AudioCacheService cache = ReflectionHelpers.getField(service, "cacheService");
        assertNotNull("the cache service is bound", cache);
        AudioCacheMap map = ReflectionHelpers.getField(cache, "cache");
        // A generated path registered with the flag set makes the cache report the URL as held,
        // with no download.
        String path = map.generatePath(cached);
        map.setPath(cached, path);
        map.setFlag(cached, true);
        service.setPlaylist(playlist);

        playTrack(0);
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
        // Each play gives one source, so sources.get(n) belongs to the n-th play. Track 0 gets the
        // cached copy's path, while the uncached file and the live stream get their URLs.
        assertEquals(DataSource.toDataSource(new File(path).getPath()), sources.get(0));

        playTrack(1);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(streamed), sources.get(1));

        playTrack(2);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:1/live"), sources.get(2));
    }

    @Test
    public void playRequestForAnUnheldPlaylistLoadsItAndResumesThere() throws Exception {
        Playlist saved = playlist("Audio276079/playlist_0", 3);
        new Playlist.PlaylistLoader(saved).save(context, "Audio276079_playlist.json");
        // The service holds a different list, so a request naming playlist_0 cannot be served from
        // what it has.
        service.setPlaylist(playlist("other", 2));

        Intent load = Audio276079_PlaylistManager.createLoadIntent(context, "Audio276079_playlist.json");
        Intent play = action(AudioService.getPlayAction());
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.SEEK_TO", 4000);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio276079/playlist_0");
        play.putExtra(P + "extra.TITLE", "Track 2");
        // The load intent travels as a PendingIntent, for the service to fire when it lacks the
        // named list.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                android.app.PendingIntent.getService(context, 7, load, 0));
        send(play);

        // Nothing plays yet: the manager is asked to load the playlist.
        assertTrue(service.isStopped());
        // While the request waits, the TITLE extra is shown as the now-playing text.
        assertEquals("Track 2", service.getNowPlayingText());
        Intent started;
        // Other services may be started before the load intent, so starts are skipped until one
        // equals it by filterEquals. The assert fails if the queue runs dry first.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("load intent sent", started);
        } while (!load.filterEquals(started));

        Audio276079_PlaylistManager manager =
                Robolectric.buildService(Audio276079_PlaylistManager.class, started).create().get();
        // The manager's load is run by hand. After it the service holds playlist_0 and carries out
        // the waiting request: track 2 from 4000 ms.
        manager.onHandleIntent(started);
        idle(0);

        assertEquals("Audio276079/playlist_0", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(2, service.playingTrackIndex);
        assertNear(4000, service.getCurrentPosition());

        // A later load of the list, with no request waiting, leaves playback alone.
        Playlist before = service.getPlaylist();
        // The same load again, with no request waiting, must not replace the held list. The ==
        // check confirms that the same object is still held.
        manager.onHandleIntent(started);
        idle(0);
        assertTrue(service.getPlaylist() == before);
    }

    @Test
    public void playWaitingForAnExpandedPlaylistResumesWithTheExpandedOne() throws Exception {
        // As the list screen does with no saved list: an empty list to expand, then EXPAND.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio276079/playlist_0";
        // A builder given only a name yields an empty list, set as the manager's current one.
        Audio276079_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent play = action(AudioService.getPlayAction());
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio276079/playlist_0");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(context, 8,
                Audio276079_PlaylistManager.createLoadIntent(context, "missing.json"), 0));
        send(play);

        Audio276079_PlaylistManager manager =
                Robolectric.buildService(Audio276079_PlaylistManager.class).create().get();
        // missing.json cannot be loaded, so the request keeps waiting and nothing plays.
        manager.onHandleIntent(Audio276079_PlaylistManager.createLoadIntent(context, "missing.json"));
        idle(0);
        assertTrue(service.isStopped());
        // EXPAND fills the current list from the four resource arrays. The service then takes that
        // very object and plays index 1 of it.
        manager.onHandleIntent(expand(Audio276079_PlaylistManager.ACTION_EXPAND, R.array.Audio276079_track_files,
                R.array.Audio276079_track_titles, R.array.Audio276079_track_descriptions, R.array.Audio276079_track_types));
        idle(0);

        assertTrue(service.getPlaylist() == Audio276079_PlaylistManager.getCurrentPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Al-Ikhlas", service.getCurrentItem().title);

        // The podcast's manager hands its expanded list on the same way.
        builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Podcast21041/playlist_0";
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(builder.build());
        // The same play intent is reused with the other manager's playlist id and load intent, and
        // TRACK_INDEX stays 1.
        play.putExtra(P + "extra.PLAYLIST_ID", "Podcast21041/playlist_0");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(context, 9,
                Audioplayer_1589060825_de82c05185_PlaylistManager.createLoadIntent(context, "missing.json"), 0));
        send(play);
        // This manager's EXPAND action is built from getActionPrefix. expand still puts
        // Audio276079_PlaylistManager's extra names, and the expected title shows that this
        // manager reads them too.
        Robolectric.buildService(Audioplayer_1589060825_de82c05185_PlaylistManager.class).create().get().onHandleIntent(
                expand(Audioplayer_1589060825_de82c05185_PlaylistManager.getActionPrefix() + "action.EXPAND",
                        R.array.Podcast21041_track_files, R.array.Podcast21041_track_titles,
                        R.array.Podcast21041_track_descriptions, R.array.Podcast21041_track_types));
        idle(0);
        assertTrue(service.getPlaylist() == Audioplayer_1589060825_de82c05185_PlaylistManager.getCurrentPlaylist());
        assertEquals("Episode 2: Al-Ikhlas", service.getCurrentItem().title);
    }

    @Test
    public void aSourceThatFailsGivesAnErrorBroadcast() {
        String missing = "http://127.0.0.1:1/missing.mp3";
        // The shadow player throws this IOException when it is given the missing URL as its
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("Connection refused"));
        Playlist playlist = new Playlist("mixed", "mixed", Arrays.asList(
                new AudioItem(AudioItem.Type.REMOTE_FILE, missing, "Missing", ""),
                new AudioItem(AudioItem.Type.ASSET, "112.ogg", "Broken", "")));
        playlist.assetFolder = "audio";
        service.setPlaylist(playlist);

        playTrack(0);
        assertTrue(service.isStopped());
        // The message is the exception's message after "Error: ".
        assertEquals("Error: Connection refused", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Stopped goes out first, so a screen that clears its title on Stopped still shows the error.
        List<String> summary = summary();
        assertEquals("STATE_CHANGED Stopped", summary.get(summary.size() - 2));

        // A player error during playback also stops it and is reported.
        playTrack(1);
        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer"));
        // An error raised through the player's error listener while the asset plays also stops
        // playback, and the message names the file.
        player.invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        idle(0);
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("112.ogg"));
    }

    // ---------------------------------------------------------------------------------------

    /** count tracks of the app's assets, titled "Track 0", "Track 1", ... */
    static Playlist playlist(String id, int count) {
        // i % 3 cycles ASSETS, so a list of 5 gets 001, 112, 114, 001, 112. Asset items are looked
        // up in the audio folder.
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem(AudioItem.Type.ASSET, ASSETS[i % 3], "Track " + i, ""));
        }
        Playlist playlist = new Playlist(id, id, items);
        playlist.assetFolder = "audio";
        return playlist;
    }

    /** EXPAND as the screens send it: the four resource arrays of the list. */
    private static Intent expand(String action, int files, int titles, int descriptions, int types) {
        // The extra names are always Audio276079_PlaylistManager's, whichever manager the action
        // is meant for.
        return new Intent(action)
                .putExtra(Audio276079_PlaylistManager.EXTRA_FILES_RES_ID, files)
                .putExtra(Audio276079_PlaylistManager.EXTRA_TITLES_RES_ID, titles)
                .putExtra(Audio276079_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptions)
                .putExtra(Audio276079_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, types);
    }

    private void playTrack(int index) {
        Intent play = action(AudioService.getPlayAction());
        play.putExtra(P + "extra.TRACK_INDEX", index);
        send(play);
    }

    private Intent action(String action) {
        return new Intent(action, null, context, AudioService.class);
    }

    private void send(Intent intent) {
        // onStartCommand is called directly and the looper is then idled, so the intent's effects
        // are visible when send returns.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /** Idling may move the clock on by a few frames, so positions are checked to 0.1 s. */
    static void assertNear(int expected, int actual) {
        // The tolerance is 100 ms, so an expected 3000 accepts anything from 2900 to 3100.
        assertTrue(actual + " is not near " + expected, Math.abs(actual - expected) <= 100);
    }

    /** Hands the intents a screen started to the AudioService it is bound to, as Android would. */
    static void deliver(Object screen) {
        // The screen's bound service is read from its audioService field. Every queued start is
        // drained, and starts meant for other services are dropped.
        AudioService service = ReflectionHelpers.getField(screen, "audioService");
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        idle(0);
    }

    static void idle(long millis) {
        // idleFor advances the clock by millis and runs tasks due in that span. The following idle
        // runs whatever those tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String name) {
        // The search runs from the newest, so the latest broadcast of that name is returned. If
        // there is none, the test fails.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + name).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + name);
    }

    /** The broadcasts other than positions, each as its name and main extra. */
    private List<String> summary() {
        List<String> out = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The prefix is stripped, so a track change to index 1 reads "TRACK_CHANGED 1".
            String name = intent.getAction().substring((P + "broadcast.").length());
            if (name.equals("TRACK_CHANGED")) {
                out.add(name + " " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
            } else if (name.equals("STATE_CHANGED")) {
                out.add(name + " " + intent.getStringExtra(P + "extra.STATE"));
            } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                out.add(name + " " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            } else if (!name.equals("POSITION_CHANGED")) {
                out.add(name);
            }
        }
        return out;
    }
}
