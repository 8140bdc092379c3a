package com.garnevia.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one audio cache file from the app's private files into a map, registers the map under
 * the file's name and tells AudioCacheService so: LOADED, FILE_NOT_FOUND or ERROR, each with the
 * file name and the MERGE_AND_DELETE flag it was asked with.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.garnevia.lagublackpinkoffline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILE_NAME = "com.garnevia.lagublackpinkoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garnevia.lagublackpinkoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        String result;
        try {
            // The map is registered only after a full read; on failure whatever was registered
            // under the name stays as it was.
            AudioCacheService.registerMap(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE_NAME, fileName);
        // Passed back unchanged, false when absent, so the receiver knows what to do with the
        // loaded map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a cache file written by AudioCacheSaver.write: a JSON array with one object per entry.
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        String text;
        try (InputStream in = context.openFileInput(fileName)) {
            text = Streams.readText(in);
        }
        JSONArray entries = new JSONArray(text);
        // A map read from a file has no removal listener.
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Every field is required; a missing one throws JSONException, which is reported as
            // ERROR.
            CacheItem item = new CacheItem(entry.getString("key"));
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            // Entries are keyed by their key field; when a key repeats, the last entry wins.
            map.items.put(item.fileName, item);
        }
        return map;
    }
}
