package com.galrivio.salmanutaybiquran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Reads a track's tags off the main thread and hands the track back through the callback:
 * onTrackInfoLoaded with the AudioItem read, or onTrackInfoError when it could not be read. A
 * cancelled loader calls neither.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, AudioItem> {

    private static final String TAG = "TrackInfoLoader";

    private final TrackInfoCallback callback;
    /**
     * The track being read: set by readTrackInfo as soon as its uri is known, then given its tags.
     */
    protected AudioItem item;
    /**
     * For a live stream, the station's own description; null for files.
     */
    protected String webRadioDescription;

    protected TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets item to the track given by param with the tags read. Throws when they cannot be read.
     */
    protected abstract void readTrackInfo(Params param) throws Exception;

    @Override
    protected final AudioItem doInBackground(Params... params) {
        try {
            readTrackInfo(params[0]);
            return item;
        } catch (Exception e) {
            Log.w(TAG, "Could not read track info", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        if (result != null) {
            callback.onTrackInfoLoaded(result, result.artist, result.album, result.year,
                    result.description, webRadioDescription);
        } else {
            callback.onTrackInfoError(item);
        }
    }

    /**
     * The track's tags as its AudioItem. MediaMetadataRetriever reads no comment tag, so the
     * genre stands in as the description.
     */
    protected static AudioItem readTags(MediaMetadataRetriever retriever, AudioItem.Type type, String uri) {
        AudioItem audioItem = new AudioItem(
                type,
                uri,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        audioItem.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        audioItem.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        audioItem.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null) {
            audioItem.durationSeconds = (int) (Long.parseLong(duration) / 1000);
        }
        return audioItem;
    }
}
