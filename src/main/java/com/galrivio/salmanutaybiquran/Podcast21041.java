package com.galrivio.salmanutaybiquran;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The podcast's play requests for the episode screen, built on the playlist that
 * Audioplayer_1589060825_de82c05185_PlaylistManager loads and saves.
 */
public final class Podcast21041 {

    /** The file the podcast playlist is saved to and loaded from. */
    static final String PLAYLIST_FILENAME = "Podcast21041_playlist.json";

    private Podcast21041() {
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
        intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1589060825_de82c05185_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.galrivio.salmanutaybiquran.extra.TITLE", title);
        }
        Intent loadIntent = Audioplayer_1589060825_de82c05185_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }
}
