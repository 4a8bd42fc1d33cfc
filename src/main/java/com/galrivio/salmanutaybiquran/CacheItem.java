package com.galrivio.salmanutaybiquran;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of a remote item, the name of its downloaded file
 * inside the cache directory and the saved play position (value, in ms).
 */
public class CacheItem {

    public enum Status {
        NONE(0),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelRes;

        Status(int labelRes) {
            this.labelRes = labelRes;
        }

        public String getLabel(Context context) {
            return labelRes != 0 ? context.getString(labelRes) : "";
        }
    }

    public final String key;
    public Status status = Status.NONE;
    public String fileName = "";
    /** True while the downloaded file is on disk. */
    public boolean isLocalFile;
    public int value = -1;

    public CacheItem(String key) {
        this.key = key;
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem(key);
        item.status = status;
        item.fileName = fileName;
        item.isLocalFile = isLocalFile;
        item.value = value;
        return item;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
