/*
 * IntentService queues start intents and handles them one at a time on a worker thread. A request
 * past the cancel check broadcasts DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. Cancelling goes through the shared synchronized set: onStartCommand adds the URI at once,
 * the copy loop checks it between reads, and the cancel intent's own turn in the queue clears it.
 */
package com.selberia.radiotegal;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. The file is written under a
 * ".part" name and renamed only once complete. Every broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.selberia.radiotegal.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.selberia.radiotegal.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.selberia.radiotegal.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose download was cancelled. A CANCEL is queued behind the download it names, so when
     * it reaches onHandleIntent that download is over and the mark is dropped.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is marked here on the main thread, because onHandleIntent reaches it only after the
     * download it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        // The superclass still queues the cancel intent, which gives onHandleIntent the turn that
        // clears the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Clearing it lets a later request for the same URI download normally.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request still in the queue when its cancel arrived gets only CANCELLED and never opens
        // a connection.
        if (cancelled.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200, 206 included, becomes an IOException, so the catch deletes the
            // part file and broadcasts ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_http_status, code));
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                for (String type : refused) {
                    // A lowercase prefix test, so a refused text/html also refuses text/html;
                    // charset=UTF-8; the refused entries are compared as given.
                    if (contentType.toLowerCase().startsWith(type)) {
                        throw new IOException(getString(R.string.error_unacceptable_type, contentType));
                    }
                }
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel stops the copy within one read and
                    // drops that buffer.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // Checked again after the streams close, because the loop's break and a normal end of
            // stream look the same here.
            if (cancelled.contains(fromUri)) {
                part.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // A final PROGRESS with the full byte count, since the throttle may have skipped the
            // last buffers.
            broadcastProgress(intent, done, total);
            File file = new File(toPath);
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            part.delete();
            Intent error = new Intent();
            // toString stands in when the exception has no message, so the error text is not null.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            error.putExtras(intent);
            broadcast("ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        // Only the copied extras reach the broadcast, since broadcast builds a fresh intent with
        // its own action.
        Intent progress = new Intent(request);
        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        // A missing length, which getContentLength reports as -1, is sent as a total of 0.
        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", Math.max(total, 0));
        broadcast("PROGRESS", progress);
    }

    private void broadcast(String name, Intent extras) {
        Intent response = new Intent(BROADCAST_PREFIX + name);
        // Every category on an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT.
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
