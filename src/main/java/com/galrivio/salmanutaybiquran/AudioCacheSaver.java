/*
 * onStartCommand moves the service to the foreground before IntentService queues the request.
 * onHandleIntent then looks up the map registered under the file name with AudioCacheService and
 * writes it. startInForeground, sendResult and writeCache are static helpers shared with
 * AudioCacheLoader and AudioCacheUpdater, so all three services write files and answer in the same
 * way. onDestroy removes the foreground notification.
 */
package com.galrivio.salmanutaybiquran;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under EXTRA_FILENAME to that file in the app's files
 * directory. Answers SAVED, CANCELLED (nothing registered under the name) or ERROR, with the
 * request's extras handed back.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.galrivio.salmanutaybiquran.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.galrivio.salmanutaybiquran.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.galrivio.salmanutaybiquran.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.galrivio.salmanutaybiquran.extra.FILENAME";
    static final String EXTRA_ERROR_MESSAGE = "com.galrivio.salmanutaybiquran.extra.ERROR_MESSAGE";

    /**
     * The updater passes its own id, so the two services' foreground notifications stay separate.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon on Android O
     * and later. The channel is the one AudioCacheService creates.
     */
    static void startInForeground(Service service, int id) {
        // Below Android O, startForeground is not called and the service runs in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(id, notification);
        }
    }

    /**
     * The answer carries all of the request's extras, so a receiver can match it to its own
     * request by FILENAME, or by the updater's KEY and PATH.
     */
    static void sendResult(Context context, String action, Intent request, String errorMessage) {
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            result.putExtras(request.getExtras());
        }
        // Only ERROR answers pass a message. For the other answers the extra is absent.
        if (errorMessage != null) {
            result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }

    /** Writes to a temporary file first, so a reader never sees half a file. */
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // The map is serialised before any file is touched, so a JSONException leaves the old file
        // as it was. The map's lock is held only during toJSON, not during the write.
        final byte[] data = cache.toJSON().toString().getBytes("UTF-8");
        final File file = new File(context.getFilesDir(), filename);
        final File temp = new File(context.getFilesDir(), filename + ".tmp");
        final FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
            // Forces the bytes to storage before the rename, so after a crash the file is either
            // the old one or the complete new one.
            out.getFD().sync();
        } finally {
            out.close();
        }
        // On failure the temporary file is removed and the previous cache file stays in place.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so the service is in the
        // foreground before any work starts.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // A name with no registered map is answered CANCELLED, not ERROR, and no file is written.
        if (cache == null) {
            sendResult(this, BROADCAST_CANCELLED, intent, null);
            return;
        }
        try {
            writeCache(this, filename, cache);
            sendResult(this, BROADCAST_SAVED, intent, null);
        } catch (IOException | JSONException exception) {
            sendResult(this, BROADCAST_ERROR, intent, exception.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification that startInForeground posted.
        stopForeground(true);
        super.onDestroy();
    }
}
