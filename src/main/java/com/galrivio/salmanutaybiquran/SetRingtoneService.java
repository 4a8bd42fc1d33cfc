/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time, and chains three
 * steps. copyToSharedFolder writes the track into the public folder for the type, addToMediaStore
 * registers that file and returns its content uri, and RingtoneManager makes that uri the default.
 * An IOException or RuntimeException from any step stops the chain and turns the outcome into
 * ERROR, so the final broadcast is sent on failure as well as on success.
 */
package com.galrivio.salmanutaybiquran;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE, one of
 * the RingtoneManager types). The track (AUDIO_ITEM: an asset under AUDIO_FOLDER or a local file)
 * is copied to the shared Ringtones, Notifications or Alarms folder, added to the MediaStore and
 * set as that type's default. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public static final String AUDIO_ITEM = "com.galrivio.salmanutaybiquran.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.galrivio.salmanutaybiquran.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.galrivio.salmanutaybiquran.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.galrivio.salmanutaybiquran.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.galrivio.salmanutaybiquran.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing RINGTONE_TYPE defaults to the ringtone. A value other than the three types
        // fails in getDirectoryName.
        int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action;
        try {
            File file = copyToSharedFolder(audioItem, folder, ringtoneType);
            Uri soundUri = addToMediaStore(file, audioItem, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            action = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not set the sound", e);
            action = ERROR;
        }
        // The broadcast carries no extras, so a receiver learns only success or failure, not the
        // sound's uri.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copyToSharedFolder(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
        InputStream in;
        if (audioItem.isAsset()) {
            // An asset sits under the optional folder: folder "audio" with uri "a.mp3" opens
            // "audio/a.mp3", and a null or empty folder opens just "a.mp3".
            String path = (folder != null && folder.length() > 0) ? folder + "/" + audioItem.uri : audioItem.uri;
            in = getAssets().open(path);
        } else if (audioItem.isLocalFile()) {
            in = new FileInputStream(toPath(audioItem.uri));
        } else {
            throw new IOException("Not a file of this device: " + audioItem.uri);
        }

        // The input is opened first, so this outer finally closes it even when the folder cannot
        // be made or the copy fails.
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            File file = new File(directory, new File(toPath(audioItem.uri)).getName());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally closes out before in, even when a read or a write throws.
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /**
     * The file's MediaStore entry, flagged as a sound of ringtoneType only. An entry of an earlier
     * copy at the same path is replaced.
     */
    private Uri addToMediaStore(File file, AudioItem audioItem, int ringtoneType) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                (audioItem.title != null && audioItem.title.length() > 0) ? audioItem.title : file.getName());
        // The MIME type is guessed from the file name's extension alone, and it can be null for an
        // extension the guess does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri tableUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting by DATA path first means repeated runs for the same file leave one row for it.
        resolver.delete(tableUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = resolver.insert(tableUri, values);
        // insert returns null when the provider adds no row; throwing IOException routes that case
        // to the ERROR broadcast.
        if (soundUri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return soundUri;
    }

    /**
     * Maps each of the three RingtoneManager types to its public folder. Any other value throws,
     * and onHandleIntent reports that as ERROR.
     */
    private static String getDirectoryName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * A local track's uri is a path or a file: uri.
     */
    private static String toPath(String uri) {
        return uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
    }
}
