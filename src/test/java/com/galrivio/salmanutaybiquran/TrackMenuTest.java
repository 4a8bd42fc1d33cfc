/*
 * Exercises the long-press menu on Audio276079's track list: the track info dialog and setting a
 * track as ringtone, notification or alarm sound. setUp parks AsyncTask work in a queue and
 * registers MediaStoreStandIn under the MediaStore authority. It also prepares both services
 * through ServiceHost and shows the activity. The helpers build on each other: longPress opens the
 * menu, chooseFromMenu clicks an entry by its text, and openTrackInfo adds runLoader.
 * assertSoundSet runs SetRingtoneService through runRingtoneService and then checks both the
 * copied file and the provider row. The last test checks ColumnGridLayoutManager on its own,
 * outside the activity.
 */
package com.galrivio.salmanutaybiquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The list screen's track context menu: track info and setting a track as a system sound. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {

    /**
     * Id under which the screen's progress dialog is looked up. If it differs from the id the
     * screen uses, the assertNull checks on it pass whatever the screen does.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private Audio276079 activity;
    /**
     * FIFO queue of AsyncTask bodies; nothing in it runs until runLoader drains it.
     */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Kept so that assertSoundSet can read the rows SetRingtoneService inserted.
     */
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        // Loaders wait in this queue until runLoader runs them.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Mounted by default; liveStreamAndMissingStorageAreRefused switches it to removed partway
        // through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Content resolver calls to the MediaStore authority now reach this provider, which
        // records every inserted row.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The screen binds the player and the cache; Robolectric hands it their real binders.
        ServiceHost.get(AudioCacheService.class, "com.galrivio.salmanutaybiquran.AudioCache.action.START");
        ServiceHost.get(AudioService.class, "com.galrivio.salmanutaybiquran.audio.action.START");
        // visible() attaches the window, so the list lays out its view holders and isShown() gives
        // real answers.
        activity = Robolectric.buildActivity(Audio276079.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // Intents started during setup are dropped, so getNextStartedService and
        // peekNextStartedService later see only what each test caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Puts back the AsyncTask executor that setUp overrode.
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
    }

    @Test
    public void longPressOnTrackShowsItsContextMenu() {
        ListView menu = longPress(0);

        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        assertEquals("Set as ringtone", menu.getAdapter().getItem(1).toString());
        // The menu has exactly five entries; only the first two are checked by their text here.
        assertEquals(5, menu.getAdapter().getCount());
    }

    @Test
    public void trackInfoShowsTitleAndDescriptionAndHidesEmptySections() {
        // Every file-descriptor data source maps to the key "asset", so the metadata added below
        // is found whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Surah 1, The Opening");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Salman Al-Utaybi");

        View info = openTrackInfo(0);

        assertEquals("Al-Fatiha", text(info, R.id.title_text));
        assertEquals("Surah 1, The Opening", text(info, R.id.description_text));
        // isShown() depends on the activity being made visible in setUp.
        assertTrue(info.findViewById(R.id.description_heading).isShown());
        // The screen shows only title and description; the other sections are hidden.
        for (int id : new int[]{R.id.artist_heading, R.id.artist_text, R.id.album_heading,
                R.id.year_heading, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void trackInfoOfLiveStreamShowsItsIcyHeaders() throws Exception {
        // Atomic because the handler runs on the server's thread, not the test thread.
        AtomicReference<String> icyRequest = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URLs; a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> {
            icyRequest.set(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().add("icy-name", "Quran Radio");
            exchange.getResponseHeaders().add("icy-description", "Recitation day and night");
            // A length of 0 announces a body of unknown length, and the close right after ends it
            // empty, so the headers alone carry the data.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            // A length of -1 means no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            track(0).type = AudioItem.Type.LIVE_STREAM;
            track(0).uri = base + "/live";

            View info = openTrackInfo(0);

            // The screen must ask for ICY metadata by sending Icy-MetaData: 1.
            assertEquals("1", icyRequest.get());
            assertEquals("Quran Radio", text(info, R.id.title_text));
            assertEquals("Recitation day and night", text(info, R.id.description_text));

            // A stream that answers with an error closes the progress dialog and shows nothing.
            track(1).type = AudioItem.Type.LIVE_STREAM;
            track(1).uri = base + "/gone";
            chooseFromMenu(1, "Track info");
            runLoader();
            assertNull(shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));
            // No info dialog follows on the error, so the latest dialog is still the progress
            // dialog, even though the line above shows it is no longer registered under its id.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneAsksForPermissionsThenMakesTheTrackTheDefault() throws Exception {
        // Starting with WRITE_SETTINGS denied makes the flow begin at the system settings screen.
        allowWriteSettings(false);
        chooseFromMenu(0, "Set as ringtone");

        // First the user is sent to the system screen that grants WRITE_SETTINGS.
        clickPositive();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Permission is granted before the result comes back, so the check the activity makes on
        // return finds it allowed.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        // Then the storage permission is asked for.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // No service may start while the storage permission is still pending.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The result is passed to the activity directly, with the request code it asked with.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED});

        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "001.ogg");

        // With both permissions held, the other two kinds of sound are set straight away.
        chooseFromMenu(1, "Set as notification sound");
        // Tracks 1 and 2 are files 112.ogg and 114.ogg; each is set at once, with no further
        // dialog.
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "112.ogg");
        chooseFromMenu(2, "Set as alarm sound");
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "114.ogg");
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() {
        allowWriteSettings(true);
        // Both permissions are granted, so the two refusals below can come only from the track
        // type and from the storage state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        track(0).type = AudioItem.Type.LIVE_STREAM;

        chooseFromMenu(0, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseFromMenu(1, "Set as notification sound");
        assertEquals("Cannot set the notification sound: external storage is not available.",
                ShadowToast.getTextOfLatestToast());

        // Neither refused choice may have started SetRingtoneService.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void ringtoneServiceReportsErrorForTrackNotOnTheDevice() {
        // A remote file is never copied to the device, so the service must broadcast ERROR and
        // leave the default unset.
        Intent intent = new Intent(activity, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM,
                        new AudioItem(AudioItem.Type.REMOTE_FILE, "http://127.0.0.1:9/a.mp3", "A", null))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ERROR, runRingtoneService(intent));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-land-mdpi")
    public void columnGridFollowsItsOwnExample() {
        // Screen 1200 wide held upright, default 3 columns, a list 1600 wide: 4 columns.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().visible().get();
        RecyclerView list = new RecyclerView(plain);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(plain, 3);
        list.setLayoutManager(grid);
        plain.setContentView(list);
        // Runs the layout pass that gives the list its width and the grid its span count.
        ShadowLooper.idleMainLooper();

        assertEquals(1600, list.getWidth());
        assertEquals(4, grid.getSpanCount());

        // Detached and attached again, it starts once more from its own 3 columns.
        plain.setContentView(new android.widget.FrameLayout(plain));
        plain.setContentView(list);
        ShadowLooper.idleMainLooper();
        // Still 4, not a count scaled up a second time from the earlier 4.
        assertEquals(4, grid.getSpanCount());
    }

    // ---------------------------------------------------------------------------------------

    /** What the user decides on the system's "modify system settings" screen. */
    private static void allowWriteSettings(boolean allowed) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED stands for the user refusing; this op is what the system uses to decide
        // whether the app may write settings.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    private AudioItem track(int index) {
        // Reads the activity's private field by name via reflection; renaming that field breaks
        // every test that edits a track.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        return playlist.getItem(index);
    }

    private ListView longPress(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Fails with a NullPointerException if no view holder is laid out at that position.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        // The context menu must be a framework AlertDialog, unlike the support dialog that
        // clickPositive expects.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void chooseFromMenu(int position, String entry) {
        ListView menu = longPress(position);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text; an AssertionError follows if none
            // matches.
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                // Idling runs what the click posted, such as showing the progress dialog.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No menu entry " + entry);
    }

    private View openTrackInfo(int position) {
        chooseFromMenu(position, "Track info");
        // Because loaders are held in the queue, the progress dialog must already be showing here.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());

        runLoader();

        // Once the loader has delivered, the dialog must no longer be registered under its id.
        assertNull("progress dialog not removed", shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Returns the scroll view holding the title, description and section views.
        return info.findViewById(R.id.scrollview);
    }

    /** Runs the loader in the background and delivers its result on the main thread. */
    private void runLoader() {
        // Takes tasks in order from the front; tasks queued while draining also run, because
        // emptiness is checked again on each pass.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        // Delivers on the main thread the results the background work posted.
        ShadowLooper.idleMainLooper();
    }

    private void clickPositive() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the SetRingtoneService the screen started and checks its outcome. */
    private void assertSoundSet(int type, String folder, String fileName) {
        // Takes the next intent passed to startService; setUp cleared earlier ones, so this one
        // comes from the menu choice.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("SetRingtoneService not started", started);
        assertEquals(SetRingtoneService.RINGTONE_SET, runRingtoneService(started));

        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), fileName);
        // A length above 0 proves the copy exists and is not empty.
        assertTrue(copy + " missing", copy.length() > 0);
        // The default is the MediaStore entry just added for the copy, flagged for its use only.
        ContentValues entry = mediaStore.rowOf(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        assertEquals(copy.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        // IS_RINGTONE must be true only for the ringtone type; IS_ALARM, on the next line, only
        // for the alarm type.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_ALARM, entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    /** Runs SetRingtoneService on the intent; returns the action it broadcast. */
    private String runRingtoneService(Intent intent) {
        // Stays null if neither action is broadcast.
        AtomicReference<String> outcome = new AtomicReference<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                outcome.set(broadcast.getAction());
            }
        }, filter);
        // The service's work runs synchronously on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only once
        // the looper is idled.
        ShadowLooper.idleMainLooper();
        return outcome.get();
    }

    /** Stands in for the system's MediaStore (Robolectric's own models the scoped-storage one). */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Row index is always the inserted id minus one.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        ContentValues rowOf(Uri uri) {
            // Ids start at 1: the first insert returns .../1, which rowOf maps to rows.get(0).
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the third row gets id 3.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int count = 0;
            for (ContentValues row : rows) {
                // Matches the first selection argument against DATA and ignores the selection
                // string. Matching rows are marked "(deleted)" rather than removed, so later ids
                // still map to the right row.
                if (row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) {
                    row.put(MediaStore.MediaColumns.DATA, "(deleted)");
                    count++;
                }
            }
            return count;
        }

        @Override
        public boolean onCreate() {
            // Reports a successful start so the provider is used.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns no cursor, so nothing can be read back through the resolver; tests read rows
            // through rowOf instead.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }
    }

    /**
     * Throws a ClassCastException for a non-TextView, and a NullPointerException if the id is
     * absent under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
