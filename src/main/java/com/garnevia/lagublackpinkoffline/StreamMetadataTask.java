package com.garnevia.lagublackpinkoffline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page, /7.html on the stream's host and port, whose body is
 * {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MS = 15000;

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(String streamUri) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // Keeps the stream's protocol, host and port and replaces only the path. A url without
            // a port passes -1, which keeps the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast server answers a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 gives empty metadata.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(Streams.readText(in));
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page without its tags, split into its seven fields; the song title keeps its commas.
     */
    private static TrackMetadata parse(String page) {
        // For example, "<body>12,1,40,100,33,128,Artist - Song, Live</body>" gives seven fields,
        // and the title is "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata m = new TrackMetadata(fields[6].trim());
            m.currentListeners = Integer.parseInt(fields[0].trim());
            m.status = Integer.parseInt(fields[1].trim());
            m.peakListeners = Integer.parseInt(fields[2].trim());
            m.maxListeners = Integer.parseInt(fields[3].trim());
            m.uniqueListeners = Integer.parseInt(fields[4].trim());
            m.bitrate = Integer.parseInt(fields[5].trim());
            return m;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
