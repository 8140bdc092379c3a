/*
 * Receives track metadata for an AudioItem and fills the track info fields on Audio482498. The
 * title and description come from the item, and artist and album come from the metadata. It then
 * removes dialog 3, clears the metadata task and pending item, and shows dialog 2.
 */
package com.garnevia.lagublackpinkoffline;

final class Audio482498_TrackMetadataListener implements TrackMetadataListener {
    final Audio482498 audio;
    final AudioItem item;

    Audio482498_TrackMetadataListener(final Audio482498 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(final TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist and album empty rather than keeping values from the
        // previous track.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
        }

        // Year is always blank on this path, even when metadata is present.
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
        // The label MediaMetadata tells this path apart from the AssetFileDescriptor error label
        // logged by the fallback.
        Analytics.logInfoEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
