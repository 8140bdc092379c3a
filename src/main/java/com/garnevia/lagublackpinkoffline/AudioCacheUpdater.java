package com.garnevia.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of the cache file it was started for, when that file is
 * no longer AudioCacheService's current one, and writes the file. It answers SAVED or ERROR with
 * every extra it was given (key, path, autoplay and its intent). It is started as a foreground
 * service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.garnevia.lagublackpinkoffline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garnevia.lagublackpinkoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.garnevia.lagublackpinkoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.garnevia.lagublackpinkoffline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Answers the startForegroundService that started it, and uses the saver's notification
        // id, so one notification covers both services.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result;
        try {
            // The file's map is read and registered when no service holds it any more.
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A file that was never written starts as an empty map.
                    map = new AudioCacheMap(null);
                }
                // Registered so later lookups under the name find this map instead of reading the
                // file again.
                AudioCacheService.registerMap(fileName, map);
            }
            // setPath comes first because it creates a missing entry, and setAvailable changes
            // only an entry that exists.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is echoed, so the receiver can act on the key, path and
        // autoplay intent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
