/*
 * Drives the podcast flow through Robolectric, from the launcher entry to playback and back. Both
 * services are registered with ServiceHost first, so the activities' bindService calls receive
 * their binders. The test polls until the list holds three episodes, taps the second, and builds
 * the episode activity from the intent that tap started. It then plays that episode, checks that a
 * fresh episode screen still shows it after the manager's current playlist is cleared, and checks
 * that Up starts the podcast activity. tearDown resets the static state that these steps leave
 * behind.
 */
package com.galrivio.salmanutaybiquran;

import static com.galrivio.salmanutaybiquran.AudioServiceTest.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/** The podcast screen from its launcher entry to an episode playing, and back up. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {

    @After
    public void tearDown() {
        // Cleared after every test so that a later test does not inherit the property.
        System.clearProperty("robolectric.bindRealServices");
        DataSource.reset();
        // The manager's current playlist is static, so it is set back to null here; otherwise the
        // next test would start with this test's playlist.
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listsTheEpisodesAndATapOpensOneThatPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioServiceTest.registerMedia(new ArrayList<>());
        // Both services are created before any activity starts, so bindService with these start
        // actions gets the binders of the same instances that the assertions read later.
        ServiceHost.get(AudioCacheService.class, "com.galrivio.salmanutaybiquran.AudioCache.action.START");
        AudioService service = ServiceHost.get(AudioService.class, "com.galrivio.salmanutaybiquran.audio.action.START");

        // With no saved playlist, the shipped episodes are expanded and saved.
        Podcast21041 podcast = Robolectric.buildActivity(Podcast21041.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Podcast21041.class)).setup().get();
        RecyclerView list = podcast.findViewById(R.id.recycler);
        // Polls for up to 500 rounds of 10 ms, about five seconds. Each round hands queued
        // startService intents to their services, gives background work time to run, and idles the
        // main looper. The loop stops as soon as an adapter exists and has at least three items.
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 3); i++) {
            ServiceHost.deliverStarted();
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Exactly three are expected; if the loop timed out with no adapter, this line fails with
        // a NullPointerException instead.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Episode 2: Al-Ikhlas", text(list.findViewHolderForAdapterPosition(1).itemView, android.R.id.text1));
        assertTrue(app.getFileStreamPath(Podcast21041.PLAYLIST_FILENAME).exists());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap on position 1 must have started an activity whose TRACK_INDEX extra is 1; -1
        // would mean the extra is absent.
        Intent opened = shadowOf(podcast).getNextStartedActivity();
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        Podcast21041_Episode episode = Robolectric.buildActivity(Podcast21041_Episode.class, opened).setup().get();
        assertEquals("Episode 2: Al-Ikhlas", text(episode.getWindow().getDecorView(), R.id.title_text));
        episode.findViewById(R.id.play).performClick();
        deliver(episode);
        assertTrue(service.isPlaying());
        // Position 1 is the second episode, so its item's uri is expected to be 112.ogg.
        assertEquals("112.ogg", service.getCurrentItem().uri);

        // The playing list still belongs to the podcast: a new episode screen adopts it even
        // when the manager has let it go.
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(null);
        // Built with no intent, so there is no TRACK_INDEX extra; the screen still has to find
        // episode 2.
        Podcast21041_Episode again = Robolectric.buildActivity(Podcast21041_Episode.class).setup().get();
        assertEquals("Episode 2: Al-Ikhlas", text(again.getWindow().getDecorView(), R.id.title_text));

        // Up goes back to the podcast.
        assertTrue(shadowOf(again).clickMenuItem(android.R.id.home));
        assertEquals(Podcast21041.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Throws a ClassCastException if the view is not a TextView, and a NullPointerException if the
     * id is not under root.
     */
    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
