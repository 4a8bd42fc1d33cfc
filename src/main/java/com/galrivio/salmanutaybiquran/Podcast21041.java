package com.galrivio.salmanutaybiquran;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The podcast's screen: lists the episodes of the playlist that
 * Audioplayer_1589060825_de82c05185_PlaylistManager loads, or else expands from the podcast's
 * resource arrays and saves; a tapped episode opens Podcast21041_Episode on it.
 */
public class Podcast21041 extends AndromoActivity implements PodcastItemCallbacks.ItemClickListener {

    /** The file the podcast playlist is saved to and loaded from. */
    static final String PLAYLIST_FILENAME = "Podcast21041_playlist.json";

    private static final String MANAGER_PREFIX = Audioplayer_1589060825_de82c05185_PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.galrivio.salmanutaybiquran.PlaylistManager.extra.";

    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                Toast.makeText(Podcast21041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                recyclerView.setAdapter(new PodcastItemCallbacks(Podcast21041.this, Podcast21041.this, null,
                        Audioplayer_1589060825_de82c05185_PlaylistManager.getCurrentPlaylist(),
                        R.layout.audio_list_row_audio276079));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21041_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /** Asks the manager for the saved playlist; the answer comes back as a broadcast. */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        startService(Audioplayer_1589060825_de82c05185_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
    }

    /**
     * With no saved playlist, the manager expands the one built from the resource arrays, which
     * puts the tracks of a remote playlist entry in its place, and saves the result.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast21041/playlist_0";
        builder.addTracks(this, R.array.Podcast21041_track_files, R.array.Podcast21041_track_titles,
                R.array.Podcast21041_track_descriptions, R.array.Podcast21041_track_types);
        Audioplayer_1589060825_de82c05185_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this,
                Audioplayer_1589060825_de82c05185_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Podcast21041_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Podcast21041_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Podcast21041_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Podcast21041_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            startActivity(new Intent(this, Podcast21041_Episode.class).putExtra("TRACK_INDEX", position));
        }
    }

    /**
     * The PLAY request for track index of playlist, as player type 2 (the episode screen). It
     * carries a load intent for the podcast playlist, so a service that no longer holds the
     * playlist can load it first. Each caller passes its own request code: with flags 0 an equal
     * intent under the same code would hand back an earlier PendingIntent with its old extras.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = new Intent("com.galrivio.salmanutaybiquran.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", index);
        intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_MANAGER_PREFIX", MANAGER_PREFIX);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.galrivio.salmanutaybiquran.extra.TITLE", title);
        }
        Intent loadIntent = Audioplayer_1589060825_de82c05185_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
