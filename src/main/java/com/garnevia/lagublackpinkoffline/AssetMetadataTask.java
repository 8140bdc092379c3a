package com.garnevia.lagublackpinkoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets; the task closes the descriptor it is
 * given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return tags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            // This runs on success and failure alike, so the retriever is released and the
            // descriptor closed every time.
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
                // Nothing more to free.
            }
        }
    }
}
