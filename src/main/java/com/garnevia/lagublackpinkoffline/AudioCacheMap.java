package com.garnevia.lagublackpinkoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, keyed by source uri. The helper services read and write it
 * on their own threads, so the entries are kept in a concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told when the file of an entry was removed, or could not be.
     */
    public interface FileRemovalListener {
        void onFileRemoved(String aFileName, String aPath, boolean isSuccess);
    }

    /**
     * Stands for no map; the service replaces it before writing into a map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    AudioCacheContract.StatusListener statusListener;
    FileRemovalListener removalListener;

    public AudioCacheMap(FileRemovalListener aRemovalListener) {
        removalListener = aRemovalListener;
    }

    /**
     * Copies in every entry of the other map; an entry there replaces one here under the same key.
     */
    public void mergeFrom(AudioCacheMap aOther) {
        for (CacheItem item : aOther.items.values()) {
            items.put(item.fileName, new CacheItem(item));
        }
    }

    public boolean contains(String aKey) {
        return find(aKey) != null;
    }

    /**
     * CacheItem.empty() when the key has no entry.
     */
    public CacheItem getItem(String aKey) {
        CacheItem item = find(aKey);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String aKey) {
        CacheItem item = find(aKey);
        // NONE for a missing entry or a null key.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Adds the entry when missing, and tells the status listener.
     */
    public void setStatus(String aKey, CacheItem.CacheStatus aStatus) {
        // Every read and write under the same key acts on one shared entry.
        obtain(aKey).status = aStatus;
        if (statusListener != null) {
            statusListener.onStatusChanged(aKey, aStatus);
        }
    }

    /**
     * "" when the key has no entry or no path.
     */
    public String getPath(String aKey) {
        CacheItem item = find(aKey);
        return item != null ? item.path : "";
    }

    /**
     * Adds the entry when missing.
     */
    public void setPath(String aKey, String aPath) {
        obtain(aKey).path = aPath;
    }

    /**
     * The path in the cache directory named after the file name at the end of the uri.
     */
    public String createPath(String aUri) {
        return new File(getDirectory(), Uri.parse(aUri).getLastPathSegment()).getPath();
    }

    /**
     * The folder of the downloaded files, in the device's public music folder.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    /**
     * Acts only on an entry that exists.
     */
    public void setAvailable(String aKey, boolean aIsAvailable) {
        CacheItem item = find(aKey);
        if (item != null) {
            item.downloaded = aIsAvailable;
        }
    }

    public boolean isDownloaded(String aKey) {
        CacheItem item = find(aKey);
        return item != null && item.downloaded;
    }

    /**
     * Stores the playback position of an entry that exists.
     */
    public void setProgress(String aKey, int aProgress) {
        CacheItem item = find(aKey);
        if (item != null) {
            item.progress = aProgress;
        }
    }

    private CacheItem find(String aKey) {
        // A null key finds nothing and never reaches the map, which rejects null keys.
        return aKey != null ? items.get(aKey) : null;
    }

    private CacheItem obtain(String aKey) {
        // putIfAbsent makes creation atomic: when two threads race, both get the entry that went
        // in first.
        CacheItem item = new CacheItem(aKey);
        CacheItem existing = items.putIfAbsent(aKey, item);
        return existing != null ? existing : item;
    }
}
