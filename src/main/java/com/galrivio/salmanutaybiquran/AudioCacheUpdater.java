package com.galrivio.salmanutaybiquran;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY at PATH) in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME, which is not the current one: in its registered map, else in the
 * map read from the file (a new one when there is no file), and saves that file. Answers SAVED,
 * CANCELLED (the service was stopped first) or ERROR, with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT) handed back.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.galrivio.salmanutaybiquran.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "com.galrivio.salmanutaybiquran.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.galrivio.salmanutaybiquran.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.galrivio.salmanutaybiquran.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galrivio.salmanutaybiquran.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.galrivio.salmanutaybiquran.extra.KEY";
    static final String EXTRA_PATH = "com.galrivio.salmanutaybiquran.extra.PATH";

    private static final int NOTIFICATION_ID = 0x5A7F;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException exception) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
                }
            }
            if (destroyed) {
                AudioCacheSaver.sendResult(this, BROADCAST_CANCELLED, intent, null);
                return;
            }
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setItemState(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, cache);
            AudioCacheSaver.sendResult(this, BROADCAST_SAVED, intent, null);
        } catch (IOException | JSONException | IllegalArgumentException exception) {
            AudioCacheSaver.sendResult(this, BROADCAST_ERROR, intent, exception.toString());
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }
}
