/*
 * Exercises AudioCacheService against a local HTTP server from FileDownloaderTest. Each test
 * starts the service on the audio_cache.dat file and drives it through its public calls. It then
 * plays the system's part by hand, feeding every service start to the right place and idling the
 * main looper. Results are read from the service's state, from the files it writes and from the
 * local broadcasts gathered in received. The started list records which services ran, so a test
 * can check that a download, load or save did or did not happen.
 */
package com.galrivio.salmanutaybiquran;

import static com.galrivio.salmanutaybiquran.FileDownloaderTest.AUDIO;
import static com.galrivio.salmanutaybiquran.FileDownloaderTest.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * CURRENT is the cache file the service is switched to. OLD is a second file, the one taken in
     * by mergeAndDelete.
     */
    static final String CURRENT = "audio_cache.dat";
    static final String OLD = "Podcast21041_cache.dat";

    private HttpServer server;
    private Context context;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> received = new ArrayList<>();
    private final List<String> started = new ArrayList<>();
    private String base;
    private BroadcastReceiver collector;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both names are registered with null before every test, the same step that
        // savedOnStopAndLoadedOnNextStart takes before it restarts the service.
        AudioCacheService.registerCache(CURRENT, null);
        AudioCacheService.registerCache(OLD, null);
        server = FileDownloaderTest.startServer(new CountDownLatch(1), new CountDownLatch(0));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        collector = FileDownloaderTest.collect(context, received, "AudioCache", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED");
        startService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test's application: leave no receiver behind.
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(collector);
        server.stop(0);
    }

    private void startService() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // switchFile is followed by a pump, so any service it starts has run before the test body
        // begins.
        service.switchFile(CURRENT);
        pump();
    }

    /** Runs the services that were started, as the system would, until none is left. */
    private void pump() throws Exception {
        // At most 100 rounds, so services that keep starting others cannot hang the test. The loop
        // ends early once no start is queued.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                return;
            }
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            started.add(type.getSimpleName());
            if (type == AudioCacheService.class) {
                // Starts of AudioCacheService go to the instance under test, not a new one, so its
                // in-memory cache sees them.
                service.onStartCommand(next, 0, 1);
            } else {
                // An IntentService's work, done here on the test's thread.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                // onHandleIntent is protected, hence the reflection. Invoking it through
                // IntentService's declaration still runs each subclass's override, on a fresh
                // instance for every start.
                work.invoke(Robolectric.buildService(type, next).create().get(), next);
            }
        }
    }

    /** Waits for work on AsyncTask threads (file deletion). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The condition is polled for up to ten seconds, and the closing assert fails the test if
        // it never held. Idling each round delivers what an AsyncTask posts back to the main
        // thread.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private Intent broadcast(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first delivers pending local broadcasts. Only the first match is returned, so a
        // test that needs a later broadcast of an action it has already seen clears received
        // first.
        return received.stream().filter(i -> i.getAction().endsWith("." + action)).findFirst().orElse(null);
    }

    @Test
    public void downloadThenDelete() throws Exception {
        String url = base + "/a.mp3";
        // download returns true and marks the item QUEUED at once. The file is fetched only when
        // pump runs the downloader that was started.
        assertTrue(service.download(url, false));
        assertEquals(CacheItem.Status.QUEUED, service.getItemState(url));
        pump();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItemState(url));
        assertTrue(service.hasFile(url));
        File file = new File(service.getFilePath(url));
        assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(url, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The last finished download saves the cache.
        assertTrue(started.contains("AudioCacheSaver"));
        assertTrue(AudioCacheLoader.readCache(context, CURRENT).hasFile(url));

        assertTrue(service.deleteItem(url));
        // Deletion finishes on a background thread, so the checks wait for DELETED. Afterwards the
        // item is back at READY rather than gone.
        await(() -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.hasFile(url));
        assertEquals(CacheItem.Status.READY, service.getItemState(url));
    }

    @Test
    public void cachedItemIsNotFetchedAgainAndNothingStartsOffline() throws Exception {
        String url = base + "/a.mp3";
        service.download(url, false);
        pump();
        started.clear();

        // A second request for a cached URL still returns true, but it answers with
        // ALREADY_IN_CACHE and starts no FileDownloader.
        assertTrue(service.download(url, false));
        pump();
        assertEquals(url, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(started.contains("FileDownloader"));
        assertEquals(CacheItem.Status.READY, service.getItemState(url));
        // Nothing is downloading: no download notification stays behind.
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download refuses: it returns false, the item stays NONE, and no
        // downloader or foreground notification is left running.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String other = base + "/b.mp3";
        assertFalse(service.download(other, false));
        pump();
        assertFalse(started.contains("FileDownloader"));
        assertEquals(CacheItem.Status.NONE, service.getItemState(other));
        assertFalse(NetworkState.isDownloadAllowed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDeleteIsAnErrorOfTheItem() throws Exception {
        // A directory that is not empty cannot be deleted as a file.
        String url = base + "/c.mp3";
        File blocker = new File(service.getCacheDirectory(), "blocker");
        new File(blocker, "inside").mkdirs();
        AudioCacheMap cache = AudioCacheService.getCache(CURRENT);
        // The entry is pointed at a directory that is not empty and flagged as held, as if that
        // directory were the downloaded file, so deleting it fails.
        cache.setPath(url, blocker.getPath());
        cache.setFlag(url, true);
        // Cleared so that broadcast returns this delete's ERROR and not an earlier one.
        received.clear();
        assertTrue(service.deleteItem(url));
        await(() -> broadcast("ERROR") != null);
        Intent error = broadcast("ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
        // The failed delete leaves the item counted as held.
        assertTrue(service.hasFile(url));
    }

    @Test
    public void savedOnStopAndLoadedOnNextStart() throws Exception {
        String url = base + "/a.mp3";
        // The change of value and state is what the first saveCacheIfChanged acts on by starting
        // AudioCacheSaver.
        service.setItemValueAndState(url, 4321, CacheItem.Status.PAUSED);
        AudioCacheService.saveCacheIfChanged(context, null);
        pump();
        assertTrue(started.contains("AudioCacheSaver"));

        // Nothing changed since: no second save.
        started.clear();
        AudioCacheService.saveCacheIfChanged(context, null);
        pump();
        assertFalse(started.contains("AudioCacheSaver"));

        // The new instance must read the file. The LOADED broadcast and the restored 4321 and
        // PAUSED show that the values came from what AudioCacheSaver wrote.
        controller.destroy();
        AudioCacheService.registerCache(CURRENT, null);
        startService();
        assertEquals(CURRENT, broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(4321, service.getItemValue(url));
        assertEquals(CacheItem.Status.PAUSED, service.getItemState(url));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldCacheFile() throws Exception {
        String oldUrl = base + "/old.mp3";
        String newUrl = base + "/new.mp3";
        // The old file holds oldUrl at 500 STOPPED and newUrl at 1, while the service holds newUrl
        // at 700. After the merge oldUrl has 500 and newUrl keeps 700, so an entry already in the
        // current cache is not overwritten by the old file.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
        old.setItemValueAndState(oldUrl, 500, CacheItem.Status.STOPPED);
        old.setItemValue(newUrl, 1);
        AudioCacheSaver.writeCache(context, OLD, old);
        service.setItemValue(newUrl, 700);

        service.mergeAndDelete(OLD);
        pump();
        assertEquals(500, service.getItemValue(oldUrl));
        assertEquals(CacheItem.Status.STOPPED, service.getItemState(oldUrl));
        assertEquals(700, service.getItemValue(newUrl));
        // Once merged, OLD is no longer registered and its file is removed in the background,
        // hence the wait.
        assertNull(AudioCacheService.getCache(OLD));
        await(() -> !context.getFileStreamPath(OLD).exists());

        // The old file is not tried again, and the merged cache is saved under the current name.
        started.clear();
        service.mergeAndDelete(OLD);
        AudioCacheService.saveCacheIfChanged(context, service);
        pump();
        assertFalse(started.contains("AudioCacheLoader"));
        AudioCacheMap saved = AudioCacheLoader.readCache(context, CURRENT);
        assertEquals(500, saved.getItemValue(oldUrl));
        assertEquals(700, saved.getItemValue(newUrl));
    }
}
