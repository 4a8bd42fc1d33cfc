/*
 * Tests Playlist's movement rules and shuffle, and the PlaylistExpander that replaces remote m3u
 * and pls entries with the tracks they list. Before each test a local HTTP server on a free port
 * serves two fixed list bodies, plus a /slow.m3u path that counts down requested and then waits on
 * release. stopServer releases that latch before stopping, so a blocked handler can finish. assets
 * builds a list of n ASSET entries named 0.wav, 1.wav and so on, with the given repeat mode. The
 * tests cover advance and previous under each repeat mode and under manual load mode, a full
 * shuffled pass, expansion with its URI, title and duration rules, and cancelling a fetch in
 * progress.
 */
package com.galrivio.salmanutaybiquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrivio.salmanutaybiquran.Playlist.AdvanceSource;
import com.galrivio.salmanutaybiquran.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private HttpServer server;
    private String base;
    /**
     * Counted down by the /slow.m3u handler when a request arrives, so the cancel test knows the
     * fetch has started.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds back the /slow.m3u response for up to ten seconds; counted down by the cancel test and
     * again in stopServer.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Extended m3u: each #EXTINF gives a duration in seconds and a title, -1 marks a live
        // stream, and the relative name resolves against the list's own URL.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:61,Al-Mulk\nsurah067.mp3\n\n#EXTINF:-1,Live\nhttp://127.0.0.1:1/live\n");
        // pls with two entries: an absolute file with title and 300 seconds, and a relative stream
        // with length -1 and no title.
        serve("/radio.pls", "[playlist]\nFile1=http://127.0.0.1:1/a.mp3\nTitle1=Ya-Sin\nLength1=300\n"
                + "File2=stream\nLength2=-1\nNumberOfEntries=2\nVersion=2\n");
        // Sends nothing until release, which keeps a fetch running while the test cancels it.
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = "a.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Frees any handler still blocked on release so it can finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Serves a fixed UTF-8 body at path with an exact content length.
     */
    private void serve(String path, String text) {
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Playlist assets(int count, RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i + ".wav";
            types[i] = "ASSET";
        }
        // PlaylistExpander takes an id and a name; here the file names also serve as titles and
        // descriptions.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("test", "test");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // OFF: the first automatic advance returns true and lands on 0; previous at 0 and advance
        // at the last index return false and leave the index unchanged.
        Playlist off = assets(3, RepeatMode.OFF);
        assertTrue(off.advance(AdvanceSource.AUTOMATIC));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        assertFalse(off.advance(AdvanceSource.MANUAL));
        assertFalse(off.advance(AdvanceSource.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        // ONE_TRACK: an automatic advance replays index 1, a manual one still moves to 2, and a
        // manual advance past the last index fails.
        Playlist one = assets(3, RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(AdvanceSource.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(AdvanceSource.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.advance(AdvanceSource.MANUAL));
        assertTrue(one.previous());
        assertEquals(1, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: 2 advances to 0, and 0 goes back to 2.
        Playlist all = assets(3, RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(AdvanceSource.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        // A list that waits for the user does not move on when a track ends.
        all.loadMode = Playlist.LoadMode.MANUAL;
        // With LoadMode MANUAL, an automatic advance returns false even under ALL_TRACKS.
        assertFalse(all.advance(AdvanceSource.AUTOMATIC));
        assertEquals(2, all.getCurrentIndex());
        // setCurrentIndex rejects an index equal to the size and keeps the old one.
        assertFalse(all.setCurrentIndex(3));
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheRows() {
        // 20 tracks with index 5 current; shuffle() is called after the shuffle mode is set.
        Playlist playlist = assets(20, RepeatMode.OFF);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        int steps = 0;
        // Each manual step must reach an unplayed index; 19 steps after the start cover all 20
        // tracks, and then advance returns false under OFF.
        while (playlist.advance(AdvanceSource.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
            steps++;
        }
        assertEquals(19, steps);
        assertEquals(20, played.size());
        // Shuffle changes only the play order, so row i still holds i.wav.
        for (int i = 0; i < 20; i++) {
            assertEquals(i + ".wav", playlist.getUri(i));
        }
        // Repeating all tracks starts the same order again, from the track that was current.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // Wrapping under ALL_TRACKS returns to index 5, the track that was current when shuffle
        // ran.
        assertTrue(playlist.advance(AdvanceSource.MANUAL));
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void remoteM3uAndPlsEntriesAreReplacedByTheirTracks() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").addTracks(
                new String[]{base + "/list.m3u", "001.ogg", base + "/radio.pls"},
                new String[]{"Mulk list", "Al-Fatiha", "Radio"},
                new String[]{"d1", "d2", "d3"},
                new String[]{"REMOTE_FILE", "ASSET", "PLAYLIST"}).build();

        // Three input rows become five: the m3u gives two tracks, the asset stays as it is and the
        // pls gives two, all in input order.
        assertEquals(5, playlist.size());
        assertItem(playlist.getItem(0), AudioItem.Type.REMOTE_FILE, base + "/surah067.mp3", "Al-Mulk", 61);
        // A -1 duration becomes a LIVE_STREAM with 0 seconds.
        assertItem(playlist.getItem(1), AudioItem.Type.LIVE_STREAM, "http://127.0.0.1:1/live", "Live", 0);
        assertItem(playlist.getItem(2), AudioItem.Type.ASSET, "001.ogg", "Al-Fatiha", 0);
        assertItem(playlist.getItem(3), AudioItem.Type.REMOTE_FILE, "http://127.0.0.1:1/a.mp3", "Ya-Sin", 300);
        // The untitled pls stream takes the entry's own title, Radio, and description d3, and its
        // relative name resolves against the server base.
        assertItem(playlist.getItem(4), AudioItem.Type.LIVE_STREAM, base + "/stream", "Radio", 0);
        assertEquals("d3", playlist.getItem(4).description);
        assertEquals("id", playlist.id);

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "name");
        // A list URL the server does not serve makes build return null, and this does not count as
        // cancelled.
        assertNull(missing.addTracks(new String[]{base + "/none.m3u"}, new String[]{"x"},
                new String[]{"x"}, new String[]{"PLAYLIST"}).build());
        assertFalse(missing.isCancelled());
    }

    private static void assertItem(AudioItem item, AudioItem.Type type, String uri, String title, int seconds) {
        assertEquals(type, item.type);
        assertEquals(uri, item.uri);
        assertEquals(title, item.title);
        assertEquals(seconds, item.durationSeconds);
    }

    @Test
    public void cancelStopsAnExpansionWhileItFetches() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Starts non-null, so the later null check shows that build really returned null.
        final Playlist[] result = {assets(1, RepeatMode.OFF)};
        Thread worker = new Thread(() -> result[0] = expander.addTracks(new String[]{base + "/slow.m3u"},
                new String[]{"t"}, new String[]{"d"}, new String[]{"PLAYLIST"}).build());
        // The expander reports pending before addTracks runs, and running once the server has the
        // request.
        assertTrue(expander.isPending());
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        // The cancel arrives while the fetch is blocked; release then lets the response through,
        // and build must still return null with isCancelled true.
        expander.cancel();
        release.countDown();
        // Waits up to ten seconds; the isAlive check fails if the worker is still blocked.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertNull(result[0]);
    }
}
