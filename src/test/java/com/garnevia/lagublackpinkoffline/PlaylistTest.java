/*
 * Checks Playlist and AudioItem: building from four parallel arrays of uris, titles, descriptions
 * and types, stepping through tracks under each repeat and shuffle mode, comparing playlists and
 * tracks, writing a playlist to a file and loading it back, and parceling an AudioItem. Each test
 * builds its own playlist, mostly through the three helper, so no playlist state carries from one
 * test to the next.
 */
package com.garnevia.lagublackpinkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garnevia.lagublackpinkoffline.Playlist.MoveReason;
import com.garnevia.lagublackpinkoffline.Playlist.RepeatMode;
import com.garnevia.lagublackpinkoffline.Playlist.ShuffleMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a three-track playlist whose uri, title and description arrays are the same names
     * array: two bare names and one http URL at index 1. Repeat and shuffle modes go on the
     * builder before build, so a SHUFFLE playlist already has its shuffleOrder when returned.
     */
    private static Playlist three(RepeatMode repeat, ShuffleMode shuffle) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("list", "List");
        b.repeatMode = repeat;
        b.shuffleMode = shuffle;
        String[] names = {"a.ogg", "http://h/b.mp3", "c.ogg"};
        return b.addTracks(names, names, names, new String[] {"AUDIO", "AUDIO", "AUDIO"}).build();
    }

    @Test
    public void buildsItemsInOrderFromTheFourArrays() throws Exception {
        Resources r = app.getResources();
        // Reads the bundled track list from resources; the loop below opens each file, so any
        // entry naming a missing asset fails this test.
        String[] files = r.getStringArray(R.array.Audio482498_track_files);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        // The builder's path becomes the playlist's playlistId, as asserted below.
        b.path = "Audio482498/playlist_914300_636870_482498";
        Playlist p = b.addTracks(files, r.getStringArray(R.array.Audio482498_track_titles),
                r.getStringArray(R.array.Audio482498_track_descriptions),
                r.getStringArray(R.array.Audio482498_track_types)).build();
        assertTrue(Playlist.isExpandable(app));
        assertEquals("Audio482498/playlist_914300_636870_482498", p.playlistId);
        assertEquals(Playlist.PlaylistBuilder.State.BUILT, b.state);
        assertEquals(files.length, p.size());
        assertEquals("Tone A (440 Hz)", p.getItem(0).title);
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            assertEquals(files[i], p.getUri(i));
            // Every bundled entry must be an asset of type AUDIO with no shareable URL.
            assertTrue(item.isAsset() && !item.hasShareableUrl() && item.type == AudioItem.Type.AUDIO);
            // Opening and closing each uri through the AssetManager proves the file exists; open
            // throws an IOException otherwise, which the test method declares.
            app.getAssets().open(item.uri).close();
        }

        // Covers the three kinds of entry: a bare name (asset), an https URL (remote and
        // shareable), and an http URL typed LIVE_STREAM (remote live stream).
        p = new Playlist.PlaylistBuilder("id", "t").addTracks(
                new String[] {"x.ogg", "https://h/y.mp3", "http://h:8000/live"},
                new String[] {"X", "Y", "Z"}, new String[] {"dx", "dy", "dz"},
                new String[] {"AUDIO", "AUDIO", "LIVE_STREAM"}).build();
        AudioItem asset = p.getItem(0), remote = p.getItem(1), live = p.getItem(2);
        assertEquals("Y", remote.title);
        assertEquals("dz", live.description);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.hasShareableUrl());
        assertTrue(remote.isRemote() && !remote.isAsset() && remote.hasShareableUrl() && !remote.type.isLiveStream());
        assertTrue(live.isRemote() && live.type.isLiveStream());
        // Out-of-range indexes, past the end or negative, return null rather than throwing.
        assertNull(p.getItem(3));
        assertNull(p.getUri(-1));

        // Once cancelled, the builder's build returns null.
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "t");
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.build());
    }

    @Test
    public void movesInSequenceAndStopsOrWrapsAtTheEnds() {
        Playlist p = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // Before any move there is no current track, so movePrevious fails; the first moveNext
        // lands on index 0, where movePrevious still fails.
        assertFalse(p.movePrevious());
        assertTrue(p.moveNext(MoveReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.movePrevious());
        p.setCurrentIndex(2);
        // At the last index with repeat off, moveNext returns false and the index stays at 2.
        assertFalse(p.moveNext(MoveReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.movePrevious());
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 goes to 0, previous from 0 goes back to 2.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.moveNext(MoveReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.movePrevious());
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK: an automatic advance replays the current track (stays at 2), a manual next at
        // the end fails, previous moves to 1 and manual next returns to 2; previous at 0 fails, so
        // this mode does not wrap.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.moveNext(MoveReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveNext(MoveReason.MANUAL));
        assertTrue(p.movePrevious());
        assertTrue(p.moveNext(MoveReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.movePrevious());
    }

    @Test
    public void shuffleHoldsEveryIndexOnceAndSetsThePlayOrder() {
        Playlist p = three(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        // Sorts a copy so the playlist's own shuffleOrder keeps its dealt order; sort(null) uses
        // natural order, and getting 0, 1, 2 proves the order is a permutation of every index.
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
        // Holds the same list object, so the checks below assume moving does not redeal the order.
        List<Integer> order = p.shuffleOrder;
        // From no current track, three automatic moves visit order[0], order[1], order[2] in turn.
        for (int i = 0; i < 3; i++) {
            assertTrue(p.moveNext(MoveReason.AUTOMATIC));
            assertEquals(order.get(i), Integer.valueOf(p.getCurrentIndex()));
        }
        // Repeat off does not wrap at the end of the shuffle order, and previous steps back along
        // that order to order[1] rather than to index minus one.
        assertFalse(p.moveNext(MoveReason.AUTOMATIC));
        assertTrue(p.movePrevious());
        assertEquals(order.get(1), Integer.valueOf(p.getCurrentIndex()));
        // With ALL_TRACKS, next from the last shuffled entry wraps to order[0] and previous wraps
        // back to order[2].
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(order.get(2));
        assertTrue(p.moveNext(MoveReason.MANUAL));
        assertEquals(order.get(0), Integer.valueOf(p.getCurrentIndex()));
        assertTrue(p.movePrevious());
        assertEquals(order.get(2), Integer.valueOf(p.getCurrentIndex()));

        // Shuffle mode set on a playlist built in sequence deals an order before it moves.
        p = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        assertTrue(p.moveNext(MoveReason.MANUAL));
        assertEquals(3, p.shuffleOrder.size());
        assertEquals(p.shuffleOrder.get(0), Integer.valueOf(p.getCurrentIndex()));
    }

    @Test
    public void comparesPlaylistsByIdAndTracksByNormalizedUri() {
        Playlist a = three(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // Same id as a, but a different title and no tracks.
        Playlist b = new Playlist.PlaylistBuilder("list", "Other").build();
        // isSameAs goes by playlistId alone: the differing title and track count do not matter.
        assertTrue(a.isSameAs(b));
        b.playlistId = "other";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));

        // Normalizing trims surrounding whitespace and drops a trailing slash; null becomes the
        // empty string.
        assertEquals("http://h/x", AudioItem.normalizeUri("  http://h/x/ "));
        assertEquals("", AudioItem.normalizeUri(null));
        // x has an uppercase scheme and a trailing slash, yet matches the plain lowercase uri;
        // titles and descriptions are ignored.
        AudioItem x = new AudioItem("X", "", "HTTP://h/x/", AudioItem.Type.AUDIO);
        assertTrue(AudioItem.isSameTrack(x, new AudioItem("Y", "d", "http://h/x", AudioItem.Type.AUDIO)));
        assertFalse(AudioItem.isSameTrack(x, new AudioItem("X", "", "http://h/y", AudioItem.Type.AUDIO)));
        assertFalse(AudioItem.isSameTrack(x, null));
    }

    @Test
    public void fileWrittenLoadsBackTheSamePlaylist() throws Exception {
        // ALL_TRACKS with SHUFFLE and set optional fields make sure non-default modes, the shuffle
        // order and the author and date survive the round trip.
        Playlist p = three(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
        p.folder = "tones";
        p.getItem(1).author = "Me";
        p.getItem(1).date = "2024";
        p.setCurrentIndex(1);
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        // Mode 0 is Context.MODE_PRIVATE, so the file is written to the app's private files
        // directory under the name load is given below.
        try (DataOutputStream s = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            out.write(s);
        }
        // write stamps savedAt with the current wall-clock time in milliseconds; one minute of
        // tolerance absorbs test timing.
        assertTrue(Math.abs(System.currentTimeMillis() - out.savedAt) < 60_000);

        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(app, "p.json");
        assertEquals(Playlist.PlaylistFile.State.LOADED, in.state);
        // The loaded savedAt equals the written one, so the time is read from the file rather than
        // taken at load.
        assertEquals(out.savedAt, in.savedAt);
        Playlist q = new Playlist(in, app);
        // One list comparison across every field prints both sides on a mismatch; the current
        // index 1 comes back, and the rebuilt playlist's state is Stopped.
        assertEquals(Arrays.asList(p.playlistId, p.title, p.folder, p.sourceType, p.advanceMode, p.repeatMode,
                        p.shuffleMode, p.items, p.shuffleOrder, 1, AudioService.State.Stopped),
                Arrays.asList(q.playlistId, q.title, q.folder, q.sourceType, q.advanceMode, q.repeatMode,
                        q.shuffleMode, q.items, q.shuffleOrder, q.getCurrentIndex(), q.state));
        assertEquals("Me", q.getItem(1).author);

        // Loading a file that does not exist throws FileNotFoundException and leaves the state
        // FAILED.
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals(Playlist.PlaylistFile.State.FAILED, missing.state);
        }

        // A file already marked CANCELLED skips reading: savedAt stays 0 even though p.json
        // exists.
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        cancelled.state = Playlist.PlaylistFile.State.CANCELLED;
        cancelled.load(app, "p.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.savedAt);
    }

    @Test
    public void audioItemComesBackWholeFromAParcel() {
        // A LIVE_STREAM item with every optional field set, so the parcel must carry them all.
        AudioItem item = new AudioItem("T", "D", "http://h/live", AudioItem.Type.LIVE_STREAM);
        item.author = "A";
        item.publisher = "P";
        item.date = "2024-01-01";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound before reading.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, back);
        assertEquals(AudioItem.Type.LIVE_STREAM, back.type);
    }
}
