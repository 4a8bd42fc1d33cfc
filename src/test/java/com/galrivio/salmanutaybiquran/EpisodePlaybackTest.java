/*
 * Streams the second of two episodes through a real AudioService bound to the episode screen, and
 * follows the status text through buffering, streaming, pause, rewind, stop and a playlist switch.
 * ShadowMediaPlayer reports 60 s of media that takes 1 s to prepare. Time is advanced with idle,
 * and pending service work is run with deliver, both from AudioServiceTest. The service is read
 * from the activity's audioService field, so the assertions check the same instance the screen
 * talks to.
 */
package com.galrivio.salmanutaybiquran;

import static com.galrivio.salmanutaybiquran.AudioServiceTest.deliver;
import static com.galrivio.salmanutaybiquran.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The episode screen streaming an episode through a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class EpisodePlaybackTest {

    private Podcast21041_Episode activity;

    @After
    public void tearDown() {
        // A system property lasts for the whole JVM, so clearing it keeps later test classes from
        // inheriting it.
        System.clearProperty("robolectric.bindRealServices");
        DataSource.reset();
    }

    @Test
    public void playStreamsAndTheStatusFollowsTheService() {
        List<DataSource> sources = new ArrayList<>();
        // Collects every data source the player is handed, in order.
        AudioServiceTest.registerMedia(sources);
        // Preparing takes a second, so Buffering shows.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // 60000 ms of media with a 1000 ms preparation delay.
            return new ShadowMediaPlayer.MediaInfo(60000, 1000);
        });
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.name = "Weekly Recitation";
        for (int i = 1; i <= 2; i++) {
            builder.items.add(new AudioItem(AudioItem.Type.REMOTE_FILE,
                    "http://127.0.0.1:9/stream/episode-" + i + ".mp3", "Episode " + i, ""));
        }
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(builder.build());
        ActivityController<Podcast21041_Episode> controller = Robolectric.buildActivity(Podcast21041_Episode.class,
                new Intent(RuntimeEnvironment.getApplication(), Podcast21041_Episode.class)
                        .putExtra("TRACK_INDEX", 1)).setup();
        activity = controller.get();
        idle(0);

        click(R.id.play);
        AudioService service = ReflectionHelpers.getField(activity, "audioService");
        assertEquals("Buffering…", text(R.id.status_text));
        assertTrue(service.isStreaming());
        // The first data source is episode 2's URL, so Play streamed the episode on screen.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9/stream/episode-2.mp3"), sources.get(0));
        // Advancing 1000 ms covers the preparation delay, after which the service reports that it
        // is playing.
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals("Streaming", text(R.id.status_text));

        // The elapsed time blinks while playing, and shows once paused.
        idle(5000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        // Once paused, the elapsed time stays visible instead of blinking.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Rewind goes back to the start; stop ends playback.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.rewind));
        // Lets the rewind reach the service before its position is read.
        deliver(activity);
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Streaming", text(R.id.status_text));

        // Another episode is shown; "go to current track" comes back to the playing one.
        controller.newIntent(new Intent(activity, Podcast21041_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("Episode 1", text(R.id.title_text));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(R.id.title_text));

        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver(activity);
        assertTrue(service.isStopped());
        // The cache holds the episode as stopped, a status that shows as no text.
        AudioCacheService cache = ReflectionHelpers.getField(activity, "audioCacheService");
        assertEquals(CacheItem.Status.STOPPED, cache.getItemState("http://127.0.0.1:9/stream/episode-2.mp3"));
        assertEquals("", text(R.id.status_text));

        // The player moving on in another screen's list leaves this episode on screen.
        service.setPlaylist(AudioServiceTest.playlist("other", 3));
        // The next action is sent to the service directly, with start id 1, after it has been
        // given a three-item list named "other".
        service.onStartCommand(new Intent(AudioService.getNextAction(), null, activity, AudioService.class), 0, 1);
        idle(0);
        // The service moves within the new list, while the screen stays on the episode it was
        // showing.
        assertEquals(0, service.playingTrackIndex);
        assertEquals("Episode 2", text(R.id.title_text));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs pending service work after every click, so the assertions see the service's reply.
        deliver(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
