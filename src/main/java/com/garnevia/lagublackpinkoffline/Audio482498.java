/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and hands playback
 * to a bound AudioService and download bookkeeping to a bound AudioCacheService. The playlist is
 * either built at once from string-array resources or, when expandable, loaded or expanded by
 * Audio482498_PlaylistManager, whose broadcasts replace the playlist, sync it into the service and
 * rebind the adapter. Both services and three local broadcast receivers are bound or registered in
 * onStart and released in onStop, and service broadcasts drive the seek bar, title, play/pause
 * buttons and blinking time. Per-track context menus set system sounds after permission checks,
 * share, show metadata dialogs and manage cached downloads.
 */
package com.garnevia.lagublackpinkoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This activity plays a collection of audio files.
 * <p/>
 * Playback is delegated to AudioService.
 * Downloading is delegated to AudioCacheService.
*/
public class Audio482498 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Looked up lazily by onCreate and setPlayPauseVisible; when both exist, setPlayPauseVisible
     * keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached on first use by setTotalTime, setCurrentTime and setTrackTitle. onStop sets
     * trackTitle and seekBar back to null so the next lookup finds the current views.
     */
    private TextView timeTotal = null;
    private TextView timeCurrent = null;
    private TextView trackTitle = null;
    private SeekBar seekBar = null;

    /**
     * Tint for the transport buttons, the time and title texts, and the active state of the
     * shuffle and repeat indicators. It is recomputed by applyToolbarColors at the end of onCreate
     * and whenever a toolbar swatch arrives.
     */
    private int toolbarColor = -536870913;
    /**
     * Muted tint for inactive shuffle and repeat indicators. Inside applyToolbarColors it starts
     * equal to toolbarColor and is muted only when the toolbar theme attribute resolves.
     */
    private int indicatorColor = -536870913;
    /**
     * Non-null only between onStart and onStop. The null check doubles as the registered flag, so
     * each receiver is registered once per start and unregistered once per stop.
     */
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips blinkVisible, so successive calls alternate between visible and
            // invisible. startBlink posts the blinker's runnable and stopBlink removes it. Without
            // a time view there is nothing to toggle and the flag stays as it is.
            if (null != timeCurrent)
            {
                if (blinkVisible)
                {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * savePosition reads the first fully visible row from it, and bindPlaylist scrolls it back to
     * that row.
     */
    protected LinearLayoutManager layoutManager = null;

    // State
    private boolean playFirstOnLoad;
    /**
     * Set when expandRefresh runs before the refresh menu item exists; onCreateOptionsMenu then
     * starts the progress view. It is saved with instance state so a pending refresh survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set only when the playlist is
     * expandable, and it is saved and restored with instance state.
     */
    private boolean needRefreshAction;

    protected RecyclerView recycler = null;
    private static boolean firstRun = true;
    private Toast toast = null;
    private boolean blinkVisible = false;
    private boolean notificationEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved with
     * instance state, and it is compared with the no_track string to decide whether a refresh or a
     * Stopped broadcast may overwrite it.
     */
    private String statusText;
    /**
     * True when the playlist comes from Audio482498_PlaylistManager rather than being built
     * directly from resources. It gates saving the playlist file in onStop and reloading it in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean showShareAction = true;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's instance when
     * isSameAs holds, and PlaylistManagerReceiver swaps it for the manager's instance on
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist = null;

    private AudioServiceReceiver audioReceiver = null;

    /**
     * Started once the cache service connects and cancelled in onStop. It reads playlist,
     * audioCacheService and audioService through its owner field from a background thread.
     */
    private CacheStatusTask cacheStatusTask = null;
    /**
     * Set from the binder on connect and left in place on disconnect; cacheServiceBound tells
     * whether the binding is live.
     */
    private AudioCacheService audioCacheService = null;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheContract cacheHelper;

    /**
     * Set from the binder on connect and cleared in onDestroy. Most callers null-check it because
     * the connection arrives asynchronously, some time after onStart.
     */
    private AudioService audioService = null;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * serviceBinding is set before bindService and serviceBound on connect. onStart binds only
     * when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 means no
     * entry matched. Share text falls back to the activity title at this index.
     */
    int our_ac_index = -1;

    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is consumed once, by
     * onServiceConnected or bindPlaylist, whichever runs with both a playlist and a service
     * available.
     */
    private int autoPlayTrack = -1;

    // Menu icon that we need to handle specially
    private MenuItem refreshItem = null;

    // Track Info
    MetadataTask metadataTask;
    /**
     * Item whose track info is being fetched. It is saved as a parcelable so that after recreation
     * dialog 3 can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Flag and texts for the track info dialog (id 2). All are saved and restored with instance
     * state so the dialog can be rebuilt with the same content after a configuration change.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView, captured on save and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView = null;
    /**
     * Compared with a live stream's URI in isNewTrackUrl. On a match the stream fetch is skipped
     * and empty metadata is shown. volatile makes writes from any thread visible to the UI thread.
     */
    volatile String lastBad7Html;

    /**
     * Foreground colour from the toolbar swatch, used as the background of the music controls bar.
     */
    private int swatchColor;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * result; -1 means nothing is pending. Each outcome of the permission flow, whether granted,
     * declined or cancelled, resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionIndex = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread whichever thread calls them.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService instance; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshed before the playlist reconciliation below, which may call playTrack and
            // refresh again.
            refreshPlayerUi();

            // A paused service on this playlist means the time display should blink, as it would
            // after a Paused broadcast.
            if (null != audioService && isPlayingThisPlaylist() && AudioService.State.Paused == audioService.getState())
            {
                startBlink();
            }

            if (null != playlist && null != audioService)
            {
                // There are three cases. If the service holds a non-empty playlist that isSameAs
                // ours, its instance is adopted and shared with the adapter. If it holds a
                // different non-empty playlist, that one is left playing. If it holds none or an
                // empty one, ours is handed over.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (null != servicePlaylist && 0 != servicePlaylist.size())
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's object keeps the current index and state in one
                        // place, so the list shows what the service plays.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

                        if (null != adapter)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack wins over playFirstOnLoad. Both are cleared so that a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad)
                {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // The indicators read the stored modes from preferences, not the service's, so they
            // match the options menu.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the last instance. Callers that check
            // serviceBound, such as playTrack, bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Binder handling matches playerConnection: the ServiceBinder's serviceRef gives the
            // AudioCacheService instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService service = audioCacheService;
            String cacheFile = "audio_cache.dat";

            // Opens the named cache if no cache is open. If another cache file is open, it is
            // saved first so its entries are kept.
            if (cacheFile.length() > 0)
            {
                if (null != service.currentMap)
                {
                    if (!cacheFile.equals(service.currentFileName))
                    {
                        if (null == service.currentFileName || service.currentFileName.length() <= 0)
                        {
                            service.setCurrentFile(cacheFile, true);
                        }
                        else
                        {
                            // Save the current cache before switching to ours
                            service.saveCache(service.currentFileName);
                            service.setCurrentFile(cacheFile, false);
                        }
                    }
                }
                else
                {
                    service.setCurrentFile(cacheFile, false);
                }
            }

            // A second, activity-specific cache file. Unless the service has marked it not found,
            // or it is already the open cache, AudioCacheLoader is asked to merge it, with the
            // delete flag set.
            String mergeFile = "Audio482498_cache.dat";

            if (mergeFile.length() > 0 && !AudioCacheService.isMarkedNotFound(service, mergeFile)
                    && !mergeFile.equals(service.currentFileName))
            {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.garnevia.lagublackpinkoffline.extra.FILENAME", mergeFile);
                intent.putExtra("com.garnevia.lagublackpinkoffline.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // owner is assigned before execute because doInBackground reads every field through
            // it. onStop cancels the task and drops it.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.owner = Audio482498.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioCacheService itself stays set; cacheServiceBound false makes the next onStart
            // bind again.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service once a second while it plays and stops rescheduling itself once
            // playback ends; refreshPlayerUi posts it again when playing resumes.
            if (null != audioService)
            {
                if (null != seekBar)
                {
                    int position = audioService.getPosition();

                    // -1 is the service's no-position value; the bar is still given -1 and the
                    // time label shows 0:00.
                    if (-1 != position)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // onCreate scans the same array to compute our_ac_index.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio482498_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482498_activity_title);

        // The control bar is inflated from a ViewStub. NO_ID keeps the id given in the
        // music_controls layout instead of replacing it, and a null result hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control sends its clicks to this activity's onClick, which switches on the view id.
        if (null == playButton)
        {
            playButton = findViewById(R.id.play);
        }

        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b;
        b = findViewById(R.id.prev);

        if (null != b)
        {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.next);

        if (null != b)
        {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.indicator_shuffle);

        if (null != b)
        {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.indicator_repeat);

        if (null != b)
        {
            b.setOnClickListener(this);
        }

        recycler = findViewById(R.id.recycler);
        // If we know that changes in content won't change the layout width/height
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Matches the full class name against the package name plus each array entry. For an entry
        // "Audio482498", the match needs this class to sit directly in the app's package. The loop
        // stops at the first hit and leaves -1 if none matches.
        if (our_ac_index == -1)
        {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = this.getClass().getName();
            String prefix = getPackageName() + ".";
            int len = classes.length;

            for (int i = 0; i < len; ++i)
            {
                if (thisClass.equals(prefix + classes[i]))
                {
                    our_ac_index = i;
                    break;
                }
            }
        }

        // True when a track-info fetch was running at save time. It makes the playlist load below
        // pass a max age of 0.
        boolean hadInstance = false;

        // Restores what onSaveInstanceState wrote; the keys must stay identical on both sides.
        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (null != pendingItem)
            {
                hadInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shows the restored status before the service reconnects.
            if (null != statusText)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (null != intent)
        {
            // The -1 default means no automatic start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstOnLoad = false;

        // When the manager is idle the playlist is prepared now. When it is already loading or
        // expanding, its broadcast will deliver the playlist to PlaylistManagerReceiver instead.
        if (!Audio482498_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                if (!showingTrackInfo && !hadInstance)
                {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the manager as the
                    // saved file's maximum age.
                    loadPlaylistFile(24L * 60L * 60L * 1000L);
                }
                else
                {
                    // Restoring an open dialog or a pending fetch passes a max age of 0 instead of
                    // one day.
                    loadPlaylistFile(0);
                }
            }
            else
            {
                // For a non-expandable playlist, the playlist is built synchronously from four
                // parallel string arrays (files, titles, descriptions, types) and bound at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio482498/playlist_914300_636870_482498";
                builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;
                Resources resources = this.getResources();

                builder.addTracks
                        (
                                resources.getStringArray(R.array.Audio482498_track_files),
                                resources.getStringArray(R.array.Audio482498_track_titles),
                                resources.getStringArray(R.array.Audio482498_track_descriptions),
                                resources.getStringArray(R.array.Audio482498_track_types)
                        );

                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                // The modes come from shared preferences, so the user's last choice carries over.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                bindPlaylist();
            }
        }
        else
        {
            // On a fresh start expandability is read again; on recreation the restored flags
            // already hold it.
            if (null == savedInstanceState)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // Shows the refresh progress while an expansion started earlier is still running.
            if (Audio482498_PlaylistManager.isExpanding(this))
            {
                expandRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (null != display)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colours from the theme.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int color)
    {
        // -1 is the derive-from-theme value: the toolbar theme colour is turned into its contrast
        // colour. -1 is also opaque white as an ARGB int, so white takes this branch too. If the
        // theme attribute does not resolve, toolbarColor keeps its previous value.
        if (-1 == color)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != themeId)
            {
                int preferredColor = ThemeUtils.getThemeColor(this, themeId);
                this.toolbarColor = ThemeUtils.getContrastColor(preferredColor);
            }
        }
        else
        {
            this.toolbarColor = color;
        }

        // Indicators start with the toolbar tint and are muted against the theme colour when the
        // theme resolves. updateShuffleIndicator and updateRepeatIndicator switch an active
        // indicator back to toolbarColor.
        this.indicatorColor = this.toolbarColor;
        int indicatorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != indicatorTheme)
        {
            indicatorColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, indicatorTheme), this.toolbarColor);
        }

        // SRC_IN replaces each icon's colour with the tint while keeping the icon's alpha shape.
        ImageView iv = findViewById(R.id.play);

        if (null != iv)
        {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);

        if (null != iv)
        {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);

        if (null != tv)
        {
            tv.setTextColor(this.toolbarColor);
        }

        tv = findViewById(R.id.time_current);

        if (null != tv)
        {
            tv.setTextColor(this.toolbarColor);
        }

        iv = findViewById(R.id.prev);

        if (null != iv)
        {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);

        if (null != iv)
        {
            iv.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);

        if (null != iv)
        {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);

        if (null != iv)
        {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);

        if (null != tv)
        {
            tv.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor)
    {
        // A foreground of -1 means no swatch colour, and the control bar background is left as it
        // is.
        if (-1 != foregroundColor)
        {
            this.swatchColor = foregroundColor;
            LinearLayout llMusicControls = findViewById(R.id.music_controls);
            if (null != llMusicControls)
            {
                llMusicControls.setBackgroundColor(this.swatchColor);
            }
        }

        // The background colour drives the tints; -1 makes applyToolbarColors fall back to the
        // theme.
        applyToolbarColors(backgroundColor);
    }

    private static String buildEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start, so a change made elsewhere applies on return.
        playerType = PodcastPreferences.getPlaybackMode(this);

        Intent intent;

        // Binds only when neither bound nor pending. The START action and player type 0 travel in
        // the bind intent. BIND_AUTO_CREATE creates the service if needed, and onServiceConnected
        // runs later on the main thread.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            intent = new Intent("com.garnevia.lagublackpinkoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garnevia.lagublackpinkoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            // Marks the cache binding as pending, so onStop unbinds it even before the connection
            // arrives.
            cacheServiceBinding = true;
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == this.audioReceiver)
        {
            // LocalBroadcastManager delivers only broadcasts sent within this process. The filter
            // covers the five actions that AudioServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagublackpinkoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garnevia.lagublackpinkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garnevia.lagublackpinkoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garnevia.lagublackpinkoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garnevia.lagublackpinkoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();

            if (null != this.audioReceiver)
            {
                localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (null == ringtoneReceiver)
        {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagublackpinkoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garnevia.lagublackpinkoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (null != ringtoneReceiver)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (null == playlistReceiver)
        {
            // Load, save, expand and error results from Audio482498_PlaylistManager.
            IntentFilter intentFilter = new IntentFilter("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (null != playlistReceiver)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start audioService is still null, so this shows the no-track state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning from the stopped state re-checks an expandable playlist. An EXPANDED status
        // runs expansion again, and a SAVED status reloads the file with a one-day max age. Other
        // statuses do nothing here.
        if (playlistExpandable)
        {
            ContentAdHelper.reset();

            PlaylistStatus status = Audio482498_PlaylistManager.getStatus(this);

            if (PlaylistStatus.EXPANDED == status)
            {
                this.expandPlaylist();
            }
            else if (PlaylistStatus.SAVED == status)
            {
                loadPlaylistFile(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list scroll position and the playlist state are stored each time the activity leaves
        // the foreground.
        savePosition();
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        ContentAdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Writes the expandable playlist back to its file unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio482498_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (null != cacheStatusTask)
        {
            // cancel(true) interrupts the worker if it is running. The loop in doInBackground also
            // checks isCancelled before each item.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds a connection that is bound, still pending or lost. Both flags are cleared so
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (null != this.audioReceiver)
        {
            // Unregistered and set to null so that onStart registers fresh receivers.
            localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (null != ringtoneReceiver)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Make sure we don't keep references to stale views
        trackTitle = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a stopped activity does not restart the progress
        // view.
        collapseRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling stops the running metadata fetch, and pendingItem is dropped so nothing
        // refers to the item after destruction.
        if (null != metadataTask)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        if (null != this.audioService)
        {
            this.audioService = null;
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity retains state across a configuration change, and cleared again at
        // the next onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is running; onCreate treats its presence as a sign that a
        // fetch must restart.
        if (null != pendingItem)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise no offset is written.
        if (showingTrackInfo && null != trackInfoView)
        {
            View innerSv = trackInfoView.findViewById(R.id.scrollview);

            if (null != innerSv)
            {
                trackInfoScrollY = innerSv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // A template playlist with path, modes and owner but no tracks is set as the manager's
        // current playlist before the EXPAND request is started. The manager gets the four
        // resource array ids, the JSON file name and a flag to save after expanding. The result
        // comes back as a PLAYLIST_EXPANDED broadcast, and the refresh progress runs until then.
        Intent intent = new Intent("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio482498_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.path = "Audio482498/playlist_914300_636870_482498";
        b.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.ownerClassName = this.getClass().getName();
        Audio482498_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482498_track_files);
        intent.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482498_track_titles);
        intent.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482498_track_descriptions);
        intent.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482498_track_types);
        intent.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME", "Audio482498_playlist.json");
        intent.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefresh();
    }

    private void bindPlaylist()
    {
        // Without the recycler there is nothing to bind.
        if (null == this.recycler)
        {
            return;
        }

        // Don't replace the adapter if we're only updating the
        // playlist.
        if (null == this.recycler.getAdapter())
        {
            this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences uses the activity-private file, separate from getPrefs. listIndex was
        // written by savePosition and defaults to the top row.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

        if (null != preferences)
        {
            int lastPos = preferences.getInt("listIndex", 0);
            if (null != this.layoutManager)
            {
                this.layoutManager.scrollToPosition(lastPos);
            }
        }

        // Autoplay starts only when the service is stopped, or paused on another playlist, so a
        // track already playing here is not restarted. Without a service, autoPlayTrack stays set
        // for onServiceConnected.
        if (null != playlist && null != audioService)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    this.playTrack(autoPlayTrack);
                }

                // Cleared even when nothing was played, so the extra acts at most once.
                autoPlayTrack = -1;
            }
            else if (playFirstOnLoad)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    this.playTrack(0);
                }
            }
            else
            {
                // Neither autoplay request is pending, so playFirstOnLoad is left as it is.
                return;
            }

            playFirstOnLoad = false;
        }
    }

    @Override
    public final void onTrackClick(int itemIndex)
    {
        // A negative index, such as a RecyclerView no-position value, is ignored.
        if (itemIndex < 0)
        {
            return;
        }

        this.playTrack(itemIndex);
        buildEventName();
        Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio482498");
    }

    private void playTrack(int itemIndex)
    {
        // Sets the index on the activity's playlist first, then reads the item from the adapter's
        // playlist. With no adapter, no adapter playlist or no item at that index, nothing is sent
        // to the service.
        if (null != this.playlist)
        {
            this.playlist.setCurrentIndex(itemIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
        AudioItem item;

        if (null != adapter && null != adapter.playlist)
        {
            item = adapter.playlist.getItem(itemIndex);
        }
        else
        {
            item = null;
        }

        if (null != item)
        {
            if (null != this.audioService)
            {
                // The service gets our playlist, a zeroed retry count and autoplay off before the
                // play action. startService keeps the service running independently of the
                // binding.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                Intent mediaControl = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                mediaControl.putExtra("com.garnevia.lagublackpinkoffline.extra.TRACK_INDEX", itemIndex);
                this.startService(mediaControl);
                // Clearing the cached title view makes refreshPlayerUi reload the now-playing
                // text.
                trackTitle = null;

                // After a disconnect, audioService is still set but unbound, so the play intent is
                // reused to bind again; otherwise the UI refreshes now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    this.bindService(mediaControl, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE as enum names.
        return getSharedPreferences("com.garnevia.lagublackpinkoffline.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Applies the mode to the service and to the activity playlist, updates the indicator,
        // then commits the mode synchronously to preferences. A null or empty message skips the
        // toast.
        if (null != this.audioService)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (null != this.playlist)
        {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // The activity playlist is reshuffled only when shuffle is turned on. Turning it off only
        // sets the mode and leaves shuffleOrder as it was.
        Playlist internalPlaylist = null;

        if (null != this.playlist)
        {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        if (null != audioService)
        {
            internalPlaylist = audioService.getPlaylist();
        }

        // The service's playlist may be a separate object. It gets the same order when the sizes
        // agree or when it has no items, so the list and the player follow one sequence. For
        // example, 12 items on both sides copy the 12-entry order, while 10 service items against
        // a 12-entry order reshuffle the service's own list.
        if (null != internalPlaylist)
        {
            internalPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse our shuffle order when it fits the service's playlist
                boolean refreshed = false;

                if (null != this.playlist)
                {
                    Playlist activityPlaylist = this.playlist;

                    if (null != activityPlaylist && null != activityPlaylist.shuffleOrder)
                    {
                        if (internalPlaylist.items == null || internalPlaylist.items.size() == 0 || activityPlaylist.shuffleOrder.size() == internalPlaylist.items.size())
                        {
                            internalPlaylist.shuffleOrder = new ArrayList<>(activityPlaylist.shuffleOrder);
                            refreshed = true;
                        }
                    }
                }

                if (!refreshed)
                {
                    internalPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                // Stored under PLAYLIST_MODE, the key that getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the stored enum name, defaulting to OFF. A stored string that is not a RepeatMode
        // constant makes valueOf throw IllegalArgumentException. The fallback chain below is
        // reached only when no preferences object is returned.
        Playlist.RepeatMode retVal = null;
        SharedPreferences prefs = getPrefs();

        if (null != prefs)
        {
            retVal = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (null == retVal)
        {
            if (null != this.playlist)
            {
                retVal = this.playlist.repeatMode;
            }
            else if (null != audioService)
            {
                retVal = this.audioService.getRepeatMode();
            }
            else
            {
                retVal = Playlist.RepeatMode.OFF;
            }
        }

        return retVal;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default; an unknown stored name
        // also throws.
        Playlist.ShuffleMode retVal = null;
        SharedPreferences prefs = getPrefs();

        if (null != prefs)
        {
            retVal = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (null == retVal)
        {
            if (null != this.playlist)
            {
                retVal = this.playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                retVal = this.audioService.getShuffleMode();
            }
            else
            {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    private void savePosition()
    {
        int firstPos;

        // Writes to the activity-private preferences: the first fully visible row, which
        // bindPlaylist reads back, plus the playlist state name and current index. Nothing is
        // written without a layout manager.
        if (null != this.layoutManager)
        {
            firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // This returns -1 if the list is empty because there's "no position."
            if (-1 == firstPos)
            {
                firstPos = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

            if (null != preferences)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (null != editor)
                {
                    editor.putInt("listIndex", firstPos);

                    if (null != playlist)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction set, the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != item)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is remembered so that expandRefresh and collapseRefresh can drive its action
        // view. A progress request made before the menu existed is carried out now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                expandRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // shows the preferences rather than the service's state.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (null != item)
        {
            SubMenu subMenu = item.getSubMenu();

            if (null != subMenu)
            {
                boolean noShuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                item = subMenu.findItem(noShuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (null != item)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (null != item)
        {
            SubMenu subMenu = item.getSubMenu();

            if (null != subMenu)
            {
                Playlist.RepeatMode value = getRepeatMode();
                int resId;

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (value)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(resId);

                if (null != item)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                {
                    // The scroll position is saved before expansion replaces the playlist, so
                    // bindPlaylist can restore it.
                    savePosition();
                    this.expandPlaylist();

                    buildEventName();
                    Analytics.logEvent(getActivityTypeForAnalytics(), "Refresh", "Audio482498");
                    Analytics.logInfoEvent(getActivityTypeForAnalytics(), "Refresh", null);
                    handled = true;
                }
                break;

            case R.id.stop:

                // Without a service, the stop item is still reported as handled.
                if (null != this.audioService)
                {
                    Intent mediaControl = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(mediaControl);
                }

                handled = true;
                break;

            // Scrolls to the playlist's current index; with no current item, a toast says so.
            case R.id.goto_current_track:
                if (null != playlist && null != playlist.getCurrentItem())
                {
                    this.layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.share:
                // See if audio is playing, and post the current track title.
                // If not, share the playlist's current track.

                String shared = "";

                // When the service has a track, the now-playing text (unless it is the no_track
                // placeholder) and the item's shareable URI are joined by a space. Otherwise the
                // playlist's current item goes through buildShareText. An empty result falls back
                // to the activity title.
                if (null != this.audioService && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();

                    if (null != title && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        shared = getString(R.string.listening_to, title);
                    }

                    AudioItem aItem = this.audioService.getCurrentItem();

                    if (null != aItem && aItem.hasShareableUrl())
                    {
                        if (shared.length() > 0)
                        {
                            shared += " ";
                        }

                        shared += aItem.uri;
                    }
                }
                else
                {
                    if (null != playlist && -1 != playlist.getCurrentIndex())
                    {
                        shared = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (0 == shared.length())
                {
                    shared = getString(R.string.listening_to, ActivityTitles.get(this, our_ac_index));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shared);
                this.startActivity(shareIntent);
                handled = true;
                break;

            // handled stays false for the shuffle entries, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:

                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.repeat_mode_off:

                // Repeat changes need a playlist; without one, the item falls through to super.
                if (null != this.playlist)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (null != this.playlist)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (null != this.playlist)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist()
    {
        // Checks only that the service holds a playlist that isSameAs ours; it does not look at
        // whether audio is playing.
        return (null != this.audioService
                && null != playlist
                && playlist.isSameAs(this.audioService.getPlaylist()));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int menuItemIndex)
    {
        // Group ids encode the action, and the item id carries the track index, which
        // onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only on devices
        // with phone service), 2 notification sound, 3 alarm sound and 4 share.
        if (null != playlist && playlist.isValidIndex(menuItemIndex))
        {
            AudioItem item = playlist.getItem(menuItemIndex);

            if (null != item)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // When no item exists at a valid index, the menu gets a generic header but still
                // offers the sound and share entries.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                contextMenu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                contextMenu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        // Get the selected item and act on the choice
        if (-1 != menuItem.getItemId())
        {
            Intent intent;
            // The item id is the track index set in onCreateTrackContextMenu. Groups without a
            // case go to super immediately.
            int which = menuItem.getItemId();

            switch (menuItem.getGroupId())
            {
                default:
                    return super.onContextItemSelected(menuItem);

                case 1:
                    // Setting a sound needs WRITE_SETTINGS first; once that is granted,
                    // requestAudioPermission checks storage. Both paths record the group and index
                    // as pending.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestAudioPermission(1, which);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, which);
                        }
                    }

                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestAudioPermission(2, which);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, which);
                        }
                    }

                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestAudioPermission(3, which);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, which);
                        }
                    }

                    handled = true;
                    break;

                case 4:

                    // Shares one track's text. When there is no playlist or no item at the index,
                    // a toast is shown instead of starting an intent.
                    if (shareMenuEnabled)
                    {
                        intent = null;
                        if (null != playlist)
                        {
                            AudioItem item = (null == playlist) ? null : playlist.getItem(which);

                            if (null != item)
                            {
                                String shared = buildShareText(item);

                                if (0 == shared.length())
                                {
                                    shared = getString(R.string.listening_to, ActivityTitles.get(this, our_ac_index));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shared);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != intent)
                        {
                            this.startActivity(intent);
                        }
                    }

                    handled = true;
                    break;

                case 6:

                    // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
                    // starts the metadata fetch.
                    if (null != playlist)
                    {
                        AudioItem playItem = (null == playlist) ? null : playlist.getItem(which);

                        if (null != playItem)
                        {
                            playItem.type.isLiveStream();
                            pendingItem = playItem;
                            this.showDialog(3);
                        }
                    }

                    handled = true;
                    break;

                // Groups 15 and 14 both play the track and log the same event.
                case 15:

                    playTrack(which);

                    buildEventName();
                    Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio482498");
                    handled = true;
                    break;

                case 14:

                    playTrack(which);

                    buildEventName();
                    Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio482498");
                    handled = true;
                    break;

                // Downloads a remote, non-live track and plays it afterwards. The play request is
                // wrapped in a PendingIntent carrying the track index, playlist id, manager
                // prefix, title and a second PendingIntent that reloads the saved playlist JSON,
                // so the service can rebuild the playlist when the download ends.
                case 11:

                    if (null != playlist)
                    {
                        AudioItem item = (null == playlist ? null : playlist.getItem(which));

                        if (null != item && item.isRemote())
                        {
                            if (!item.type.isLiveStream())
                            {
                                // Fresh request codes from UniqueIds keep each PendingIntent
                                // distinct, since an equal intent with the same request code would
                                // match an existing PendingIntent.
                                int notificationId = UniqueIds.next();
                                Playlist localPlaylist = playlist;
                                String itemTitle = item.title;
                                Intent playIntent = new Intent("com.garnevia.lagublackpinkoffline.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.TRACK_INDEX", which);
                                playIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.PLAYER_TYPE", 0);

                                if (null != localPlaylist)
                                {
                                    playIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.PLAYLIST_ID", localPlaylist.playlistId);
                                }

                                playIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio482498_PlaylistManager.getActionPrefix());

                                if (null != itemTitle && !itemTitle.isEmpty())
                                {
                                    playIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.TITLE", itemTitle);
                                }

                                boolean success = false;

                                Intent loadIntent = Audio482498_PlaylistManager.createLoadIntent(this, "Audio482498_playlist.json");
                                playIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                                PendingIntent audioIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

                                if (null != audioIntent)
                                {
                                    // A bound cache service takes the call directly; otherwise a
                                    // DOWNLOAD intent carries the same URI, autoplay flag and
                                    // PendingIntent.
                                    if (null != audioCacheService)
                                    {
                                        audioCacheService.startDownload(item.uri, false, true, audioIntent);
                                    }
                                    else
                                    {
                                        // Allow the service to handle it
                                        Intent downloadIntent = new Intent("com.garnevia.lagublackpinkoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.AUTOPLAY_INTENT", audioIntent);
                                        this.startService(downloadIntent);
                                    }

                                    success = true;
                                }

                                if (success)
                                {
                                    buildEventName();
                                    Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio482498");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                // Download only, without autoplay, for remote non-live tracks; live streams and
                // local items are ignored.
                case 12:

                    if (null != playlist)
                    {
                        AudioItem item = (null == playlist) ? null : playlist.getItem(which);

                        if (null != item && item.isRemote())
                        {
                            if (!item.type.isLiveStream())
                            {
                                if (null != audioCacheService)
                                {
                                    audioCacheService.downloadFile(item.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.garnevia.lagublackpinkoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                // Cancelling needs the bound cache service to read the item's status. Only QUEUED
                // or DOWNLOADING items get a CANCEL intent, stamped with the current time and the
                // open cache file name.
                case 13:

                    if (null != playlist && null != audioCacheService)
                    {
                        AudioItem item = (null == playlist) ? null : playlist.getItem(which);

                        if (null != item)
                        {
                            // Cancel a queued or running download
                            AudioCacheService service = audioCacheService;
                            String uri = item.uri;

                            if (null != service.currentMap && null != uri && uri.length() > 0)
                            {
                                CacheItem.CacheStatus status = service.currentMap.getStatus(uri);

                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.garnevia.lagublackpinkoffline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                // Pause (16) and stop (17) act only when the chosen row is the service's current
                // track on this playlist. The retry count and autoplay are reset first.
                case 16:

                    if (null != this.audioService && (null != playlist && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)))
                    {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }

                    handled = true;
                    break;

                case 17:

                    if (null != this.audioService && (null != playlist && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)))
                    {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }

                    handled = true;
                    break;

                // Resets a track's saved progress to 0. For the service's current track the player
                // also seeks to 0; for any other track the reset needs the cache service. The list
                // is redrawn only when something was reset.
                case 18:

                    if (null != this.audioService && null != playlist)
                    {
                        boolean success = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (null != audioCacheService)
                            {
                                audioCacheService.setProgress(playlist.getUri(which), 0);
                            }

                            success = true;
                        }
                        else
                        {
                            if (null != audioCacheService)
                            {
                                audioCacheService.setProgress(playlist.getUri(which), 0);
                                success = true;
                            }
                        }

                        if (success)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (null != adapter)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached copy of the track through the bound service, or by a DELETE
                // intent when the service is unbound.
                case 19:

                    if (null != playlist)
                    {
                        AudioItem item = playlist.getItem(which);

                        if (null != item)
                        {
                            if (null != audioCacheService)
                            {
                                audioCacheService.deleteCache(item.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.garnevia.lagublackpinkoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
            }
        }

        return handled ? true : super.onContextItemSelected(menuItem);
    }

    private void requestAudioPermission(final int which, int index)
    {
        // Stores the group and index, then checks the storage permission. If it is granted, the
        // sound is set at once and the pending values are cleared. Otherwise the system request
        // uses the group as its request code, which onRequestPermissionsResult maps back.
        pendingPermissionCode = which;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Here which is the clicked button and shadows the group
                                // parameter, so the request code is read from
                                // pendingPermissionCode.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio482498.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending action.
                                        Audio482498.this.pendingPermissionCode = -1;
                                        Audio482498.this.pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio482498.this.pendingPermissionCode = -1;
                                Audio482498.this.pendingPermissionIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        }
        else
        {
            switch (which)
            {
                case 1:
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Menu group 3 maps to the alarm type. getSoundTypeName throws for any type
                    // other than these three.
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share okListener, which tells them apart by button id; pressing back or
        // touching outside goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener);
        dialog.setNegativeButton(android.R.string.cancel, okListener);
        dialog.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 map to ringtone, notification and alarm, and the sound is set only
        // when the first result is granted. The pending values are cleared for every code,
        // including the ones passed to super.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    private void requestWriteSettingsPermission(final int which, final int index)
    {
        // Records the pending action, then offers the system WRITE_SETTINGS screen for this
        // package. Its return is handled in onActivityResult under request code 50.
        pendingPermissionCode = which;
        pendingPermissionIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int result)
                    {
                        switch (result)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garnevia.lagublackpinkoffline"));
                                Audio482498.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio482498.this.pendingPermissionCode = -1;
                                Audio482498.this.pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio482498.this.pendingPermissionCode = -1;
                        Audio482498.this.pendingPermissionIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // Below API 23, writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Completion point of each metadata fetch. It clears the task and the pending item at
        // once, then posts the UI work so it runs on the main thread: the progress dialog is
        // removed, the texts are filled in and the info dialog is shown.
        metadataTask = null;
        pendingItem = null;

        if (null != handler)
        {
            handler.post
                    (
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio482498.this.removeDialog(3);
                                    String crlf = System.getProperty("line.separator");

                                    // TrackMetadata.empty() is compared by reference, so only that
                                    // exact instance counts as no metadata. With metadata, a
                                    // non-empty song title follows the item title after two line
                                    // separators: for title T and song S the text is T, a blank
                                    // line, then S.
                                    if (null != metadata && metadata != TrackMetadata.empty())
                                    {
                                        if (metadata.getSongTitle().length() > 0)
                                        {
                                            Audio482498.this.trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                                        }
                                        else
                                        {
                                            Audio482498.this.trackInfoTitle = item.title;
                                        }

                                        // A non-zero status picks the online string; the listener,
                                        // peak, maximum and bitrate lines follow, one per line.
                                        StringBuilder infoBuilder = new StringBuilder
                                                (
                                                        Audio482498.this.getString
                                                                (
                                                                        (metadata.status != 0) ?
                                                                                R.string.metadata_status_online :
                                                                                R.string.metadata_status_offline
                                                                )
                                                );

                                        infoBuilder.append(crlf)
                                                .append
                                                        (
                                                                Audio482498.this.getString
                                                                        (
                                                                                R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                                        )
                                                .append(crlf)
                                                .append
                                                        (
                                                                Audio482498.this.getString
                                                                        (
                                                                                R.string.metadata_peak_listeners, metadata.peakListeners)
                                                        )
                                                .append(crlf)
                                                .append
                                                        (
                                                                Audio482498.this.getString
                                                                        (
                                                                                R.string.metadata_max_listeners, metadata.maxListeners)
                                                        )
                                                .append(crlf)
                                                .append
                                                        (
                                                                Audio482498.this.getString
                                                                        (
                                                                                R.string.metadata_bitrate, metadata.bitrate
                                                                        )
                                                        );

                                        Audio482498.this.trackInfoShoutcast = infoBuilder.toString();
                                    }
                                    else
                                    {
                                        Audio482498.this.trackInfoTitle = item.title;
                                        Audio482498.this.trackInfoShoutcast = "";
                                    }

                                    // Artist, album and year are blanked, so onPrepareDialog hides
                                    // those sections.
                                    Audio482498.this.trackInfoArtist = "";
                                    Audio482498.this.trackInfoAlbum = "";
                                    Audio482498.this.trackInfoYear = "";
                                    Audio482498.this.trackInfoDescription = item.description;
                                    Audio482498.this.trackInfoScrollY = 0;
                                    Audio482498.this.showingTrackInfo = true;
                                    Audio482498.this.showDialog(2);

                                    // The info event label depends on whether the URI differs from
                                    // lastBad7Html.
                                    if (isNewTrackUrl(item.uri))
                                    {
                                        Analytics.logInfoEvent(getActivityTypeForAnalytics(), "Show Track Info", "Valid 7.html");
                                    }
                                    else
                                    {
                                        Analytics.logInfoEvent(getActivityTypeForAnalytics(), "Show Track Info", "Invalid 7.html");
                                    }
                                }
                            }
                    );
        }
    }

    private boolean isNewTrackUrl(String url)
    {
        // False for a null URL or one equal to lastBad7Html.
        return null != url && !url.equals(this.lastBad7Html);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog createdDialog;

        // Managed dialogs: 2 is the track info view and 3 is the progress dialog shown while
        // metadata loads.
        switch (id)
        {
            case 2:

                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                createdDialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing by OK or cancel marks the info as closed, so it is
                                // not restored after recreation.
                                Audio482498.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener
                                (
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public final void onCancel(DialogInterface dialog)
                                            {
                                                Audio482498.this.showingTrackInfo = false;
                                            }
                                        }
                                )
                        .create();

                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                        (
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        // Cancelling the progress stops the fetch and removes the
                                        // dialog, so the next showDialog(3) creates a fresh one.
                                        // With no running task, nothing happens.
                                        if (null != metadataTask)
                                        {
                                            metadataTask.cancel(true);
                                            metadataTask = null;
                                            pendingItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                }
                        );

                createdDialog = progressDialog;
                break;

            default:
                createdDialog = super.onCreateDialog(id);
        }

        return createdDialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Runs before each display of a managed dialog, so the reused view is reset every time.
        // Each of the five sections (artist, album, year, stream info, description) shows its
        // heading, line and text when its string is non-empty, and is set to GONE otherwise.
        if (2 == dialogId)
        {
            if (showingTrackInfo && null != trackInfoView)
            {
                TextView tv = trackInfoView.findViewById(R.id.title_text);

                if (null != tv)
                {
                    // A null or empty title shows the track_has_no_title string.
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Make sure all previous UI settings are removed.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);

                if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                {
                    if (null != header)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (null != text)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != header)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);

                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                {
                    if (null != header)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (null != text)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != header)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);

                if (null != trackInfoYear && trackInfoYear.length() > 0)
                {
                    if (null != header)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (null != text)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != header)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);

                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                {
                    if (null != header)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (null != text)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != header)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);

                if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                {
                    if (null != header)
                    {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.VISIBLE);
                    }

                    if (null != text)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Posted so that the saved offset is applied on a later pass of the
                        // message queue, after the new text has been set.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);

                        if (null != scroll)
                        {
                            scroll.post
                                    (
                                            new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    scroll.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                                    );
                        }
                    }
                }
                else
                {
                    if (null != header)
                    {
                        header.setVisibility(View.GONE);
                    }

                    if (null != underline)
                    {
                        underline.setVisibility(View.GONE);
                    }

                    if (null != text)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (3 == dialogId)
        {
            // Dialog 3 starts a fetch each time it is prepared, chosen by the kind of item. Each
            // path either runs a task whose listener calls showTrackInfo or removes the dialog.
            final AudioItem item = pendingItem;

            if (null != item)
            {
                // A live stream whose URI matches lastBad7Html skips the network fetch and shows
                // empty metadata.
                if (item.type.isLiveStream())
                {
                    if (this.isNewTrackUrl(item.uri))
                    {
                        pendingItem = item;

                        MetadataTask.Listener listener =
                                new MetadataTask.Listener()
                                {
                                    @Override
                                    public final void onMetadataReady(TrackMetadata metadata)
                                    {
                                        showTrackInfo(item, metadata);
                                    }
                                };

                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    MetadataTask.Listener listener =
                            new MetadataTask.Listener()
                            {
                                @Override
                                public final void onMetadataReady(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };

                    // Assets are opened from the playlist folder when one is set: folder music
                    // with uri a.mp3 gives music/a.mp3.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;

                        try
                        {
                            String filename = item.uri;
                            String path = playlist.folder;

                            if (null != path && !("".equals(path)))
                            {
                                filename = path + "/" + filename;
                            }

                            AssetManager am = this.getAssets();
                            AssetFileDescriptor[] args = {am.openFd(filename)};
                            assetTask.execute(args);
                        }
                        catch (IOException ioex)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog is removed by a posted runnable, so the removal runs
                            // after this prepare call returns.
                            ioex.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (null != handler)
                            {
                                handler.post
                                        (
                                                new Runnable()
                                                {
                                                    @Override
                                                    public final void run()
                                                    {
                                                        Audio482498.this.removeDialog(3);
                                                    }
                                                }
                                        );
                            }
                        }
                    }
                    else
                    {
                        // Any other non-live item is fetched by its URI.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without an item, the dialog is dismissed and the error is logged.
                if (null != handler)
                {
                    handler.post
                            (
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio482498.this.removeDialog(3);
                                        }
                                    }
                            );
                }

                Analytics.logInfoEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Request 50 returns from the WRITE_SETTINGS screen. If writing is now allowed and an
        // action is pending, the flow moves on to the storage check; otherwise the pending action
        // is dropped.
        switch (requestCode)
        {
            // This is the Write Settings permission handler
            case 50:

                if (canWriteSettings())
                {
                    if (-1 != pendingPermissionCode && -1 != pendingPermissionIndex)
                    {
                        requestAudioPermission(pendingPermissionCode, pendingPermissionIndex);
                    }
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingPermissionIndex = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private boolean hasPhoneService()
    {
        boolean success = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // Without a telephony manager, assume the device has phone service
        if (null == tm || TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType())
        {
            success = true;
        }

        return success;
    }

    private void setAsSound(int which, int soundType)
    {
        // Needs external storage to be mounted. Live streams cannot be used, and a ringtone also
        // needs phone service, while notification and alarm types skip that check. The item,
        // playlist folder and type go to SetRingtoneService, whose result broadcasts reach
        // SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item;

            if (null != playlist)
            {
                // An out-of-range index yields no item and the could-not-get-item toast.
                item = (null == this.playlist || !playlist.isValidIndex(which)) ? null : this.playlist.getItem(which);

                if (null != item)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || (RingtoneManager.TYPE_RINGTONE != soundType))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garnevia.lagublackpinkoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garnevia.lagublackpinkoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garnevia.lagublackpinkoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        String soundTypeName;

        // Only the three RingtoneManager types have names, and setAsSound passes only those three.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    private String buildShareText(AudioItem item)
    {
        String shared = "";

        // With a title, the author, publisher and date that are non-empty are appended in that
        // order inside parentheses, separated by commas: title T with author A and date D gives T
        // (A, D), and publisher P alone gives T (P). A shareable URI follows after a space.
        // Without a title, the URI alone is used. The result is always wrapped in the listening_to
        // format, even when empty.
        if (null != item)
        {
            String title = item.title;

            if (null != title && title.length() > 0)
            {
                String author = item.author;
                String publisher = item.publisher;
                String date = item.date;
                boolean haveAuth = (null != author && author.length() > 0);
                boolean havePub = (null != publisher && publisher.length() > 0);
                boolean haveDate = (null != date && date.length() > 0);

                if (haveAuth || havePub || haveDate)
                {
                    title += " (";

                    if (haveAuth)
                    {
                        title += author;

                        if (havePub)
                        {
                            title += ", " + publisher;
                        }

                        if (haveDate)
                        {
                            title += ", " + date;
                        }
                    }
                    else if (havePub)
                    {
                        title += publisher;

                        if (haveDate)
                        {
                            title += ", " + date;
                        }
                    }
                    else
                    {
                        title += date;
                    }

                    title += ")";
                }

                shared = title;

                if (item.hasShareableUrl())
                {
                    if (shared.length() > 0)
                    {
                        shared += " ";
                    }

                    shared += item.uri;
                }
            }
            else
            {
                String url = item.uri;

                if (null != url && url.length() > 0)
                {
                    shared = item.uri;
                }
            }
        }

        shared = getString(R.string.listening_to, shared);
        return shared;
    }

    /**
     * Overrides without calling super, so any handling in AndromoActivity is skipped.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View v)
    {
        if (null != v)
        {
            switch (v.getId())
            {
                case R.id.play:

                    // Play hands our playlist to the service and starts at the playlist's current
                    // index, or at 0 without a playlist. Unlike playTrack, this path does not
                    // reset autoplay.
                    if (null != audioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int startIndex = (null == playlist) ? 0 : playlist.getCurrentIndex();
                        playService.putExtra("com.garnevia.lagublackpinkoffline.extra.TRACK_INDEX", startIndex);
                        playService.putExtra("com.garnevia.lagublackpinkoffline.extra.PLAYER_TYPE", 0);

                        startService(playService);
                        buildEventName();
                        Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio482498");
                    }

                    break;

                case R.id.pause:

                    if (null != audioService)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }

                    break;

                case R.id.stop:

                    if (null != audioService)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }

                    break;

                case R.id.prev:

                    // When the service plays this playlist, it moves between tracks itself.
                    // Otherwise only the playlist cursor moves and the list is redrawn, without
                    // starting playback.
                    if (isPlayingThisPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (null != this.playlist)
                    {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();

                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:

                    if (isPlayingThisPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (null != this.playlist)
                    {
                        playlist.moveNext(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();

                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:

                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode value = getRepeatMode();

                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                    // mode.
                    switch (value)
                    {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }

                    break;
            }
        }
    }

    private void expandRefresh()
    {
        // The refresh item's expanded action view serves as the progress indicator. Before the
        // menu exists, the request is stored in startProgressWhenReady for onCreateOptionsMenu.
        if (null != this.refreshItem)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefresh()
    {
        // Collapses the progress view if the item exists, and always drops any stored request.
        if (null != this.refreshItem)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void refreshPlayerUi()
    {
        // Looks the seek bar up again on each call, since onStop drops it. With the service on
        // this playlist, the bar, times and title come from the service; otherwise everything
        // resets to the no-track state and the blink stops. Without a seek bar, nothing changes.
        this.seekBar = this.findViewById(R.id.seekbar);

        if (null != this.seekBar)
        {
            if (null != this.audioService && this.isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    this.seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped, there is no status
                    // yet, or the status is the no_track placeholder, so an error message set
                    // earlier survives a refresh.
                    if (null == trackTitle || null == statusText || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (-1 != position)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();

                    if (-1 != length)
                    {
                        setTotalTime(TimeFormatter.format(length));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Restarts the one-second position poll while playing.
                    if (audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.positionUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener
                        (
                                new SeekBar.OnSeekBarChangeListener()
                                {
                                    @Override
                                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                    {
                                        // Only user drags seek, and only while the service still
                                        // plays this playlist; the time label follows the thumb
                                        // either way.
                                        if (fromUser)
                                        {
                                            if (null != audioService)
                                            {
                                                if (isPlayingThisPlaylist())
                                                {
                                                    audioService.seekTo(progress);
                                                }

                                                setCurrentTime(TimeFormatter.format(progress));
                                            }
                                        }
                                    }

                                    @Override
                                    public final void onStartTrackingTouch(SeekBar seekBar)
                                    {
                                    }

                                    @Override
                                    public final void onStopTrackingTouch(SeekBar seekBar)
                                    {
                                    }
                                }
                        );

                setPlayPauseVisible(audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylistFile(long maxAgeMillis)
    {
        // Asks the manager to load the saved JSON file if it is not older than maxAgeMillis. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
        // expandPlaylist.
        Intent intent = new Intent("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.action.LOAD",
                null,
                this,
                Audio482498_PlaylistManager.class);

        intent.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME", "Audio482498_playlist.json");
        intent.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.action.SAVE",
                null,
                this,
                Audio482498_PlaylistManager.class);

        intent.putExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.FILENAME", "Audio482498_playlist.json");
        // The manager saves its current playlist, so ours is set first.
        Audio482498_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }

    private void setPlayPauseVisible(boolean value)
    {
        // Pause shows only when value is true and the service holds this playlist. With value true
        // while the service plays another playlist, play stays visible.
        boolean isCurrent = (value && isPlayingThisPlaylist());

        if (null == playButton)
        {
            playButton = findViewById(R.id.play);
        }

        if (null != playButton)
        {
            if (isCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            if (isCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode value)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (null != imageButton)
        {
            // SEQUENTIAL restores the shuffle icon in the muted colour. SHUFFLE keeps the current
            // icon and tints it with toolbarColor to mark it active.
            switch (value)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode value)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (null != imageView)
        {
            // Only ONE_TRACK swaps to the repeat-one icon. ALL_TRACKS keeps the plain icon but
            // tints it as active, and OFF or any other value mutes it.
            switch (value)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String value)
    {
        if (null != value && value.length() > 0)
        {
            // One Toast is reused, so rapid toggles replace the text instead of queueing new
            // toasts.
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast)
            {
                toast.setText(value);
                toast.show();
            }
        }
    }

    private void setTotalTime(String value)
    {
        if (null == timeTotal)
        {
            timeTotal = findViewById(R.id.time_total);
        }

        if (null != timeTotal)
        {
            timeTotal.setText(value);
        }
    }

    private void setCurrentTime(String value)
    {
        if (null == timeCurrent)
        {
            timeCurrent = findViewById(R.id.time_current);
        }

        if (null != timeCurrent)
        {
            timeCurrent.setText(value);
        }
    }

    private void setTrackTitle(String value)
    {
        // statusText is updated even when the view is absent, so the text is kept in saved state.
        statusText = value;

        if (null == trackTitle)
        {
            trackTitle = findViewById(R.id.track_title);
        }

        if (null != trackTitle)
        {
            trackTitle.setText(value);
        }
    }

    private void stopBlink()
    {
        // Removes any pending blink and forces the time visible; it does nothing until the time
        // view has been looked up.
        if (null != blinker && null != timeCurrent)
        {
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.blinking = false;
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (null != blinker)
        {
            // The blinking flag keeps repeated Paused broadcasts from posting the runnable more
            // than once.
            if (!blinker.blinking)
            {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                blinker.blinking = true;
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // Checks for the file on disk at the path the cache service builds for the name. It
        // returns false when the service is not connected or the name is empty.
        return null != audioCacheService && null != fileName && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void syncPlaylistWithService(Playlist loadedPlaylist)
    {
        // Reconciles a freshly loaded playlist with the service's. prepareComparison runs before
        // the field-by-field checks. If our current playlist differs from the service's in any
        // field, the service's current track is located in the loaded playlist so the playback
        // position carries over. The loaded playlist then takes the service's state and is handed
        // to the service.
        if (null != audioService && null != loadedPlaylist)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (null != servicePlaylist)
            {
                Playlist.prepareComparison();
                Playlist current = playlist;
                boolean isPropertyMatch = true;

                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.advanceMode, current.advanceMode)
                                || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            isPropertyMatch = false;
                        }
                    }
                    else
                    {
                        isPropertyMatch = false;
                    }
                }

                if (!isPropertyMatch)
                {
                    // A service playing some other playlist is left alone, and nothing is handed
                    // over.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept while its item is still the service's
                    // current track. Otherwise the loaded items are searched, first by equals and
                    // then by case-insensitive URI. For example, if the service is at index 3 but
                    // its current track now sits at 5 after reordering, 5 is used.
                    if (-1 == index || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem localAudioItem = audioService.getCurrentItem();
                        index = -1;

                        if (null != localAudioItem)
                        {
                            if (null != loadedPlaylist.items)
                            {
                                int size = loadedPlaylist.items.size();

                                for (int n = 0; n < size; n++)
                                {
                                    if (localAudioItem.equals(loadedPlaylist.items.get(n)))
                                    {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            if (-1 == index)
                            {
                                String url = localAudioItem.uri;

                                if (null != loadedPlaylist.items && null != url)
                                {
                                    int size = loadedPlaylist.items.size();

                                    for (int n = 0; n < size; n++)
                                    {
                                        if (url.equalsIgnoreCase(loadedPlaylist.items.get(n).uri))
                                        {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                loadedPlaylist.state = audioService.getState();
            }

            // Also reached when the service has no playlist yet, so the loaded playlist becomes
            // its first.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent resultIntent)
        {
            // Recognises the two SetRingtoneService results but takes no action on either.
            String action = resultIntent.getAction();

            if ("com.garnevia.lagublackpinkoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("com.garnevia.lagublackpinkoffline.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent resultIntent)
        {
            String action = resultIntent.getAction();

            if ("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needUpdate is computed against the old playlist before it is replaced: it is
                // true when the service has no playlist or holds one that isSameAs ours.
                boolean needUpdate = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio482498_PlaylistManager.getCurrentPlaylist();

                if (null != loadedPlaylist)
                {
                    // The loaded playlist replaces ours, keeps the stored repeat and shuffle
                    // modes, is synced into the service, rebound to the list and saved back at
                    // once.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    bindPlaylist();
                    updateModeIndicators();
                    savePlaylistFile();

                    if (needUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    if (null != audioService && isPlayingThisPlaylist() && AudioService.State.Paused == audioService.getState())
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a usable saved file, the playlist is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a load, but without the save, since the expand request
                // already set the save-after-expanding flag. The refresh progress is collapsed
                // afterwards.
                boolean needUpdate = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio482498_PlaylistManager.getCurrentPlaylist();

                if (null != loadedPlaylist)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    bindPlaylist();
                    updateModeIndicators();

                    if (needUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                collapseRefresh();
            }
            else if ("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                ;
            }
            else if ("com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; only an expand error needs the
                // refresh progress collapsed.
                String res = resultIntent.getStringExtra("com.garnevia.lagublackpinkoffline.PlaylistManager.extra.STATUS");

                if (null != res)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(res);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            collapseRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent resultIntent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent resultIntent)
        {
            String action = resultIntent.getAction();
            boolean isPlaylist = isPlayingThisPlaylist();

            // Broadcasts about another playlist are ignored, so the controls show only this
            // activity's playlist.
            if (!isPlaylist)
            {
                return;
            }

            if ("com.garnevia.lagublackpinkoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = resultIntent.getStringExtra("com.garnevia.lagublackpinkoffline.extra.STATE");
                // The STATE extra must hold an AudioService.State constant name for valueOf to
                // succeed.
                AudioService.State state = AudioService.State.valueOf(playerState);

                switch (state)
                {
                    // Preparing shows pause, stops the blinking and zeroes the bar and time while
                    // the new track loads.
                    case Preparing:

                        if (null != audioService)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        Audio482498.this.setPlayPauseVisible(true);

                        Audio482498.this.stopBlink();
                        if (null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }

                        Audio482498.this.setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        Audio482498.this.setPlayPauseVisible(true);
                        Audio482498.this.stopBlink();
                        break;

                    // Paused shows play and starts blinking the time.
                    case Paused:
                        Audio482498.this.setPlayPauseVisible(false);
                        startBlink();
                        break;

                    // Stopped resets the bar and time and blanks the title unless it already shows
                    // the no_track text.
                    case Stopped:
                        if (null == seekBar)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }

                        Audio482498.this.setCurrentTime("0:00");
                        Audio482498.this.setPlayPauseVisible(false);
                        Audio482498.this.stopBlink();

                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                        {
                            Audio482498.this.setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after each state change, so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garnevia.lagublackpinkoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION defaults to 0 when absent.
                if (null != seekBar)
                {
                    int timeCurrent = resultIntent.getIntExtra("com.garnevia.lagublackpinkoffline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(timeCurrent);
                    Audio482498.this.setCurrentTime(TimeFormatter.format(timeCurrent));
                }
            }
            else if ("com.garnevia.lagublackpinkoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = resultIntent.getStringExtra("com.garnevia.lagublackpinkoffline.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A stopped service with a real status blanks the
                // title instead of showing the text.
                if (null == title || 0 == title.length())
                {
                    title = getString(R.string.no_track);
                }
                else if (null != audioService &&
                        audioService.getState() == AudioService.State.Stopped &&
                        null != statusText && !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }

                Audio482498.this.setTrackTitle(title);
            }
            else if ("com.garnevia.lagublackpinkoffline.broadcast.TRACK_CHANGED".equals(action))
            {
                ;
            }
            else if ("com.garnevia.lagublackpinkoffline.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title, and refreshPlayerUi keeps it until the
                // status becomes the no_track text.
                String message = resultIntent.getStringExtra("com.garnevia.lagublackpinkoffline.extra.ERROR_MESSAGE");

                if (null != message)
                {
                    Audio482498.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the service is
     * playing, off the main thread. The result is true when any record changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheStatusTask extends AsyncTask<Object, Integer, Boolean>
    {
        Audio482498 owner;

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Skipped after cancellation or once the recycler is gone.
            if (!isCancelled() && changed && null != owner.recycler)
            {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... args)
        {
            boolean success = false;

            if (null != owner.playlist && null != owner.audioCacheService)
            {
                String state = Environment.getExternalStorageState();
                // Cached files count as available only when external storage is mounted, read-only
                // included.
                boolean useFile = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean useInternet = NetworkChecker.isOnline();
                AudioItem currentAudioItem;
                AudioItem audioItem;
                boolean sameAudio;

                if (null != owner.audioService)
                {
                    boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is false, so no row is
                    // treated as the current track below.
                    currentAudioItem = (isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int size = owner.playlist.size();

                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = owner.playlist.getItem(i);

                        if (null != audioItem)
                        {
                            String audioUri = audioItem.uri;

                            // Both URIs are normalised and compared case-insensitively.
                            sameAudio = (null != currentAudioItem && null != audioItem.uri && null != currentAudioItem.uri &&
                                    AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentAudioItem.uri)));

                            // Check the list
                            if (owner.audioCacheService.isCached(audioUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);

                                // A record with the downloaded flag whose file is gone, or whose
                                // storage is unmounted, is marked unavailable.
                                if (cacheItem.downloaded)
                                {
                                    boolean foundItem = useFile && owner.isCachedFileAvailable(cacheItem.fileName);

                                    if (!foundItem)
                                    {
                                        owner.audioCacheService.setAvailable(audioUri, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A record with DOWNLOADED status but without the downloaded
                                    // flag becomes available if its file exists, and resets to
                                    // NONE otherwise.
                                    boolean foundItem = useFile && owner.isCachedFileAvailable(cacheItem.fileName);

                                    if (foundItem)
                                    {
                                        owner.audioCacheService.setAvailable(audioUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }

                                    success = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued downloads resume when the device is online, for remote
                                // non-live items only.
                                if (useInternet && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrent || !sameAudio))
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    owner.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                    success = true;
                                }
                            }

                            // The current track's status mirrors the service: streaming, playing
                            // or paused. A stopped service changes nothing, and the row counts as
                            // unchanged.
                            if (isCurrent && sameAudio)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }

                                success = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the file checks run.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = owner.playlist.getItem(i);

                        if (null != audioItem)
                        {
                            String audioUri = audioItem.uri;

                            // Check the list
                            if (owner.audioCacheService.isCached(audioUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);

                                if (cacheItem.downloaded)
                                {
                                    if (useFile && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    owner.audioCacheService.setAvailable(audioUri, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED records without the flag need a file check;
                                    // other statuses are left alone.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (useFile && owner.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setAvailable(audioUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                success = true;
                            }
                        }
                    }
                }
            }

            return success;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
