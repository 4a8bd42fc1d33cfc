/*
 * Requests are handled one at a time on the IntentService's worker thread. readCache reads the
 * whole file into memory, decodes it as UTF-8 JSON and passes it to AudioCacheMap.fromJSON.
 * onHandleIntent then registers the map with AudioCacheService and broadcasts the outcome through
 * AudioCacheSaver.sendResult, so loader and saver answers have the same shape. The destroyed flag
 * is set in onDestroy and checked after the read, so a stopped service does not register what it
 * read.
 */
package com.galrivio.salmanutaybiquran;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files directory and registers the map under
 * that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was stopped while reading)
 * or ERROR, with the request's extras (FILENAME, MERGE_AND_DELETE) handed back.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.ERROR";

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap readCache(Context context, String filename) throws IOException, JSONException {
        final File file = new File(context.getFilesDir(), filename);
        // The stream is opened outside the try, so a missing file throws FileNotFoundException
        // straight out of readCache, with nothing left to close.
        final FileInputStream in = new FileInputStream(file);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // A file that is not a JSON object, or has no "items" array, throws JSONException. An
        // unknown status name throws IllegalArgumentException from fromJSON; onHandleIntent
        // reports both as ERROR.
        return AudioCacheMap.fromJSON(new JSONObject(data.toString("UTF-8")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        try {
            final AudioCacheMap cache = readCache(this, filename);
            // Checked only after the read, so a stop during the I/O still keeps the map from being
            // registered.
            if (destroyed) {
                AudioCacheSaver.sendResult(this, BROADCAST_CANCELLED, intent, null);
                return;
            }
            AudioCacheService.registerCache(filename, cache);
            AudioCacheSaver.sendResult(this, BROADCAST_LOADED, intent, null);
        } catch (FileNotFoundException exception) {
            // This is caught ahead of IOException, of which it is a subclass, so a missing file is
            // answered FILE_NOT_FOUND rather than ERROR.
            AudioCacheSaver.sendResult(this, BROADCAST_FILE_NOT_FOUND, intent, null);
        } catch (IOException | JSONException | IllegalArgumentException exception) {
            AudioCacheSaver.sendResult(this, BROADCAST_ERROR, intent, exception.toString());
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
