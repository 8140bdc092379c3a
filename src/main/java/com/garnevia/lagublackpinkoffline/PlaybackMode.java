package com.garnevia.lagublackpinkoffline;

/**
 * How a remote track is played: streamed as it plays, or downloaded first.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD
}
