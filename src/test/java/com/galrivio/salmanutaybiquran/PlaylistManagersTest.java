/*
 * Runs the two playlist manager services' jobs directly and checks the broadcasts, the stored
 * status and the static current playlist each job leaves behind. listen registers one receiver for
 * five broadcast names under both managers' prefixes, and resets both current playlists to null so
 * each test starts without a list. handle clears received, calls onHandleIntent on this thread,
 * idles the main looper and returns the newest broadcast. Expand builds tracks from resource
 * arrays into the current playlist and, with SAVE_AFTER_EXPANDING, also saves them to FILENAME;
 * save writes JSON under the files directory, and load reads it back and checks its age. The tests
 * also cover missing, stale and empty file names, a cancel before a load, and the second manager
 * keeping list state through expand.
 */
package com.galrivio.salmanutaybiquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra-name prefix shared by both managers; A and P are each manager's own prefix for actions
     * and broadcasts.
     */
    private static final String EXTRA = "com.galrivio.salmanutaybiquran.PlaylistManager.extra.";
    private static final String A = "com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.";
    private static final String P = "com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both managers' broadcasts go to one receiver, and the prefix in each action tells them
        // apart.
        for (String prefix : new String[]{A, P}) {
            for (String name : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is static, so it is reset here; otherwise a list from one test
        // would be seen by the next.
        Audio276079_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Expand job built from the three-track resource arrays; SAVE_AFTER_EXPANDING makes the job
     * save as well, which is why it produces an EXPANDED broadcast followed by a SAVED one.
     */
    private Intent expandIntent(String action, String fileName) {
        return new Intent(action)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio276079_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio276079_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio276079_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio276079_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Carries only a file name and is used for save and load jobs; an empty name is how the error
     * test makes a job fail.
     */
    private static Intent fileIntent(String action, String fileName) {
        return new Intent(action).putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Runs one job as the manager's worker would, then delivers its broadcasts. */
    private Intent handle(Audio276079_PlaylistManager manager, Intent intent) {
        // Clearing first means that after handle, received.get(0) is this job's first broadcast.
        received.clear();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        // Throws if the job sent no broadcast.
        return received.get(received.size() - 1);
    }

    private Intent handle(Audioplayer_1589060825_de82c05185_PlaylistManager manager, Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return received.get(received.size() - 1);
    }

    /**
     * A named list with no tracks; expand needs some current playlist to exist (see the
     * ERROR_EXPANDING case).
     */
    private Playlist emptyList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio276079/playlist_0";
        return builder.build();
    }

    @Test
    public void expandSavesTheTracksAndLoadReadsBackAnEqualList() throws Exception {
        Audio276079_PlaylistManager manager = Robolectric.buildService(Audio276079_PlaylistManager.class).create().get();
        Audio276079_PlaylistManager.setCurrentPlaylist(emptyList());

        handle(manager, expandIntent(Audio276079_PlaylistManager.ACTION_EXPAND, "a.json"));
        assertEquals(A + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(A + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        // readStatus returns the status stored by the last job, here SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio276079_PlaylistManager.readStatus(context));
        Playlist expanded = Audio276079_PlaylistManager.getCurrentPlaylist();
        // The EXPANDED broadcast carries the current playlist's id in PLAYLIST_ID.
        assertEquals(expanded.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, expanded.size());
        assertEquals("Al-Fatiha", expanded.getItem(0).title);
        // Asset tracks keep the bare file name as their URI, and the folder is held separately in
        // assetFolder.
        assertEquals("001.ogg", expanded.getUri(0));
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("audio", expanded.assetFolder);

        // SAVE writes the current list as JSON with its save time.
        expanded.setCurrentIndex(2);
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.shuffle();
        // Taken before the save, so lastUpdated must be at or after it.
        long before = System.currentTimeMillis();
        assertEquals(A + "broadcast.PLAYLIST_SAVED",
                handle(manager, fileIntent(Audio276079_PlaylistManager.ACTION_SAVE, "a.json")).getAction());
        // The saved file sits in getFilesDir under the given name.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                new File(context.getFilesDir(), "a.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(json.getLong("lastUpdated") >= before);

        // Clearing the current playlist means any list present after the load came from the file.
        Audio276079_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(manager, Audio276079_PlaylistManager.createLoadIntent(context, "a.json"));
        assertEquals(A + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // A successful load records FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio276079_PlaylistManager.readStatus(context));
        Playlist copy = Audio276079_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object that must match the saved one.
        assertNotSame(expanded, copy);
        assertTrue(copy.matches(expanded));
        // The current item is the restored index 2, the last of the three tracks.
        assertEquals("Surah 114, Mankind, recited by Salman Al-Utaybi", copy.getCurrentItem().description);
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        Audio276079_PlaylistManager manager = Robolectric.buildService(Audio276079_PlaylistManager.class).create().get();
        // A missing file gives PLAYLIST_NOT_LOADED with STATUS NOT_FOUND rather than an ERROR
        // broadcast.
        Intent missing = handle(manager, Audio276079_PlaylistManager.createLoadIntent(context, "none.json"));
        assertEquals(A + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Audio276079_PlaylistManager.setCurrentPlaylist(emptyList());
        handle(manager, fileIntent(Audio276079_PlaylistManager.ACTION_SAVE, "old.json"));
        // Sleeping 30 ms makes the file older than the 10 ms MAX_AGE_MILLISECS passed on the next
        // load, so that load must report STALE.
        Thread.sleep(30);
        Intent stale = handle(manager, fileIntent(Audio276079_PlaylistManager.ACTION_LOAD, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(A + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio276079_PlaylistManager.readStatus(context));

        // Within its age the same file loads.
        assertEquals(A + "broadcast.PLAYLIST_LOADED", handle(manager,
                fileIntent(Audio276079_PlaylistManager.ACTION_LOAD, "old.json")).getAction());
    }

    @Test
    public void emptyFileNamesAndAMissingPlaylistGiveErrors() {
        Audio276079_PlaylistManager manager = Robolectric.buildService(Audio276079_PlaylistManager.class).create().get();
        // An empty FILENAME fails as an ERROR broadcast with ERROR_LOADING, not as NOT_FOUND.
        Intent error = handle(manager, fileIntent(Audio276079_PlaylistManager.ACTION_LOAD, ""));
        assertEquals(A + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        Audio276079_PlaylistManager.setCurrentPlaylist(emptyList());
        error = handle(manager, fileIntent(Audio276079_PlaylistManager.ACTION_SAVE, ""));
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, expand fails before anything is written, so x.json is never
        // created even though SAVE_AFTER_EXPANDING is set.
        Audio276079_PlaylistManager.setCurrentPlaylist(null);
        error = handle(manager, expandIntent(Audio276079_PlaylistManager.ACTION_EXPAND, "x.json"));
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio276079_PlaylistManager.readStatus(context));
        assertFalse(new File(context.getFilesDir(), "x.json").exists());
    }

    @Test
    public void cancelTurnsTheLoadInHandIntoCancelled() {
        Audio276079_PlaylistManager.setCurrentPlaylist(emptyList());
        // The controller is kept so the cancel can be delivered through startCommand, while the
        // jobs still run through onHandleIntent.
        ServiceController<Audio276079_PlaylistManager> controller =
                Robolectric.buildService(Audio276079_PlaylistManager.class).create();
        Audio276079_PlaylistManager manager = controller.get();
        // Saves c.json first, so without the cancel the later load would find a file.
        handle(manager, fileIntent(Audio276079_PlaylistManager.ACTION_SAVE, "c.json"));

        // The cancel arrives before the load starts, yet the next load must still end as an ERROR
        // broadcast with CANCELLED_LOADING.
        controller.withIntent(new Intent(Audio276079_PlaylistManager.ACTION_CANCEL)).startCommand(0, 1);
        Intent cancelled = handle(manager, Audio276079_PlaylistManager.createLoadIntent(context, "c.json"));
        assertEquals(A + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio276079_PlaylistManager.readStatus(context));
    }

    @Test
    public void podcastManagerExpandsKeepingTheListStateThenSavesAndLoads() {
        Audioplayer_1589060825_de82c05185_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1589060825_de82c05185_PlaylistManager.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Podcast21041/playlist";
        builder.addTracks(context, R.array.Audio276079_track_files, R.array.Audio276079_track_titles,
                R.array.Audio276079_track_descriptions, R.array.Audio276079_track_types);
        // A non-default repeat mode and index 1 form the list state that expand must carry over
        // into its new object.
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(1);
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(playlist);

        // This manager's action uses its own prefix, P + "action.EXPAND", while the extras keep
        // the shared EXTRA prefix.
        handle(manager, expandIntent(P + "action.EXPAND", "p.json"));
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(P + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = Audioplayer_1589060825_de82c05185_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, expanded);
        assertTrue(expanded.matches(playlist));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589060825_de82c05185_PlaylistManager.readStatus(context));

        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(manager, Audioplayer_1589060825_de82c05185_PlaylistManager.createLoadIntent(context, "p.json"));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        Playlist copy = Audioplayer_1589060825_de82c05185_PlaylistManager.getCurrentPlaylist();
        assertNotNull(copy);
        assertTrue(copy.matches(expanded));
        // Index 1 and ONE_TRACK must survive expand, save and load.
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, copy.repeatMode);

        // An empty name fails this manager's load with ERROR_LOADING as well.
        assertEquals("ERROR_LOADING", handle(manager, fileIntent(P + "action.LOAD", ""))
                .getStringExtra(EXTRA + "STATUS"));
    }
}
