package com.garnevia.lagublackpinkoffline;

/**
 * Fills the track info fields from metadata and shows the info dialog.
 */
final class Audio482498$17 implements TrackMetadataListener {
    final Audio482498 audio;
    final AudioItem item;

    Audio482498$17(final Audio482498 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(final TrackMetadata mm) {
        // Dialog 3 is dismissed before dialog 2 is shown, so only one of the two is up at a time.
        this.audio.removeDialog(3);
        Audio482498.access$4500(this.audio);
        this.audio.infoTitle = this.item.title;
        String text2;
        String text1;
        String text;
        // Null metadata leaves artist, album and genre empty rather than keeping values from the
        // previous track.
        if (mm != null) {
            text1 = mm.artist;
            text2 = mm.album;
            text = mm.genre;
            this.audio.infoArtist = text1;
            this.audio.infoAlbum = text2;
            this.audio.infoGenre = text;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }

        // The year is always cleared here; metadata never supplies it.
        this.audio.infoYear = "";
        this.audio.infoDescription = this.item.description;
        Audio482498.access$4300(this.audio);
        // Set before showDialog so the dialog sees the info as shown.
        this.audio.trackInfoShown = true;
        Audio482498.access$4700(this.audio);
        this.audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
