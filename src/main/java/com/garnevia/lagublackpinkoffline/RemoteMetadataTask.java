package com.garnevia.lagublackpinkoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing more to free.
            }
        }
    }

    /**
     * Title, artist and album of the retriever's source; a missing tag stays empty.
     */
    static TrackMetadata tags(MediaMetadataRetriever retriever) {
        TrackMetadata m = new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        if (artist != null) {
            m.artist = artist;
        }
        if (album != null) {
            m.album = album;
        }
        return m;
    }
}
