/*
 * Runnable that shows track info from the AudioItem alone, with artist, album and year left blank.
 * It first removes dialog 3 and clears the metadata task and pending item, then shows dialog 2 and
 * logs the event.
 */
package com.garnevia.lagublackpinkoffline;

final class Audio482498_TrackInfoFallback implements Runnable {
    final Audio482498 audio;
    final AudioItem item;

    Audio482498_TrackInfoFallback(final Audio482498 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll position starts at 0 for each newly shown track.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logInfoEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
