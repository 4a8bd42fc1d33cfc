/*
 * Drives the FileDownloader service's worker method directly against a local HTTP server on a free
 * port, and checks the local broadcasts it sends. setUp starts the server and registers a receiver
 * for the five FileDownloader actions before each test, and tearDown unregisters it and stops the
 * server, so each test sees only its own broadcasts. request builds the job intent with
 * package-prefixed extras. actions idles the main looper so queued broadcasts reach the receiver,
 * then cuts each action down to its last dotted segment, and last returns the newest one. The
 * tests cover a full audio download with progress and a refused HTML response.
 */
package com.galrivio.salmanutaybiquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Package prefix that every extra name and broadcast action here is built from, e.g. P +
     * "extra.TO_PATH".
     */
    static final String P = "com.galrivio.salmanutaybiquran.";
    /**
     * Shared audio body served by startServer and compared byte for byte against the downloaded
     * file; it is refilled each time a server starts.
     */
    static final byte[] AUDIO = new byte[100_000];

    private HttpServer server;
    private final List<Intent> received = new ArrayList<>();
    private Context context;
    private File dir;
    private BroadcastReceiver collector;

    /** Serves audio, text/html at /page, and at /slow half the audio, then waits for release. */
    static HttpServer startServer(CountDownLatch started, CountDownLatch release) throws Exception {
        // Fills AUDIO with i * 31 truncated to a byte, so the body is not all zeros and a shifted
        // or cut copy fails assertArrayEquals; e.g. index 9 gives 279, stored as 23.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, which is read back later through getAddress; a
        // backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: /page gets a small HTML body and every other path gets
        // the audio body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.equals("/page");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            // The content length is declared before any bytes are sent; for /slow the full length
            // is declared even though only half is written before the wait.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // /slow writes and flushes the first half, counts down started so a caller knows
                // bytes are in flight, then blocks on release for up to ten seconds before sending
                // the rest.
                if (path.equals("/slow")) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    started.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        });
        server.start();
        return server;
    }

    /**
     * Appends every matching broadcast to into in delivery order, with each action built as P +
     * prefix + ".broadcast." + name; the filter also lists CATEGORY_DEFAULT because Android
     * matches an intent only if each of its categories appears in the filter.
     */
    static BroadcastReceiver collect(Context context, List<Intent> into, String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + prefix + ".broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                into.add(intent);
            }
        };
        // Broadcasts sent through LocalBroadcastManager.sendBroadcast are dispatched from the main
        // looper, so they reach into only after that looper is idled (see actions).
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The started latch is fresh and never awaited, and release is already at zero, so /slow
        // would not block in these tests.
        server = startServer(new CountDownLatch(1), new CountDownLatch(0));
        dir = context.getCacheDir();
        // Registered before any job runs, so the first DOWNLOADING broadcast is not missed.
        collector = collect(context, received, "FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    }

    @After
    public void tearDown() {
        // Unregistering keeps this receiver from collecting broadcasts sent by later tests.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(collector);
        server.stop(0);
    }

    /**
     * to must be the full target path; UNACCEPTABLE_MIME_TYPES lists text/html, which refusesHtml
     * depends on.
     */
    private Intent request(String path, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(P + "extra.TO_PATH", to.getPath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(P + "extra.AUTOPLAY", true);
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        intent.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        return intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private List<String> actions() {
        // Runs queued main-looper work first so pending broadcasts land in received before they
        // are read; e.g. "...FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * Throws if no broadcast has arrived.
     */
    private Intent last() {
        return received.get(received.size() - 1);
    }

    @Test
    public void downloadsWithProgressAndHandsBackTheExtras() throws Exception {
        File to = new File(dir, "a.mp3");
        // onHandleIntent is called on this thread rather than through the service's queue, so the
        // whole download finishes before the next line.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(request("/a.mp3", to));

        List<String> actions = actions();
        assertEquals("DOWNLOADING", actions.get(0));
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
        // If PROGRESS appeared fewer than twice, its first and last positions would be equal (or
        // both -1), so this requires at least two PROGRESS broadcasts.
        assertTrue(actions.indexOf("PROGRESS") < actions.lastIndexOf("PROGRESS"));
        Intent progress = received.get(actions.lastIndexOf("PROGRESS"));
        // The final progress must report the full 100,000-byte body both as bytes done and as the
        // total.
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent done = last();
        // The DOWNLOADED broadcast must echo TO_PATH, AUDIO_CACHE_FILENAME and AUTOPLAY from the
        // request.
        assertEquals(to.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals("audio_cache.dat", done.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(to.toPath()));
    }

    @Test
    public void refusesHtml() throws Exception {
        File to = new File(dir, "page");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(request("/page", to));
        // actions() is called twice; the second call idles an already drained looper, so both
        // calls see the same list.
        assertEquals("ERROR", actions().get(actions().size() - 1));
        assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // A refused response must leave no file at the target path.
        assertFalse(to.exists());
    }
}
