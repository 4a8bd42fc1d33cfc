/*
 * Tests the episode screen against a three-episode playlist that the playlist manager service has
 * written to a file and read back, so the screen sees what loading produces. setUp builds one
 * episode with a fixed old date, one dated noon three days ago, and one with a date that cannot be
 * parsed. It saves and reloads the list, then starts the cache and audio services through
 * ServiceHost. Each test opens the screen with start, which also drains the start requests already
 * queued. The tests then check views, the intents the screen sends (through nextStartedService),
 * the preferences screen, or the saved cache file. The manager's current playlist is static, so
 * tearDown clears it.
 */
package com.galrivio.salmanutaybiquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** The episode screen on a podcast playlist that the podcast playlist manager saved and loaded. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * Action and extra keys that the tests match against the intents the screen sends.
     */
    private static final String PLAY = "com.galrivio.salmanutaybiquran.audio.action.PLAY";
    private static final String FROM_URI = "com.galrivio.salmanutaybiquran.extra.FROM_URI";
    private static final String URI_2 = "http://127.0.0.1:9/feed/recitation-2.mp3";

    private Application app;
    private Audioplayer_1589060825_de82c05185_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // An English day and month with a numeric zone, written in UTC, which is the form a feed's
        // pubDate takes.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Noon, three calendar days ago here, written as a feed writes it.
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, -3);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        // The instant is local noon written out in UTC; the screen must show it as "3 days ago".
        String threeDaysAgo = rfc822.format(noon.getTime());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.name = "Weekly Recitation";
        builder.items.add(episode(1, "Tue, 10 Jun 2003 04:00:00 GMT", 600));
        builder.items.add(episode(2, threeDaysAgo, 754));
        // Not an RFC 822 date, so the screen has to show it as written.
        builder.items.add(episode(3, "Spring 2020", 90));
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager saves the playlist, forgets it, and loads it back from its file.
        manager = Robolectric.buildService(Audioplayer_1589060825_de82c05185_PlaylistManager.class).create().get();
        // onHandleIntent is called directly, so the save finishes on the test thread before the
        // next line runs.
        manager.onHandleIntent(new Intent(Audioplayer_1589060825_de82c05185_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME", Podcast21041.PLAYLIST_FILENAME));
        // The static playlist is cleared before the load, so what is read next can only come from
        // the file.
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audioplayer_1589060825_de82c05185_PlaylistManager.createLoadIntent(app, Podcast21041.PLAYLIST_FILENAME));
        // All three items survive the save and load.
        assertEquals(3, Audioplayer_1589060825_de82c05185_PlaylistManager.getCurrentPlaylist().size());

        // Binding hands the screen the running services' binders.
        ServiceHost.get(AudioCacheService.class, "com.galrivio.salmanutaybiquran.AudioCache.action.START");
        ServiceHost.get(AudioService.class, "com.galrivio.salmanutaybiquran.audio.action.START");
    }

    @After
    public void tearDown() {
        // The manager's playlist is static and outlives this test class.
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * The number picks the URL, title and description. pubDate and duration are set on the item
     * afterwards.
     */
    private static AudioItem episode(int number, String pubDate, int seconds) {
        AudioItem item = new AudioItem(AudioItem.Type.REMOTE_FILE, "http://127.0.0.1:9/feed/recitation-" + number + ".mp3",
                "Episode " + number, "Surah readings, part " + number);
        item.pubDate = pubDate;
        item.durationSeconds = seconds;
        return item;
    }

    private ActivityController<Podcast21041_Episode> start(int trackIndex) {
        ActivityController<Podcast21041_Episode> controller = Robolectric.buildActivity(Podcast21041_Episode.class,
                new Intent(app, Podcast21041_Episode.class).putExtra("TRACK_INDEX", trackIndex)).setup();
        ShadowLooper.idleMainLooper();
        // Only what the screen asks for from here on is looked at.
        nextStartedService(Void.class);
        return controller;
    }

    private static String text(Podcast21041_Episode activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEpisodeOfTrackIndex() {
        Podcast21041_Episode activity = start(1).get();

        assertEquals("Episode 2", text(activity, R.id.title_text));
        assertEquals("2 of 3", text(activity, R.id.track_text));
        // The noon timestamp from setUp, three calendar days back.
        assertEquals("3 days ago", text(activity, R.id.date_text));
        assertEquals("Surah readings, part 2", text(activity, R.id.description_text));
        // 754 seconds is 12 × 60 + 34, shown as 12:34.
        assertEquals("12:34", text(activity, R.id.time_total));
    }

    @Test
    public void unparsableDateIsShownAsWritten() {
        ActivityController<Podcast21041_Episode> controller = start(1);

        // A new TRACK_INDEX reaches the running screen.
        controller.newIntent(new Intent(app, Podcast21041_Episode.class).putExtra("TRACK_INDEX", 2));

        assertEquals("3 of 3", text(controller.get(), R.id.track_text));
        // The unparsable pubDate is shown exactly as written.
        assertEquals("Spring 2020", text(controller.get(), R.id.date_text));
    }

    @Test
    public void playModeChosenInPreferencesIsWhatPlayUsesNext() {
        ActivityController<Podcast21041_Episode> controller = start(1);
        Podcast21041_Episode activity = controller.get();

        // Streaming until a mode is chosen: Play asks the player to play the episode.
        activity.findViewById(R.id.play).performClick();
        Intent play = nextStartedService(AudioService.class);
        assertEquals(PLAY, play.getAction());
        // The request carries the screen's track index, 1.
        assertEquals(1, play.getIntExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", -1));

        // The options menu opens the preferences screen.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.preferences));
        assertTrue(menu.performIdentifierAction(R.id.preferences, 0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
        // The episode screen is paused and stopped as it would be on leaving it for the
        // preferences screen.
        controller.pause().stop();

        // There "Download first" is picked from the play-mode list.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
        @SuppressWarnings("deprecation")
        ListPreference list = (ListPreference) screen.findPreference(PodcastPreferences.KEY_PLAY_MODE);
        assertEquals("Stream", list.getSummary().toString());
        // Row 0 of the preferences list opens the play-mode dialog, in which row 1 is "Download
        // first".
        screen.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        // The list closes its dialog through a post to the dialog's window, which Robolectric
        // never attaches: close it as that post would.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("Download first", list.getSummary().toString());
        // The choice is stored and read back as PlayMode.DOWNLOAD.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));

        // Back on the episode, Play now downloads the episode first instead of playing it.
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        nextStartedService(Void.class);
        activity.findViewById(R.id.play).performClick();
        Intent download = nextStartedService(FileDownloader.class);
        assertEquals(URI_2, download.getStringExtra(FROM_URI));
        // Download mode sends no play request to the player.
        assertNull(nextStartedService(AudioService.class));
    }

    @Test
    public void downloadAndPlayHandsTheCacheAPlayRequestThatCanReloadThePodcast() {
        Podcast21041_Episode activity = start(1).get();

        // The context item with id 11 must be handled, and it must start a download.
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(11)));

        Intent download = nextStartedService(FileDownloader.class);
        assertEquals(URI_2, download.getStringExtra(FROM_URI));
        // The download carries a PendingIntent, and getSavedIntent exposes the play request that
        // it wraps.
        PendingIntent autoplay = download.getParcelableExtra("com.galrivio.salmanutaybiquran.extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(PLAY, play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", -1));
        assertEquals(2, play.getIntExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", -1));
        assertEquals("Episode 2", play.getStringExtra("com.galrivio.salmanutaybiquran.extra.TITLE"));
        assertEquals("Weekly Recitation", play.getStringExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_ID"));
        assertEquals(Audioplayer_1589060825_de82c05185_PlaylistManager.getActionPrefix(),
                play.getStringExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_MANAGER_PREFIX"));

        // A player that lost the podcast gets it back from the load request it carries.
        PendingIntent load = play.getParcelableExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_LOAD_INTENT");
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(null);
        // Clearing the playlist and then running the carried load request must bring back the
        // list, with episode 2 at index 1.
        manager.onHandleIntent(shadowOf(load).getSavedIntent());
        assertEquals(URI_2, Audioplayer_1589060825_de82c05185_PlaylistManager.getCurrentPlaylist().getItem(1).uri);
    }

    @Test
    public void aPositionSetOnTheScreenIsSavedWhenItStops() throws Exception {
        ActivityController<Podcast21041_Episode> controller = start(1);
        SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
        // fromUser true makes this act as a seek by the user to 44444.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 44444, true);
        controller.pause().stop();

        // The cache service hands its file to AudioCacheSaver, which a restarted service loads.
        for (int i = 0; i < 500 && !app.getFileStreamPath("audio_cache.dat").exists(); i++) {
            ServiceHost.deliverStarted();
            Thread.sleep(10);
        }
        // The file is read back directly, and episode 2's stored value is the position that was
        // set.
        assertEquals(44444, AudioCacheLoader.readCache(app, "audio_cache.dat").getItemValue(URI_2));
    }

    @Test
    public void screensStoppedBeforeTheirServicesConnectLetGoOfThem() {
        // The count taken before the screens run; it must be the same after each screen has been
        // created, started and stopped.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        Robolectric.buildActivity(Podcast21041_Episode.class,
                new Intent(app, Podcast21041_Episode.class).putExtra("TRACK_INDEX", 1)).create().start().stop();
        Robolectric.buildActivity(Audio276079.class).create().start().stop();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        // getNextStartedService removes each intent from the queue, so intents that don't match
        // are dropped. The order of calls therefore matters, and null means the queue ran dry.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }
}
