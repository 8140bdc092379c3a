/*
 * Checks the two metadata tasks, each of which hands its result to a callback that stores it in
 * the received field. StreamMetadataTask is pointed at a loopback HttpServer serving a
 * comma-separated status page. AssetMetadataTask gets an asset descriptor whose tags come from
 * Robolectric's shadow retriever. Each test calls host.run() after starting a task and before
 * reading received.
 */
package com.garnevia.lagublackpinkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private final ServiceHost host = new ServiceHost();
    private TrackMetadata received;

    private TrackMetadata stream(String uri) {
        // Reset first, so a task that never calls back yields null rather than the previous
        // result.
        received = null;
        new StreamMetadataTask(m -> received = m).execute(uri);
        host.run();
        return received;
    }

    @Test
    public void streamReadsShoutcastPageOrGivesEmpty() throws Exception {
        // A one-element array lets the handler's lambda serve a page the test can swap between
        // requests.
        String[] page = {"<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, while the task is given a URI ending in /stream, so the task
        // must request /7.html on the same host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            TrackMetadata m = stream(uri);
            // The first six fields map to listeners 12, status 1, peak 40, max 100, unique 9 and
            // bitrate 128, and everything after them, comma included, becomes the title.
            assertEquals("Artist - Song, Live", m.getSongTitle());
            assertEquals(12, m.currentListeners);
            assertEquals(1, m.status);
            assertEquals(40, m.peakListeners);
            assertEquals(100, m.maxListeners);
            assertEquals(9, m.uniqueListeners);
            assertEquals(128, m.bitrate);

            // A non-numeric field is expected to yield the shared empty instance, which is why
            // assertSame is used.
            page[0] = "<html><body>12,1,forty</body></html>";
            assertSame(TrackMetadata.empty(), stream(uri));
        } finally {
            server.stop(0);
        }
        int closedPort;
        // Binding and then closing a socket gives a port with no listener, so the connection fails
        // and the result is also empty.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertSame(TrackMetadata.empty(), stream("http://127.0.0.1:" + closedPort + "/stream"));
    }

    @Test
    public void assetTaskHandsOverTheTrackTagsOrEmptyWithoutTags() throws Exception {
        String track = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Audio482498_track_files)[0];
        new AssetMetadataTask(m -> received = m).execute(RuntimeEnvironment.getApplication().getAssets().openFd(track));
        host.run();
        // With no metadata registered for this source, the task returns the empty instance.
        assertSame(TrackMetadata.empty(), received);

        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(track);
        // The DataSource is built from the same descriptor, offset and length the task receives,
        // so the shadow retriever matches the tags to it.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        new AssetMetadataTask(m -> received = m).execute(fd);
        host.run();
        assertEquals("Tone", received.getSongTitle());
        assertEquals("Maker", received.artist);
        assertEquals("Tones", received.album);
    }
}
