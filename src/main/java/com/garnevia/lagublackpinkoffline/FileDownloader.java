package com.garnevia.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent over HTTP(S), FROM_URI to TO_PATH, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR with the uri, the path and the AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT it was given. A reply of one of the UNACCEPTABLE_MIME_TYPES is
 * refused. CANCEL stops the download of its FROM_URI that is running or queued before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.garnevia.lagublackpinkoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.garnevia.lagublackpinkoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.garnevia.lagublackpinkoffline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.garnevia.lagublackpinkoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garnevia.lagublackpinkoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garnevia.lagublackpinkoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.garnevia.lagublackpinkoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.garnevia.lagublackpinkoffline.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.garnevia.lagublackpinkoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.garnevia.lagublackpinkoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.garnevia.lagublackpinkoffline.extra.ERROR_MESSAGE";

    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uris to stop. CANCEL adds its uri on the main thread, so the running download sees it at
     * once; the CANCEL intent removes it when its own turn comes, so later downloads of the uri run.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The cancel is queued too, so its own onHandleIntent later takes the uri back out of the
        // set.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                // By this turn, every download of the uri queued before the cancel has seen it and
                // stopped.
                cancelledUris.remove(fromUri);
            }
            return;
        }
        // TO_PATH is required. A null path throws here, before DOWNLOADING is broadcast.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            // Only http and https uris yield an HttpURLConnection. A null or malformed uri throws
            // an IOException and ends as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts. Any other code, 206 included, is an error and the file is not
            // touched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_failed, fromUri));
                return;
            }
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so entries in the list
            // must be lower case and carry no parameters.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_refused, fromUri, mimeType));
                return;
            }
            // This is -1 when the server sends no length, and PROGRESS then carries -1 as the
            // total.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS. After that, at most one
            // PROGRESS goes out every 500 ms.
            long lastProgressMillis = 0;
            boolean cancelled = false;
            // Opening the output creates or empties the file. Both streams are closed before the
            // file is deleted or DOWNLOADED is sent.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // This is checked before each write, so a cancel stops within one buffer and
                    // the chunk just read is dropped.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressMillis = now;
                        Intent progress = result(intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send("PROGRESS", progress);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // This removes a partly written file, including one left when a read or write failed
            // mid-download.
            file.delete();
            broadcastError(intent, getString(R.string.download_failed, fromUri));
        } finally {
            // The finally block also runs on the early returns after an error broadcast.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast with the extras every answer about this download carries.
     */
    private static Intent result(Intent request) {
        Intent result = new Intent();
        result.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        result.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast selects the Parcelable overload of putExtra for the generic getParcelableExtra
        // result.
        result.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        return result;
    }

    private void broadcast(String what, Intent request) {
        send(what, result(request));
    }

    private void broadcastError(Intent request, String message) {
        Intent error = result(request);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send("ERROR", error);
    }

    private void send(String what, Intent broadcast) {
        // The action is the prefix plus the event, for example BROADCAST_PREFIX + "PROGRESS".
        broadcast.setAction(BROADCAST_PREFIX + what);
        // A receiver's filter must list this category as well as the action, or it will not match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
