package com.galrivio.salmanutaybiquran;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads what a Shoutcast/Icecast stream says about itself: the stream is opened with the header
 * Icy-MetaData: 1 and the station's name (icy-name) and description (icy-description) are taken
 * from the response headers. The stream itself is not read.
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {

    private static final int TIMEOUT_MILLIS = 15000;

    public RemoteTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected void readTrackInfo(String uri) throws IOException {
        item = new AudioItem(AudioItem.Type.LIVE_STREAM, uri, null, null);

        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Icy-MetaData", "1");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + uri);
            }
            AudioItem stream = new AudioItem(
                    AudioItem.Type.LIVE_STREAM,
                    uri,
                    connection.getHeaderField("icy-name"),
                    connection.getHeaderField("icy-description"));
            webRadioDescription = stream.description;
            item = stream;
        } finally {
            connection.disconnect();
        }
    }
}
