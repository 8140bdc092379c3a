package com.garnevia.lagublackpinkoffline;

/**
 * One entry of an audio cache map: where the file of a source uri is stored, whether it is
 * there, what is happening to it, and the stored playback position.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every caller of empty() gets this one instance. Its fields are public and mutable, so
     * writing to it changes the empty item for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * The entry's key: the source uri.
     */
    public final String fileName;
    public String path = "";
    /**
     * True while the downloaded file is available at path.
     */
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * This copies field by field. Every field is a string, boolean, enum or int, so the copy
     * shares no mutable state with other.
     */
    CacheItem(CacheItem other) {
        this(other.fileName);
        path = other.path;
        downloaded = other.downloaded;
        status = other.status;
        progress = other.progress;
    }

    /**
     * The shared item that stands for no entry.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
