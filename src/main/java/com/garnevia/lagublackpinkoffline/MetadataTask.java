package com.garnevia.lagublackpinkoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata in the background and hands it to a listener on the main thread; a
 * cancelled task hands nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    /**
     * Receives the metadata, or {@link TrackMetadata#empty()} when none could be read.
     */
    public interface Listener {
        void onMetadataReady(TrackMetadata m);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(P... sources) {
        // Only the first source is read. A call with no sources hands the listener the empty
        // metadata.
        return sources.length == 0 ? TrackMetadata.empty() : read(sources[0]);
    }

    /**
     * The metadata of the one source given to execute.
     */
    abstract TrackMetadata read(P source);

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataReady(metadata);
    }

    /**
     * Title (as the song title), artist and album of the retriever's source; a missing tag stays
     * empty, and a source with none of the three gives {@link TrackMetadata#empty()}.
     */
    static TrackMetadata tags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // Null is what the retriever gives for an absent tag.
        if (title == null && artist == null && album == null) {
            return TrackMetadata.empty();
        }
        // The title may still be null here when only the artist or album is tagged.
        TrackMetadata m = new TrackMetadata(title);
        if (artist != null) {
            m.artist = artist;
        }
        if (album != null) {
            m.album = album;
        }
        return m;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Newer platform levels declare IOException on release(). The retriever is finished
            // with either way, so the exception is dropped.
            retriever.release();
        } catch (IOException ignored) {
            // Nothing more to free.
        }
    }
}
