/*
 * Background service that runs playlist LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in SharedPreferences, so other components can poll progress through the static
 * getStatus helpers without binding. The static currentPlaylist links the actions: LOAD sets it;
 * EXPAND reads it, builds a version with tracks from string-array resources and replaces it; SAVE
 * writes it. EXPAND and SAVE therefore depend on an earlier LOAD or setCurrentPlaylist. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the in-flight file or builder that
 * the worker checks.
 */
package com.garnevia.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482498_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus also mirrors it to preferences.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by CANCEL and never reset here, so later LOAD or EXPAND intents handled by this
     * instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * File object of the load or save in progress, replaced by each loadPlaylist and savePlaylist
     * call; the main thread may mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Builder of the current EXPAND; assigned only in the EXPAND branch and cancelled from the
     * main thread on CANCEL or destroy.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so it is shared with every caller of the accessors; the handlers read and replace it
     * on the worker thread.
     */
    private static Playlist currentPlaylist;

    public Audio482498_PlaylistManager() {
        super("Audio482498_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        return;
    }

    @Override
    public void onDestroy() {
        // A load or save still marked as running is set to cancelled, except while status is
        // SAVING, in which case its state is left as it is.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                ((playlistFile.state == Playlist.PlaylistFile.State.LOADING) ||
                        (playlistFile.state == Playlist.PlaylistFile.State.SAVING))) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if ((playlistBuilder != null) && ((playlistBuilder.state == Playlist.PlaylistBuilder.State.PREPARING) ||
                (playlistBuilder.state == Playlist.PlaylistBuilder.State.BUILDING))) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
        return;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because this runs on the main thread as
            // soon as the intent arrives, while the worker may still be busy with an earlier
            // request.
            if ("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued; onHandleIntent has no work for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Intent broadcast;
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String filename;
            String playlistId;
            int descriptionsResId;
            if ("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off the age check.
                final long maxAgeMillis = intent.getLongExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING rather than as not loaded.
                if (cancelled || ((playlistFile != null) &&
                        (playlistFile.isCancelled())) || ((playlistBuilder != null) &&
                        (playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // The status extra, set by loadPlaylist to NOT_FOUND, STALE or ERROR_LOADING,
                    // tells receivers why nothing was loaded.
                    broadcast = new Intent();
                    broadcast.setAction("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so receivers can fetch the playlist with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

                    broadcastManager.sendBroadcast(broadcast);
                }

                return;
            } else if ("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.playlistId;
                    // Resource ids of four parallel string arrays: track files, titles,
                    // descriptions and track types; each defaults to 0 when absent.
                    int tracksListResId = intent.getIntExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesListResId = intent.getIntExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeListResId = intent.getIntExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after expanding; a null one still reaches
                    // savePlaylist, which rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the playlist's id and title and copies its folder,
                            // repeat, sort and shuffle settings, so only the track list changes.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);
                            if (playlistBuilder != null) {
                                String[] tracksList = resources.getStringArray(tracksListResId);
                                String[] titlesList = resources.getStringArray(titlesListResId);
                                String[] descriptionsList = resources.getStringArray(descriptionsResId);
                                String[] trackTypeList = resources.getStringArray(trackTypeListResId);
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.folder = playlist.folder;
                                builder.repeatMode = playlist.repeatMode;
                                builder.sortOrder = playlist.sortOrder;
                                builder.shuffleMode = playlist.shuffleMode;
                                expandedPlaylist = builder.addTracks(tracksList, titlesList, descriptionsList, trackTypeList).build();
                            }
                        }
                    }

                    // Checked after build because a CANCEL on the main thread can cancel the
                    // builder while it runs.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (expandedPlaylist != null) {
                    // AudioService is notified and currentPlaylist is replaced before
                    // PLAYLIST_EXPANDED goes out. The optional save runs last and sets its own
                    // SAVING, then SAVED or ERROR_SAVING, status.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(playlist);
                    broadcast = new Intent();
                    broadcast.setAction("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    Audio482498_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcast);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            } else if ("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist reports an error if it is
                // null or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME"));
                return;
            } else {
                "com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Returns a Playlist only when the file loads and is fresh enough; every other exit returns
     * null and leaves the reason in status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        long now = 0;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // A cancelled load keeps its status for the caller to report.
                if (playlistFile.isCancelled()) {
                    return result;
                }

                long age = now - playlistFile.savedAt;
                // A zero or negative maxAge accepts any age; otherwise age must lie in 0..maxAge.
                // With a one-day limit of 86,400,000 ms, a file saved two hours ago has age
                // 7,200,000 and is FRESH, while a savedAt later than now gives a negative age and
                // is STALE.
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                    result = new Playlist(this.playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(result);
                    return result;
                }

                setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist to app-private storage under filename and broadcasts PLAYLIST_SAVED. On
     * bad arguments or any IO failure it sets ERROR_SAVING and broadcasts an error instead.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // With status SAVING, onDestroy leaves this file's state alone.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            DataOutputStream stream = null;

            try {
                playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                try {
                    // MODE_PRIVATE overwrites an existing file.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(stream);
                    playlistFile.state = Playlist.PlaylistFile.State.SAVED;
                } catch (final IOException ioe) {
                    // Marks the file FAILED and rethrows to the outer catch, which sets
                    // ERROR_SAVING.
                    playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    throw ioe;
                } finally {
                    // The stream is flushed and closed on success and failure alike; an
                    // IOException from flush or close also reaches the outer catch and skips the
                    // success broadcast.
                    if (stream != null) {
                        stream.flush();
                        stream.close();
                    }
                }

                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * Reads the status last saved by setStatus; returns UNKNOWN when none has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager", MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        if (getStatus(cw) == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    /**
     * These helpers read only the stored status, so they reflect the last value written, even by
     * an instance that is no longer running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        Intent i = new Intent("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.action.LOAD", null, context, Audio482498_PlaylistManager.class);
        i.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell the kinds of
     * failure apart; filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Common prefix of this service's action and broadcast names.
     */
    public static String getActionPrefix() {
        return "com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.";
    }
}
