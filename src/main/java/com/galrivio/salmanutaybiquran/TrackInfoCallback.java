package com.galrivio.salmanutaybiquran;

/**
 * Receives the outcome of a TrackInfoLoader on the main thread.
 */
public interface TrackInfoCallback {

    /**
     * @param audioItem          the track with the tags that were read
     * @param artistTitle        its artist, or null
     * @param albumTitle         its album, or null
     * @param year               its year, or null
     * @param description        its description, or null
     * @param webRadioDescription for a live stream the station's own description (icy-description),
     *                           null for files
     */
    void onTrackInfoLoaded(AudioItem audioItem, String artistTitle, String albumTitle, String year,
                           String description, String webRadioDescription);

    /**
     * @param audioItem the track as far as it is known (its uri for a stream), or null
     */
    void onTrackInfoError(AudioItem audioItem);
}
