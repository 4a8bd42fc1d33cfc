/*
 * Drives the episode screen end to end with the play mode stored as download first. Robolectric
 * runs the activity and the services, and a local HttpServer from FileDownloaderTest serves an
 * audio file, a page that is not audio, and a slow response governed by two latches. setUp stores
 * the preference, records every data source handed to ShadowMediaPlayer, points a three-item
 * playlist at the server, and starts the cache and audio services through ServiceHost. The single
 * test is one sequence whose steps build on each other: download, play from the cache, delete, a
 * failing download, a cancelled download and a retry. runUntil pumps started services and the main
 * looper until a condition holds, for at most ten seconds.
 */
package com.galrivio.salmanutaybiquran;

import static com.galrivio.salmanutaybiquran.FileDownloaderTest.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The episode screen with the play mode "download first", against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeDownloadTest {

    /**
     * Both latches are handed to the test server. The test waits for slowStarted to reach zero
     * before it cancels, and counting down slowRelease lets the held /slow response go on.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every data source the player shadow is given, in order; an empty list means nothing has been
     * played yet.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * One "status|bar" entry for each PROGRESS broadcast, added by the watcher registered in the
     * test.
     */
    private final List<String> progress = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService cache;
    private AudioService audio;
    private ActivityController<Podcast21041_Episode> controller;
    private BroadcastReceiver watcher;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PodcastPreferences.KEY_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
        // Each source is recorded and reported as 10000 ms of media with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        AudioCacheService.registerCache("audio_cache.dat", null);
        server = FileDownloaderTest.startServer(slowStarted, slowRelease);
        // The URL uses the port the server actually bound to.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.name = "Weekly Recitation";
        // Playlist indices 0, 1 and 2 map to /episode.mp3, /page and /slow, which the test picks
        // through play(index).
        for (String path : new String[]{"/episode.mp3", "/page", "/slow"}) {
            builder.items.add(new AudioItem(AudioItem.Type.REMOTE_FILE, base + path, "Episode " + path, ""));
        }
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(builder.build());
        cache = ServiceHost.get(AudioCacheService.class, P + "AudioCache.action.START");
        audio = ServiceHost.get(AudioService.class, P + "audio.action.START");
    }

    @After
    public void tearDown() {
        // This runs before anything is stopped, so a /slow request that is still held does not
        // stay blocked. Counting down a latch that has already been released does nothing.
        slowRelease.countDown();
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(watcher);
        audio.onDestroy();
        cache.onDestroy();
        server.stop(0);
        DataSource.reset();
    }

    /** Lets the started services and the main thread work until the condition holds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        // Each round delivers queued start requests, then runs the main looper, then checks the
        // condition. The 10 ms sleep gives work outside the looper, such as the HTTP server, time
        // to progress.
        long end = System.currentTimeMillis() + 10_000;
        do {
            ServiceHost.deliverStarted();
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // On timeout the failure shows the screen's current status, which tells where the sequence
        // stalled.
        throw new AssertionError("status: " + status());
    }

    private String status() {
        return ((TextView) controller.get().findViewById(R.id.status_text)).getText().toString();
    }

    private void runUntilStatus(int label) throws Exception {
        String expected = app.getString(label);
        // The comparison uses the string resource, so it follows whatever text the app defines for
        // that label.
        runUntil(() -> expected.equals(status()));
    }

    private void play(int index) throws Exception {
        // newIntent hands the new TRACK_INDEX to the running screen, and idling lets it apply
        // before Play is clicked.
        controller.newIntent(new Intent(app, Podcast21041_Episode.class).putExtra("TRACK_INDEX", index));
        ShadowLooper.idleMainLooper();
        controller.get().findViewById(R.id.play).performClick();
    }

    private void chooseFromContextMenu(int label) {
        // A long click on the button row opens the context menu as an AlertDialog. Items are
        // matched by their label text, not by position.
        controller.get().findViewById(R.id.buttons).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (app.getString(label).equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + app.getString(label) + " in the context menu");
    }

    @Test
    public void downloadPlayFromCacheDeleteAndFailures() throws Exception {
        controller = Robolectric.buildActivity(Podcast21041_Episode.class,
                new Intent(app, Podcast21041_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        // Delivers the start requests made during setup to the services before the progress
        // watcher is registered.
        ServiceHost.deliverStarted();
        // After the screen's own receiver: what the screen shows at each PROGRESS.
        watcher = FileDownloaderTest.collect(app, new ArrayList<Intent>() {
            @Override
            public boolean add(Intent intent) {
                ProgressBar bar = controller.get().findViewById(R.id.download_progress);
                // The entry is the status text, then "progress/max" while the bar is visible, or
                // "gone" once it is hidden.
                return progress.add(status() + "|" + (bar.getVisibility() == View.VISIBLE ? bar.getProgress() + "/" + bar.getMax() : "gone"));
            }
        }, "FileDownloader", "PROGRESS");
        String url = base + "/episode.mp3";

        // Play downloads the episode first, showing its progress.
        play(0);
        runUntil(() -> cache.hasFile(url));
        runUntilStatus(R.string.status_downloaded);
        assertTrue(progress.size() > 2);
        // The first entry must show the downloading text with two sizes, and a bar whose maximum
        // is 97.
        assertTrue(progress.get(0), progress.get(0).matches("Downloading… .+ of .+\\|\\d+/97"));
        assertTrue(progress.get(progress.size() - 1), progress.get(progress.size() - 1).endsWith("|gone"));
        // Downloading alone hands nothing to the media player.
        assertTrue(sources.isEmpty());

        // The next Play plays the downloaded file.
        String path = cache.getFilePath(url);
        play(0);
        runUntil(() -> audio.isPlayingLocalFile());
        // The last data source is the cached file's path, so the second Play used the local copy.
        assertEquals(DataSource.toDataSource(path), sources.get(sources.size() - 1));

        // Delete in the controls' context menu removes the file.
        chooseFromContextMenu(R.string.audio_context_menu_delete);
        runUntilStatus(R.string.status_deleted);
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(url));

        // A page instead of audio fails.
        play(1);
        runUntilStatus(R.string.status_error);
        // The cache records the page's item as ERROR, which the screen shows as the error status.
        assertEquals(CacheItem.Status.ERROR, cache.getItemState(base + "/page"));

        // A download cancelled from the context menu.
        play(2);
        // The test waits both for the server to begin the slow response and for the cache to
        // report DOWNLOADING, so the cancel reaches a transfer that is still in flight.
        runUntil(() -> slowStarted.getCount() == 0 && cache.getItemState(base + "/slow") == CacheItem.Status.DOWNLOADING);
        chooseFromContextMenu(R.string.audio_context_menu_cancel_download);
        // The cancel request is delivered before the response is released, so it is handled while
        // the transfer is still held.
        ServiceHost.deliverStarted();
        slowRelease.countDown();
        runUntilStatus(R.string.status_cancelled);
        assertFalse(cache.hasFile(base + "/slow"));

        // Once cancelled, it can be downloaded again; the position of the episode still playing
        // is not saved as its own.
        audio.seekTo(5000);
        play(2);
        runUntilStatus(R.string.status_downloaded);
        assertTrue(cache.hasFile(base + "/slow"));
        // The value stored for /slow stays 0, not the 5000 ms seek.
        assertEquals(0, cache.getItemValue(base + "/slow"));
    }
}
