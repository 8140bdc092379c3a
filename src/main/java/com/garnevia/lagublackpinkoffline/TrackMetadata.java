package com.garnevia.lagublackpinkoffline;

/**
 * What is known about a track besides its playlist entry: the song title, artist and album from
 * the file's tags, or the figures a Shoutcast stream reports in its /7.html page.
 */
public class TrackMetadata {
    /**
     * Every empty result is this one object, so its public fields must never be set.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String songTitle;
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String artist = "";
    public String album = "";

    TrackMetadata(String songTitle) {
        // Null becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /**
     * The shared instance that stands for no metadata; callers compare with it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
