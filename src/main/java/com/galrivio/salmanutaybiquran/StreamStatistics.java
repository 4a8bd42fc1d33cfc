package com.galrivio.salmanutaybiquran;

/**
 * What a Shoutcast server reports about a stream: the song playing, server status, listener
 * counts and bitrate. empty() is the one instance that stands for "nothing known".
 */
public class StreamStatistics {

    private static final StreamStatistics EMPTY = new StreamStatistics();

    /**
     * Non-zero while the server is online.
     */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    public String songTitle = "";

    public static StreamStatistics empty() {
        return EMPTY;
    }

    /**
     * The title of the song playing, "" when unknown.
     */
    public String getSongTitle() {
        return (songTitle != null) ? songTitle : "";
    }
}
