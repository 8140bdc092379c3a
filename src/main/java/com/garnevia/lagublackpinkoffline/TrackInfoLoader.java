package com.garnevia.lagublackpinkoffline;

/**
 * Holds the callback through which a loaded track's info is handed to the screen.
 */
public final class TrackInfoLoader {
    /**
     * Not instantiable; the class only hosts the listener interface.
     */
    private TrackInfoLoader() {
    }

    /**
     * Receives a track's info, or why it could not be loaded.
     */
    public interface TrackLoadListener {
        void onLoaded(TrackMetadata trackInfo);

        void onLoadError(String path, int reason);
    }
}
