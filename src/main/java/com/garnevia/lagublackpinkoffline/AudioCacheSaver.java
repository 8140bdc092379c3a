package com.garnevia.lagublackpinkoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name to that file in the app's private files,
 * and tells AudioCacheService SAVED or ERROR with the file name. It is started as a foreground
 * service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.garnevia.lagublackpinkoffline.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILE_NAME = "com.garnevia.lagublackpinkoffline.extra.FILENAME";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService must be answered by startForeground.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        // The map must be registered under the name; without it nothing is written and ERROR is
        // sent.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        try {
            if (map != null) {
                write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // The result stays ERROR.
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE_NAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification the saver and the updater show while they write a cache file, on the
     * channel AudioCacheService creates.
     */
    static Notification notification(Context context) {
        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map as a JSON array with one object per entry: key, path, downloaded, status and
     * progress.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // Entries are written in the map's iteration order; read does not depend on that order.
        for (CacheItem item : map.items.values()) {
            JSONObject entry = new JSONObject();
            entry.put("key", item.fileName);
            entry.put("path", item.path);
            entry.put("downloaded", item.downloaded);
            // The status is stored by its enum name, so renaming a constant breaks reading files
            // already saved.
            entry.put("status", item.status.name());
            entry.put("progress", item.progress);
            entries.put(entry);
        }
        // MODE_PRIVATE replaces the file's contents, so each write holds the whole map.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }
}
