/*
 * Downloads files on one worker thread, queued in arrival order. onStartCommand records each
 * CANCEL's time in cancelTimes as soon as it arrives, and the worker checks that record before
 * starting and after every read, so a cancel reaches both queued and running downloads. A download
 * streams into a ".part" file, broadcasts progress every 64 KiB and renames the file into place on
 * success. Every broadcast echoes the request's extras.
 */
package com.bramerex.mohmad;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR as local broadcasts. A CANCEL stops every download of its
 * FROM_URI queued at or before its TIMESTAMP, whether it is running or still waiting.
 */
public class FileDownloader extends IntentService {

    /**
     * 64 KiB; with 8192-byte reads a progress broadcast goes out at 65536, 131072 bytes and so on.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Cancel times by URI; written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, so it is not queued behind the running download.
        if ((intent != null) && "com.example.audio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
            if (uri != null) {
                // A CANCEL without a timestamp stores Long.MAX_VALUE, which stops every request
                // for that URI from then on. Entries are never removed, only overwritten by a
                // later CANCEL.
                cancelTimes.put(uri, intent.getLongExtra("com.example.audio.extra.TIMESTAMP",
                        Long.MAX_VALUE));
            }
        }
        // The CANCEL is still queued by the superclass; onHandleIntent skips it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel stamped 500 stops a request stamped 400 or 500, but not one stamped
        // 600.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || "com.example.audio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
        final String path = intent.getStringExtra("com.example.audio.extra.TO_PATH");
        // A request without a timestamp counts as 0, so any recorded cancel for its URI stops it.
        final long timestamp = intent.getLongExtra("com.example.audio.extra.TIMESTAMP", 0);
        if ((uri == null) || (path == null)) {
            error(intent, "No URI or path");
            return;
        }
        if (isCancelled(uri, timestamp)) {
            send(broadcast(intent, "CANCELLED"));
            return;
        }
        final File file = new File(path);
        // An existing file counts as downloaded unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra("com.example.audio.extra.OVERWRITE", false)) {
            send(broadcast(intent, "DOWNLOADED"));
            return;
        }
        // Data goes to a ".part" sibling so the target path only ever holds a complete file.
        final File temp = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            send(broadcast(intent, "DOWNLOADING"));
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.example.audio.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx is an error; nothing has been written yet, and the finally
            // block still disconnects.
            if ((code < 200) || (code >= 300)) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                return;
            }
            String mimeType = connection.getContentType();
            // Parameters are dropped before matching: "audio/mpeg; charset=x" becomes
            // "audio/mpeg".
            mimeType = (mimeType == null) ? "" : mimeType.split(";")[0].trim();
            ArrayList<String> unacceptable = intent
                    .getStringArrayListExtra("com.example.audio.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                error(intent, "Unacceptable type " + mimeType + ": " + uri);
                return;
            }
            // Content length is -1 when the server sends none, and that -1 is reported as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read, so the chunk read after a cancel is discarded, not
                    // written.
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        send(broadcast(intent, "PROGRESS")
                                .putExtra("com.example.audio.extra.PROGRESS_BYTES", done)
                                .putExtra("com.example.audio.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again here to catch a cancel that arrived after the last read; the partial
            // file is deleted.
            if (isCancelled(uri, timestamp)) {
                temp.delete();
                send(broadcast(intent, "CANCELLED"));
            } else if (temp.renameTo(file)) {
                send(broadcast(intent, "DOWNLOADED"));
            } else {
                error(intent, "Unable to write " + path);
            }
        } catch (IOException | RuntimeException e) {
            // The partial file is removed on any failure, and the exception text becomes the error
            // message.
            temp.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns inside the try.
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        send(broadcast(request, "ERROR").putExtra("com.example.audio.extra.ERROR_MESSAGE", message));
    }

    /**
     * A broadcast of the given kind that echoes the request's URI, path, cache file and autoplay
     * extras.
     */
    private Intent broadcast(Intent request, String kind) {
        // The action ends with the kind, so receivers filter by action for each event type.
        Intent intent = new Intent("com.example.audio.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI",
                request.getStringExtra("com.example.audio.extra.FROM_URI"));
        intent.putExtra("com.example.audio.extra.TO_PATH",
                request.getStringExtra("com.example.audio.extra.TO_PATH"));
        intent.putExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.example.audio.extra.AUTOPLAY",
                request.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false));
        intent.putExtra("com.example.audio.extra.AUTOPLAY_INTENT",
                (PendingIntent) request.getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT"));
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
