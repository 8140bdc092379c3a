package com.garnevia.lagublackpinkoffline;

/**
 * What the audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheContract {

    /**
     * Told each time the status of a cache entry is set.
     */
    interface StatusListener {
        /**
         * Called on the thread that set the status, which may be a helper service's worker thread.
         */
        void onStatusChanged(String aFileName, CacheItem.CacheStatus aStatus);
    }
}
