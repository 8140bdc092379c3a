package com.garnevia.lagublackpinkoffline;

import android.os.AsyncTask;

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
}
