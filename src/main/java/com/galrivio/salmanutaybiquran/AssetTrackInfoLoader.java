package com.galrivio.salmanutaybiquran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset opened with AssetManager.openFd. The descriptor is closed when done;
 * the item handed back has no uri, since the descriptor does not carry the asset's name.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected void readTrackInfo(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            item = readTags(retriever, AudioItem.Type.ASSET, null);
        } finally {
            retriever.release();
            descriptor.close();
        }
    }
}
