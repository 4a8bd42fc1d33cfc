package com.galrivio.salmanutaybiquran;

import android.os.Environment;

import java.io.File;

/**
 * The external storage that holds downloaded audio.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** True when external storage is mounted for writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** The app's own folder for downloaded audio on external storage (Android/data/<package>/files/audio). */
    public static File getAudioCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + StorageUtils.class.getPackage().getName() + "/files/audio");
    }
}
