package com.garnevia.lagublackpinkoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a cursor on the current one, played in sequence or in a shuffled order and
 * repeated as its repeat mode says. Built from the app's resource arrays by {@link PlaylistBuilder}
 * and kept between runs as a JSON {@link PlaylistFile}.
 */
public class Playlist {
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum MoveReason {
        MANUAL, AUTOMATIC
    }

    public List<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public String playlistId;
    public String title;
    /**
     * The assets folder the asset tracks are in; null for the assets root.
     */
    public String folder;
    public String ownerClassName;
    public PlaylistBuilder.Source sourceType;
    public int sortOrder;
    public AdvanceMode advanceMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no current track. moveNext then goes to the first track in play order, and
     * getCurrentItem gives null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a loaded file holds; the file already has everything, so the context is unused.
     */
    Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        playlistId = p.playlistId;
        title = p.title;
        folder = p.folder;
        ownerClassName = p.ownerClassName;
        sourceType = p.sourceType;
        sortOrder = p.sortOrder;
        advanceMode = p.advanceMode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        currentIndex = p.currentIndex;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any value is accepted. An out-of-range index acts like -1 in moveNext and movePrevious.
     */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order. A track repeated by ONE_TRACK stays current when it
     * ends by itself; past the last track ALL_TRACKS starts over, and otherwise nothing moves.
     *
     * @return true when there is a track to play at the new index
     */
    public boolean moveNext(MoveReason reason) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK holds only on an automatic advance, so a manual next still moves on. With no
        // valid current track, the move goes on as usual.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == MoveReason.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        // For example, with shuffleOrder [2, 0, 1] and current index 0, position 1 + 1 = 2 gives
        // index 1. Sequentially, index 1 of 3 gives index 2.
        int position = positionOf(currentIndex) + 1;
        if (position < size()) {
            currentIndex = indexAt(position);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
            return true;
        }
        // With OFF at the end, currentIndex is left unchanged.
        return false;
    }

    /**
     * Moves to the previous track in play order; before the first one only ALL_TRACKS goes on, to
     * the last track.
     */
    public boolean movePrevious() {
        if (size() == 0) {
            return false;
        }
        // With no current track, the position is -1. OFF then returns false, and ALL_TRACKS goes
        // to the last track.
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = indexAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Deals a new play order holding every track index once.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // Each call deals a fresh random order, so reshuffling changes the play order of a
        // playlist already in progress.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The place of a track index in play order (-1 for none). A shuffle order that does not fit
     * the tracks, as when the shuffle mode is set on a playlist loaded unshuffled, is dealt anew.
     */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        // Only the size is compared. An order of the right size is kept as it is.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        // This is -1 when the index is not in the order, which moveNext treats like no current
        // track.
        return shuffleOrder.indexOf(index);
    }

    private int indexAt(int position) {
        // position must lie in 0..size()-1, and the callers only pass such values.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && Objects.equals(playlistId, other.playlistId);
    }

    /**
     * Whether the app's playlist is rebuilt from its resources (and saved) by the playlist manager.
     */
    public static boolean isExpandable(Context c) {
        return c.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Called before two playlists are compared field by field; their fields and items compare as
     * they are, so nothing needs preparing.
     */
    public static void prepareComparison() {
    }

    /**
     * Builds a playlist from the app's parallel track arrays (files, titles, descriptions, types).
     */
    public static class PlaylistBuilder {
        public enum Source {
            RESOURCES
        }

        public enum State {
            PREPARING, BUILDING, BUILT, CANCELLED
        }

        /**
         * Becomes the playlist's id.
         */
        public String path;
        public String title;
        public String folder;
        public String ownerClassName;
        public Source source = Source.RESOURCES;
        public int sortOrder;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile State state = State.PREPARING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A builder for a playlist the given context (the screen) owns.
         */
        public PlaylistBuilder(Context c) {
            // Only the owner is set, so path, and with it the playlist id, stays null until
            // assigned.
            ownerClassName = c.getClass().getName();
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.path = playlistId;
            this.title = title;
        }

        /**
         * Adds one track per file name, with the title, description and type (an
         * {@link AudioItem.Type} name) at the same index; stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            // This is set before the loop, so a concurrent cancel() can still overwrite it.
            state = State.BUILDING;
            // titles, descriptions and types must be at least as long as files. A type that is not
            // an AudioItem.Type name throws IllegalArgumentException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * @return the playlist, or null when the build was cancelled
         */
        public Playlist build() {
            // Cancellation is checked only here, so a cancel arriving during the copy below still
            // returns a playlist.
            if (isCancelled()) {
                return null;
            }
            Playlist p = new Playlist();
            p.playlistId = path;
            p.title = title;
            p.folder = folder;
            p.ownerClassName = ownerClassName;
            p.sourceType = source;
            p.sortOrder = sortOrder;
            p.advanceMode = advanceMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // This is a copy, so tracks added to the builder later do not change the built
            // playlist.
            p.items = new ArrayList<>(items);
            // A sequential playlist keeps an empty shuffleOrder. positionOf deals one if the mode
            // later becomes SHUFFLE.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            state = State.BUILT;
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON text (UTF-8) in one of the app's private files, with the time it
     * was written.
     */
    public static class PlaylistFile {
        public enum State {
            LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * This is volatile because cancel may be set from another thread while load runs.
         */
        public volatile State state;
        public long savedAt;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        /**
         * Reads the private file {@code filename}; a file cancelled before or while reading is
         * left unread.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void load(Context c, String filename) throws IOException {
            if (isCancelled()) {
                // The state stays CANCELLED, and playlist and savedAt keep their earlier values.
                return;
            }
            state = State.LOADING;
            try (InputStream in = c.openFileInput(filename)) {
                String text = Streams.readText(in);
                // A cancel that lands while the text is being read discards it unparsed.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                savedAt = json.getLong("savedAt");
                state = State.LOADED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes the playlist and the current time as its save time.
         */
        public void write(DataOutputStream out) throws IOException {
            // savedAt is set before writing and stays set even when the write fails.
            savedAt = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("savedAt", savedAt);
                // The raw UTF-8 bytes are written with no length prefix, so the stream holds only
                // the JSON text.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // org.json drops a key put with a null value. string() reads a missing key as
                // null, so null fields survive the round trip.
                items.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("uri", item.uri)
                        .put("author", item.author)
                        .put("publisher", item.publisher)
                        .put("date", item.date)
                        .put("type", name(item.type)));
            }
            return new JSONObject()
                    .put("id", p.playlistId)
                    .put("title", p.title)
                    .put("folder", p.folder)
                    .put("ownerClassName", p.ownerClassName)
                    .put("source", name(p.sourceType))
                    .put("sortOrder", p.sortOrder)
                    .put("advanceMode", name(p.advanceMode))
                    .put("shuffleMode", name(p.shuffleMode))
                    .put("repeatMode", name(p.repeatMode))
                    .put("currentIndex", p.currentIndex)
                    .put("shuffleOrder", new JSONArray(p.shuffleOrder))
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.playlistId = string(json, "id");
            p.title = string(json, "title");
            p.folder = string(json, "folder");
            p.ownerClassName = string(json, "ownerClassName");
            p.sourceType = constant(json, "source", PlaylistBuilder.Source.class);
            // sortOrder, currentIndex, shuffleOrder and items must be present, or the load fails
            // as not a playlist.
            p.sortOrder = json.getInt("sortOrder");
            p.advanceMode = constant(json, "advanceMode", AdvanceMode.class);
            p.shuffleMode = constant(json, "shuffleMode", ShuffleMode.class);
            p.repeatMode = constant(json, "repeatMode", RepeatMode.class);
            // This is not checked against the items. An index out of range behaves like -1 when
            // moving.
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "title"), string(o, "description"), string(o, "uri"),
                        constant(o, "type", AudioItem.Type.class));
                item.author = string(o, "author");
                item.publisher = string(o, "publisher");
                item.date = string(o, "date");
                p.items.add(item);
            }
            return p;
        }

        private static String name(Enum<?> e) {
            return e == null ? null : e.name();
        }

        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        /**
         * The enum constant named under the key, null when none is.
         */
        private static <E extends Enum<E>> E constant(JSONObject o, String key, Class<E> type) throws JSONException {
            String value = string(o, key);
            // An unknown name throws IllegalArgumentException, which load reports as not a
            // playlist file.
            return value == null ? null : Enum.valueOf(type, value);
        }
    }
}
