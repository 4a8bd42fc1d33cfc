/*
 * Exercises the track list activity together with the AudioService, driving it through its views
 * and options menu and reading the service and playlist back by reflection. setUp calls
 * AudioServiceTest.registerMedia and then start, which builds the activity through setup and calls
 * idle(0). tapRow and click act on a view and then call deliver(activity) before any assertion.
 * tearDown clears the robolectric.bindRealServices system property and resets DataSource. The
 * tests cover the playback bar, pressing play with no track chosen, and repeat and shuffle modes
 * that must survive a restart.
 */
package com.galrivio.salmanutaybiquran;

import static com.galrivio.salmanutaybiquran.AudioServiceTest.LENGTH;
import static com.galrivio.salmanutaybiquran.AudioServiceTest.assertNear;
import static com.galrivio.salmanutaybiquran.AudioServiceTest.deliver;
import static com.galrivio.salmanutaybiquran.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The track list screen's playback bar and its modes, joined to a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenPlaybackTest {

    /**
     * Replaced by start; holding the controller lets the restart test drive pause, stop and
     * destroy on the first instance.
     */
    private ActivityController<Audio276079> controller;
    private Audio276079 activity;

    @Before
    public void setUp() {
        // Called before start, so the activity is created only after this registration.
        AudioServiceTest.registerMedia(new ArrayList<>());
        start();
    }

    @After
    public void tearDown() {
        // The system property and DataSource live outside the activity, so they are cleared to
        // keep one test's settings from reaching the next.
        System.clearProperty("robolectric.bindRealServices");
        DataSource.reset();
    }

    @Test
    public void tappedTrackPlaysAndTheBarSteersTheService() {
        // Row 1 is the second track; the index, title and total time below are checked against
        // that row.
        tapRow(1);
        AudioService service = service();
        assertTrue(service.isPlaying());
        assertEquals(1, service.playingTrackIndex);
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        // The total time is shown as minutes:seconds, e.g. 0:10.
        assertEquals("0:10", text(R.id.time_total));
        // Play and pause share one spot in the bar, and exactly one of them is visible (see
        // assertPlaying).
        assertPlaying(true);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertPlaying(false);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertPlaying(true);

        // next and prev move one row each way, from 1 to 2 and back to 1.
        click(R.id.next);
        assertEquals(2, service.playingTrackIndex);
        assertEquals("An-Nas", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, service.playingTrackIndex);

        // Dragging the seek bar moves playback and the elapsed time.
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek bar's maximum equals the track length, so progress is a position in the same
        // unit; 5000 shows as 0:05, i.e. milliseconds.
        assertEquals(LENGTH, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle(0);
        assertNear(5000, service.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        // Share names the playing track.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        // The share menu item must start an ACTION_SEND activity whose text names the playing
        // track.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Al-Ikhlas", share.getStringExtra(Intent.EXTRA_TEXT));

        // Stop resets the elapsed time to 0:00 and shows play again.
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertPlaying(false);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playWithNoTrackChosenStartsTheFirstTrack() {
        // With no row tapped, play starts index 0.
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(0, service().playingTrackIndex);
        assertEquals("Al-Fatiha", text(R.id.track_title));
    }

    @Test
    public void modesCycleAreSavedSurviveARestartAndTheServiceFollowsThem() {
        // Each tap on the repeat indicator steps the mode: ONE_TRACK after the first tap,
        // ALL_TRACKS after the second.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // The options menu sets the same modes.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // The mode is stored by enum name under REPEAT_MODE in this named preferences file, which
        // lets it outlive the activity.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(
                "com.galrivio.salmanutaybiquran.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));

        // The first activity is torn down fully before start builds a new one, so the modes must
        // come back from storage rather than from the old object.
        controller.pause().stop().destroy();
        start();
        // Reads the new activity's private playlist field to check what was restored.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

        // Shuffled, every track plays once; repeating all, playback then goes on.
        tapRow(0);
        AudioService service = service();
        List<Integer> played = new ArrayList<>();
        // One pass per track: record the current index, then call idle(LENGTH) before the next
        // record.
        for (int i = 0; i < 3; i++) {
            played.add(service.playingTrackIndex);
            idle(LENGTH);
        }
        assertTrue(service.isPlaying());
        // Shuffle keeps the tapped row first; after sorting, each of 0, 1 and 2 must appear once,
        // and isPlaying shows that repeat-all carried on past the third track.
        assertEquals(Integer.valueOf(0), played.get(0));
        Collections.sort(played);
        assertEquals(Arrays.asList(0, 1, 2), played);
    }

    // ---------------------------------------------------------------------------------------

    private void start() {
        // setup runs create through resume and makes the activity visible.
        controller = Robolectric.buildActivity(Audio276079.class).setup();
        activity = controller.get();
        idle(0);
    }

    private AudioService service() {
        // Returns whatever the activity's private audioService field holds at that moment.
        return ReflectionHelpers.getField(activity, "audioService");
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that was never laid out, which
        // would throw here.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        deliver(activity);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver(activity);
    }

    private void assertPlaying(boolean playing) {
        // Play is visible only when not playing, and pause only when playing; each check asserts
        // both views.
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
