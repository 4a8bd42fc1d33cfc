package com.galrivio.salmanutaybiquran;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Reads the tags of a file given by its path or uri. A remote file's address (http, https) is
 * read by MediaMetadataRetriever over the network.
 */
public class LocalTrackInfoLoader extends TrackInfoLoader<String> {

    public LocalTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected void readTrackInfo(String uri) throws Exception {
        String scheme = Uri.parse(uri).getScheme();
        AudioItem.Type type = ("http".equals(scheme) || "https".equals(scheme)) ?
                AudioItem.Type.REMOTE_FILE :
                AudioItem.Type.LOCAL_FILE;
        item = new AudioItem(type, uri, null, null);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri);
            item = readTags(retriever, type, uri);
        } finally {
            retriever.release();
        }
    }
}
