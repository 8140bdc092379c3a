package com.garnevia.lagublackpinkoffline;

/**
 * Fallback when metadata cannot be read: shows the dialog with only title and description.
 */
final class Audio482498$18 implements Runnable {
    final Audio482498 audio;
    final AudioItem item;

    Audio482498$18(final Audio482498 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio482498.access$4500(this.audio);
        Audio482498.access$4700(this.audio);
        this.audio.infoTitle = this.item.title;
        // Cleared so fields from a previous track do not leak into this dialog.
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoYear = "";
        this.audio.infoDescription = this.item.description;
        Audio482498.access$4300(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
