package com.garnevia.lagublackpinkoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, driven by its start intents, and tells the
 * app what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused let the player
     * be queried.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.garnevia.lagublackpinkoffline.audio.action.";
    private static final String EXTRA = "com.garnevia.lagublackpinkoffline.extra.";
    private static final String BROADCAST = "com.garnevia.lagublackpinkoffline.broadcast.";

    /**
     * Times a stream is opened again after the player fails on it, before ERROR is reported.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The instance running, which playlistLoaded and playlistExpanded hand new playlists to.
     * Only touched on the main thread.
     */
    private static AudioService running;

    /**
     * Stream retries made since a caller last set it to 0.
     */
    public int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * The track the player holds; null when stopped.
     */
    private AudioItem currentItem;
    /**
     * A PLAY that waits for its playlist to be loaded: the playlist's id and the track's index.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The latest instance created; the static hand-offs reach the service through it.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (playlist != null) {
            playlist.state = State.Stopped;
        }
        // Cleared only when it still points here, so a newer instance is kept.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                // Ignored in any other state, Preparing included.
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.MoveReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                playCurrent();
            }
        }
        // The service is not restarted after being killed; it takes a new start intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * Plays the intent's track of the playlist, or resumes the paused one. Without a playlist it
     * takes the manager's current one when the ids match, or has the playlist file loaded first.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (playlist == null) {
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            Playlist current = Audio482498_PlaylistManager.getCurrentPlaylist();
            // Without an id the request cannot be matched and is dropped.
            if (id == null) {
                return;
            } else if (current != null && id.equals(current.playlistId)) {
                setPlaylist(current);
            } else {
                // The playlist is loaded first; playlistLoaded then plays the track held in
                // pendingIndex.
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                        // Recorded only after send succeeds; a cancelled intent leaves nothing
                        // waiting.
                        autoPlay = true;
                        pendingPlaylistId = id;
                        pendingIndex = index;
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = false;
                    }
                }
                return;
            }
        }
        // No index given falls back to the current track, or to 0 when the current index is -1.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track while not stopped resumes when paused and is otherwise left playing,
        // rather than starting over.
        if (state != State.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Opens the playlist's current track in a new player and prepares it; onPrepared starts it.
     */
    private void playCurrent() {
        // The old player goes first, so its late callbacks fail the mp == player checks.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; with no folder,
                // "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty()
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns; the player keeps
                    // its own hold on the source.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player may start; callbacks from a released one are ignored.
        if (mp == player) {
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * At a track's end an AUTOMATIC playlist goes on as its repeat mode says; else it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
                && playlist.moveNext(Playlist.MoveReason.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            // Only remote streams are retried; from a count of 0, with MAX_RETRIES 2, a stream is
            // opened at most three times before ERROR.
            if (isStreaming() && retryCount < MAX_RETRIES) {
                retryCount++;
                playCurrent();
            } else {
                fail();
            }
        }
        // Returning true marks the error handled, so onCompletion is not called as well.
        return true;
    }

    /**
     * Stops on a track that cannot be played and says so; Stopped goes first so the message is
     * what the screen keeps.
     */
    private void fail() {
        // Read before stop clears currentItem.
        String title = currentItem.title;
        stop();
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing, title)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        // Ends the service; onDestroy then clears running.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so screens reading it see the same state.
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The replaced playlist is marked Stopped, and the new one takes the service's state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.state = State.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    /**
     * Off drops a PLAY that still waits for its playlist to be loaded.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    private boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public int getPosition() {
        // -1 when there is no prepared player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Sent only when a seek was made.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return currentItem == null ? getString(R.string.no_track) : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF, and SEQUENTIAL below, stand in when there is no playlist.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * The manager loaded a playlist file: a running service playing that playlist takes the new
     * copy, and one waiting for it plays the track it was asked for.
     */
    static void playlistLoaded(final Playlist loaded) {
        // Posted to the main thread, the only thread that touches running.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = running;
            if (service == null || loaded == null) {
                return;
            }
            if (service.playlist == null && service.autoPlay
                    && loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                // Cleared before play, so a second load of the same id does not restart playback.
                service.autoPlay = false;
                service.setPlaylist(loaded);
                // The intent carries only the index; the playlist is already set, so no id is
                // needed.
                service.play(new Intent().putExtra(EXTRA + "TRACK_INDEX", service.pendingIndex));
            } else {
                service.adopt(loaded);
            }
        });
    }

    /**
     * The manager expanded the given playlist; the expanded copy is its current playlist by the
     * time this runs on the main thread.
     */
    static void playlistExpanded(final Playlist old) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Playlist expanded = Audio482498_PlaylistManager.getCurrentPlaylist();
            // Only a different copy of the same playlist is taken.
            if (running != null && expanded != null && expanded != old && expanded.isSameAs(old)) {
                running.adopt(expanded);
            }
        });
    }

    /**
     * Takes a new copy of the playlist played, at the same current index.
     */
    private void adopt(Playlist copy) {
        if (playlist != null && playlist != copy && playlist.isSameAs(copy)) {
            int index = playlist.getCurrentIndex();
            // The index carries over only when the copy has it; otherwise the copy keeps its own.
            if (copy.isValidIndex(index)) {
                copy.setCurrentIndex(index);
            }
            setPlaylist(copy);
        }
    }
}
