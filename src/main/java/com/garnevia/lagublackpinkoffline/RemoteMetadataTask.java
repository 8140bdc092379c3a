/*
 * Reads a remote track's tags with MediaMetadataRetriever: read opens the url, passes the
 * retriever to the inherited tags helper, and returns the shared empty metadata when the retriever
 * throws.
 */
package com.garnevia.lagublackpinkoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a remote url.
 */
public class RemoteMetadataTask extends MetadataTask<String> {
    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return tags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            // Runs on success and failure alike, so the retriever always reaches release.
            release(retriever);
        }
    }
}
