/*
 * Plays playlists built from resources through AudioService under Robolectric's ShadowMediaPlayer,
 * with the service bound as the activity binds it, and drives the playlist manager service through
 * its intents. Every local broadcast from the player and the manager is recorded as the last
 * segment of its action plus the first of four string extras found. expect() can therefore compare
 * whole sequences and then clear them. Media timing is simulated: each source lasts 1000 ms,
 * STREAM raises an error 100 ms in, and BROKEN throws when it is set. idle() advances the main
 * looper and then runs the host.
 */
package com.garnevia.lagublackpinkoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String A = "com.garnevia.lagublackpinkoffline.audio.action.";
    private static final String X = "com.garnevia.lagublackpinkoffline.extra.";
    private static final String M = "com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.";
    private static final String MX = "com.garnevia.lagublackpinkoffline.PlaylistManager.extra.";
    private static final String ID = "Audio482498/playlist_914300_636870_482498";
    private static final String FILE = "Audio482498_playlist.json";
    private static final String STREAM = "http://radio.example/live";
    private static final String BROKEN = "http://radio.example/broken";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> heard = new ArrayList<>();
    /**
     * Each created player's shadow is appended, so tests can count players and read the last one's
     * state.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // A 1000 ms source that schedules an error at 100 ms; the provider returns it only for
        // STREAM and a plain 1000 ms source for everything else.
        MediaInfo failing = new MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(ds ->
                ds.equals(DataSource.toDataSource(STREAM)) ? failing : new MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The manager's current playlist is static, so it is cleared here to keep earlier tests
        // from leaking into this one.
        Audio482498_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.garnevia.lagublackpinkoffline.broadcast." + a);
        }
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(M + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle e = intent.getExtras();
                String value = null;
                for (String key : new String[] {X + "STATE", X + "NOW_PLAYING_TEXT", X + "ERROR_MESSAGE", MX + "STATUS"}) {
                    // Once a value is found, later keys are skipped, so the earlier keys win; a
                    // STATE extra of Playing records as "STATE_CHANGED:Playing".
                    value = value == null && e != null ? e.getString(key) : value;
                }
                String action = intent.getAction();
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (value == null ? "" : ":" + value));
            }
        }, filter);
        // Bound as the activity binds it.
        host.bindable(AudioService.class, A + "START");
        app.bindService(new Intent(A + "START", null, app, AudioService.class).putExtra(X + "PLAYER_TYPE", 0),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The service instance is taken from the binder's serviceRef once the
                        // connection is delivered during host.run().
                        service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.run();
    }

    @After
    public void tearDown() {
        host.destroyAll();
    }

    /**
     * Built from the four resource arrays with automatic advance; the tests treat the result as
     * five tracks, indexes 0 to 4.
     */
    private Playlist tones() {
        Resources r = app.getResources();
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ID, "Tones");
        b.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        return b.addTracks(r.getStringArray(R.array.Audio482498_track_files), r.getStringArray(R.array.Audio482498_track_titles),
                r.getStringArray(R.array.Audio482498_track_descriptions), r.getStringArray(R.array.Audio482498_track_types)).build();
    }

    /** Sends an action as the activity does; a TRACK_INDEX when index is 0 or more. */
    private void send(String action, int index) {
        Intent intent = new Intent(A + action, null, app, AudioService.class);
        if (index >= 0) {
            // PLAYER_TYPE 0 is sent only together with a track index, as the activity sends it.
            intent.putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 0);
        }
        app.startService(intent);
        host.run();
    }

    private void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private void manager(String action, String filename, long maxAge) {
        Intent intent = new Intent(M + "action." + action, null, app, Audio482498_PlaylistManager.class);
        // The file name and maximum age are always sent together; SAVE and CANCEL without a file
        // name carry neither.
        if (filename != null) {
            intent.putExtra(MX + "FILENAME", filename).putExtra(MX + "MAX_AGE_MILLISECS", maxAge);
        }
        app.startService(intent);
    }

    private void expect(String... broadcasts) {
        assertEquals(Arrays.asList(broadcasts), heard);
        heard.clear();
    }

    @Test
    public void playsTheTrackAsked() {
        Playlist playlist = tones();
        service.setPlaylist(playlist);
        send("PLAY", 1);
        expect("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Tone C (523 Hz)", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing");
        assertEquals(AudioService.State.Playing, playlist.state);
        // The 1000 ms duration comes from the MediaInfo set in setUp, and 400 ms of looper time
        // advances the position by exactly 400.
        assertEquals(1000, service.getDuration());
        idle(400);
        assertEquals(400, service.getPosition());
    }

    @Test
    public void pausesResumesStopsAndMoves() {
        Playlist playlist = tones();
        service.setPlaylist(playlist);
        send("PLAY", 0);
        idle(300);
        send("PAUSE", -1);
        idle(500);
        assertEquals(AudioService.State.Paused, playlist.state);
        send("PLAY", playlist.getCurrentIndex());
        idle(100);
        // 300 ms before the pause plus 100 ms after resuming gives 400; the 500 ms spent paused
        // does not count, and the same player is reused.
        assertEquals(400, service.getPosition());
        assertEquals(1, players.size());
        send("NEXT", -1);
        send("NEXT", -1);
        send("PREVIOUS", -1);
        // NEXT, NEXT, PREVIOUS from index 0 lands on index 1, which is Tone C.
        assertEquals("Tone C (523 Hz)", service.getNowPlayingText());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle order 2, 1, 4, 0, 3, NEXT from index 1 moves to 4, and two PREVIOUS steps go
        // back through 1 to 2.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 1, 4, 0, 3));
        send("NEXT", -1);
        assertEquals(4, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        heard.clear();
        send("STOP", -1);
        expect("STATE_CHANGED:Stopped");
        // Stopping releases the player and reports -1 for both position and duration.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist playlist = tones();
        service.setPlaylist(playlist);
        send("PLAY", 3);
        // 1050 ms passes the 1000 ms track end, so automatic advance moves from track 3 to track
        // 4, and the next end, on the last track, stops playback.
        idle(1050);
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(1000);
        assertTrue(service.isStopped());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 4);
        idle(1050);
        // With ALL_TRACKS, the end of the last track wraps around to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        heard.clear();
        idle(1000);
        // With ONE_TRACK, track 0 is restarted, so the full change sequence is heard again.
        expect("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Tone A (440 Hz)", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing");
        playlist.advanceMode = Playlist.AdvanceMode.MANUAL;
        // With MANUAL advance, a track's end stops playback even though repeat mode is still
        // ONE_TRACK.
        idle(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackReportsError() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("broken", "Broken");
        Playlist playlist = b.addTracks(new String[] {"missing.ogg", BROKEN, STREAM, "tone_a440.ogg"},
                new String[] {"Missing", "Broken", "Stream", "Tone"}, new String[4],
                new String[] {"AUDIO", "AUDIO", "LIVE_STREAM", "AUDIO"}).build();
        service.setPlaylist(playlist);
        for (int i = 0; i < 2; i++) {
            // A missing asset and a source whose setup throws both report "Cannot play" with the
            // track's title and leave the playlist Stopped.
            send("PLAY", i);
            assertEquals("ERROR:Cannot play " + playlist.getItem(i).title, heard.get(heard.size() - 1));
            assertEquals(AudioService.State.Stopped, playlist.state);
        }
        // A stream the player fails on is opened again twice before the error.
        send("PLAY", 2);
        heard.clear();
        idle(500);
        // Within 500 ms the failing stream is expected to be prepared twice, counted after the
        // clear, before the error is reported.
        assertEquals(2, heard.stream().filter("STATE_CHANGED:Preparing"::equals).count());
        assertEquals("ERROR:Cannot play Stream", heard.get(heard.size() - 1));
        assertTrue(service.isStopped());
        // Asset tracks are opened under the playlist's folder.
        playlist.folder = "elsewhere";
        send("PLAY", 3);
        assertEquals("ERROR:Cannot play Tone", heard.get(heard.size() - 1));
    }

    @Test
    public void managerLoadsExpandsAndSaves() throws InterruptedException {
        manager("LOAD", FILE, 86400000L);
        host.run();
        // Nothing has been saved yet, so the first load reports NOT_FOUND.
        expect("PLAYLIST_NOT_LOADED:NOT_FOUND");
        // Built as the activity's expandPlaylist builds it; the service plays it.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.path = ID;
        b.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        Audio482498_PlaylistManager.setCurrentPlaylist(b.build());
        service.setPlaylist(Audio482498_PlaylistManager.getCurrentPlaylist());
        // Expansion reads the four resource arrays and saves afterwards, which yields EXPANDED
        // then SAVED, and the expanded playlist is the same object the service plays.
        Intent expand = new Intent(M + "action.EXPAND", null, app, Audio482498_PlaylistManager.class)
                .putExtra(MX + "FILES_RES_ID", R.array.Audio482498_track_files)
                .putExtra(MX + "TITLES_RES_ID", R.array.Audio482498_track_titles)
                .putExtra(MX + "DESCRIPTIONS_RES_ID", R.array.Audio482498_track_descriptions)
                .putExtra(MX + "TRACK_TYPES_RES_ID", R.array.Audio482498_track_types)
                .putExtra(MX + "FILENAME", FILE).putExtra(MX + "SAVE_AFTER_EXPANDING", true);
        app.startService(expand);
        host.run();
        expect("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = Audio482498_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertSame(expanded, service.getPlaylist());
        // A loaded copy replaces the one the service plays, at the track it plays.
        send("PLAY", 3);
        manager("LOAD", FILE, 60000L);
        host.run();
        // A 60-second maximum age on a file saved moments before gives FRESH, and the loaded
        // playlist keeps track 3 and the Playing state.
        assertEquals(PlaylistStatus.FRESH, Audio482498_PlaylistManager.getStatus(app));
        Playlist loaded = Audio482498_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, service.getPlaylist());
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, loaded.state);
        heard.clear();
        // The 20 ms wait makes the file older than the 10 ms maximum age, so that load reports
        // STALE.
        Thread.sleep(20);
        manager("LOAD", FILE, 10L);
        // A SAVE without a file name is expected to fail with ERROR_SAVING.
        manager("SAVE", null, 0);
        host.run();
        expect("PLAYLIST_NOT_LOADED:STALE", "ERROR:ERROR_SAVING");
        // The manager's worker thread waits until CANCEL has reached the service.
        host.service(Audio482498_PlaylistManager.class);
        // Pausing the looper of each live thread whose name contains PlaylistManager holds the
        // queued LOAD back, so only the cancellation is reported.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && looper.getThread().getName().contains("PlaylistManager")) {
                shadowOf(looper).pause();
            }
        }
        manager("LOAD", FILE, 0L);
        manager("CANCEL", null, 0);
        host.run();
        expect("ERROR:CANCELLED_LOADING");
    }

    @Test
    public void playWithoutPlaylistLoadsIt() {
        Audio482498_PlaylistManager.setCurrentPlaylist(tones());
        manager("SAVE", FILE, 0);
        host.run();
        Audio482498_PlaylistManager.setCurrentPlaylist(null);
        // The activity's download autoplay intent, sent to a service with no playlist.
        Intent load = Audio482498_PlaylistManager.createLoadIntent(app, FILE);
        // PLAY carries track index 2, the playlist id and a PendingIntent to load the saved file;
        // the service is expected to use it to load the playlist and start Tone E.
        app.startService(new Intent(A + "PLAY", null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYLIST_ID", ID)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        host.run();
        assertSame(Audio482498_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("Tone E (659 Hz)", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
