package com.garnevia.lagublackpinkoffline;

/**
 * Receives a track's metadata once it has been read.
 */
public interface TrackMetadataListener {
    void onInfoReady(TrackMetadata metadata);
}
