/*
 * Runs each download on the IntentService worker thread, one request at a time, while
 * onStartCommand runs on the main thread as each intent arrives. A CANCEL intent is recorded in
 * cancelRequests at once and is also queued. The download loop checks that map after every read,
 * so a cancel can stop a download that is already running. When the CANCEL intent's own turn
 * comes, it removes its entry. Every step is reported through LocalBroadcastManager with the
 * request's extras copied in, so receivers can tell which download the reply is about.
 */
package com.galrivio.salmanutaybiquran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH with an HTTP GET, one request after the other, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast hands
 * back the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 * A reply whose content type is in EXTRA_UNACCEPTABLE_MIME_TYPES is refused. ACTION_CANCEL stops
 * the running or queued downloads of FROM_URI requested before it (by EXTRA_TIMESTAMP).
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.galrivio.salmanutaybiquran.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.galrivio.salmanutaybiquran.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.galrivio.salmanutaybiquran.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.galrivio.salmanutaybiquran.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.galrivio.salmanutaybiquran.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.galrivio.salmanutaybiquran.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.galrivio.salmanutaybiquran.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.galrivio.salmanutaybiquran.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.galrivio.salmanutaybiquran.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.galrivio.salmanutaybiquran.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "com.galrivio.salmanutaybiquran.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galrivio.salmanutaybiquran.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.galrivio.salmanutaybiquran.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.galrivio.salmanutaybiquran.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.galrivio.salmanutaybiquran.extra.ERROR_MESSAGE";

    /** PROGRESS is sent every 1% of the total, or every this many bytes when it is unknown. */
    private static final long PROGRESS_STEP_BYTES = 65536;

    /** The latest cancel time by uri, until the CANCEL request itself comes up in the queue. */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted at once, so it reaches the download that is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel with no timestamp uses the current time, so it covers every download
                // requested before it arrives.
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                final Long previous = cancelRequests.get(uri);
                // Only a later cancel replaces the stored one, so a stale cancel arriving late
                // cannot narrow the range already covered.
                if (previous == null || previous < timestamp) {
                    cancelRequests.put(uri, timestamp);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download is covered when it was requested at or before the cancel time. For example, a
     * cancel at 1000 stops downloads stamped 900 or 1000, but not 1100. Downloads without a
     * timestamp count as 0, so any cancel for their uri stops them.
     */
    private boolean isCancelled(String uri, long timestamp) {
        final Long cancelTime = cancelRequests.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Progress and total byte counts are attached only to PROGRESS broadcasts. An error message is
     * attached whenever one is given.
     */
    private void broadcast(String action, Intent request, long progressBytes, long totalBytes, String errorMessage) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        if (BROADCAST_PROGRESS.equals(action)) {
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        }
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri == null) {
            return;
        }
        // Removing by value drops the entry only while it still holds this request's timestamp, so
        // a later cancel noted in the meantime stays in force.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this request has been handled by now.
            cancelRequests.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            return;
        }
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A download cancelled while still queued gets CANCELLED without any DOWNLOADING broadcast
        // or network request.
        if (isCancelled(uri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent, 0, 0, null);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent, 0, 0, null);

        final File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // An existing file without EXTRA_OVERWRITE ends in ERROR before any connection is opened.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_ERROR, intent, 0, 0, getString(R.string.error_file_exists, target.getName()));
            return;
        }

        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only status 200 is accepted; any other code, including other 2xx codes, becomes an
            // ERROR that carries the code and the server's message.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(BROADCAST_ERROR, intent, 0, 0, getString(R.string.error_http_status, code, connection.getResponseMessage()));
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Parameters are stripped and the type is lowercased: "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". Entries in the list therefore match only when written in
                // lowercase without parameters.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcast(BROADCAST_ERROR, intent, 0, 0, getString(R.string.error_unacceptable_mime_type, mimeType));
                    return;
                }
            }
            // Zero means the size is unknown. This covers both a missing Content-Length and one
            // that is not a number.
            long totalBytes = 0;
            final String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException exception) {
                    totalBytes = 0;
                }
            }

            long progressBytes = 0;
            long reportedBytes = 0;
            // With a 5,000,000-byte total the step is 50,000, giving about 100 PROGRESS
            // broadcasts. A total under 100 bytes gives a step of 0, so every chunk is reported.
            final long step = totalBytes > 0 ? totalBytes / 100 : PROGRESS_STEP_BYTES;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The cancel check comes before the write, so a chunk read after a cancel is
                    // dropped rather than saved.
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= step) {
                        reportedBytes = progressBytes;
                        broadcast(BROADCAST_PROGRESS, intent, progressBytes, totalBytes, null);
                    }
                }
                // Only reaching end of stream counts as complete; leaving through the cancel break
                // keeps count at the last chunk size.
                complete = count == -1;
            } finally {
                out.close();
                in.close();
            }
            // The partial file is deleted so that an incomplete download never remains at the
            // target path.
            if (!complete) {
                target.delete();
                broadcast(BROADCAST_CANCELLED, intent, 0, 0, null);
                return;
            }
            // Sends a final PROGRESS when the last bytes were not reported. For example, 130,000
            // bytes with no known total is reported at 65,536 or more, and then again at 130,000.
            if (reportedBytes != progressBytes) {
                broadcast(BROADCAST_PROGRESS, intent, progressBytes, totalBytes, null);
            }
            broadcast(BROADCAST_DOWNLOADED, intent, 0, 0, null);
        } catch (IOException exception) {
            target.delete();
            final String message = exception.getMessage();
            broadcast(BROADCAST_ERROR, intent, 0, 0, message != null && message.length() > 0 ? message : exception.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
