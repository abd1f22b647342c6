/*
 * Runs download requests one at a time on the IntentService worker thread, in the order they
 * arrive. CANCEL intents are seen earlier, on the main thread in onStartCommand, and stored in a
 * concurrent map that the worker reads before connecting and again before each chunk. The body
 * streams into a .part file beside the target, which is renamed over the target only when the
 * whole body arrived. Each outcome is a local broadcast: CANCELLED, DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR.
 */
package com.caldedex.koplojaranan;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports by local broadcast.
 * Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.caldedex.koplojaranan.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Extra keys are EXTRA plus a name, for example com.caldedex.koplojaranan.extra.FROM_URI.
     */
    private static final String EXTRA = PREFIX + "extra.";

    /**
     * The newest CANCEL time of each URI. A download asked for at or before it is stopped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, so it reaches a download that is running or
     * queued; the queued CANCEL intent is then ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP uses the current time, so it stops every request for
                // that URI stamped at or before now.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent still goes to the queue; onHandleIntent drops it without a broadcast.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request cancelled while it waited in the queue is answered CANCELLED without any
        // connection.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // Without OVERWRITE, an existing target counts as done: it is reported DOWNLOADED and left
        // unchanged.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        // Writing to target.part keeps the target from ever holding a partial download.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "text/html;
            // charset=utf-8" becomes "text/html". The check is skipped when either the header or
            // the list is missing.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType + " for " + fromUri);
                return;
            }
            long total = connection.getContentLengthLong();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Tested before the write, so a chunk read after a cancel is dropped.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", received);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast("PROGRESS", progress.putExtras(intent));
                }
            }
            // Checked again to catch both the break above and a cancel that came after the last
            // chunk; the partial file is removed.
            if (isCancelled(intent)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if ((target.delete() || !target.exists()) && part.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            } else {
                part.delete();
                broadcastError(intent, "Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP reads 0, so any stored cancel for its URI stops it. Example:
        // a request stamped 1000 and a cancel stamped 1500 give cancelled; a request stamped 2000
        // goes on.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancelTime;
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast("ERROR", error.putExtras(request));
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
