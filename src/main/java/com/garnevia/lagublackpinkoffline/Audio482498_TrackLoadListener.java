/*
 * Adapts TrackInfoLoader callbacks to Audio482498: a successful load shows the item's track info,
 * and a load error records the failing path for some reason codes.
 */
package com.garnevia.lagublackpinkoffline;

final class Audio482498_TrackLoadListener implements TrackInfoLoader.TrackLoadListener {
    final Audio482498 audio;
    final AudioItem item;

    Audio482498_TrackLoadListener(final Audio482498 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onLoadError(final String trackFilePath, final int reason) {
        // Reason -3 falls through to -1 and both record the path in lastBad7Html; any other reason
        // leaves it unchanged.
        switch (reason) {
            case -3:
            case -1: {
                this.audio.lastBad7Html = trackFilePath;
            }
        }
    }
}
