/*
 * Runs an Android service that keeps an in-memory map from source URIs to locally cached audio
 * files, and drives helper services that load the map from a file, save it, download entries and
 * record finished downloads in another cache file's map. Work arrives as intents through
 * onStartCommand or as direct calls through the binder, and the helpers report back by local
 * broadcasts. Four inner receivers turn those broadcasts into map status changes and into this
 * service's own broadcasts. The fields savingFileName, loadingFileName and queuedFileName keep
 * saves and loads from overlapping. pendingDownloads and activeDownloads keep the foreground
 * download notification up until the last download ends.
 */
package com.garnevia.lagublackpinkoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts on a single current map at a time. A static registry keyed by cache file name holds maps
 * that helpers and later instances can look up, and it outlives any one instance of the service.
 */
public class AudioCacheService extends Service implements AudioCacheContract {

    /**
     * The ACTION_ values choose the branch in onStartCommand. START and SET_ITEM are accepted but
     * do nothing beyond starting the service.
     */
    private final static String ACTION_LOAD_CACHE = "com.garnevia.lagublackpinkoffline.AudioCache.action.LOAD_CACHE";
    private final static String ACTION_SAVE_CACHE = "com.garnevia.lagublackpinkoffline.AudioCache.action.SAVE_CACHE";
    private final static String ACTION_SET_ITEM = "com.garnevia.lagublackpinkoffline.AudioCache.action.SET_ITEM";
    private final static String ACTION_START = "com.garnevia.lagublackpinkoffline.AudioCache.action.START";
    private final static String ACTION_DOWNLOAD = "com.garnevia.lagublackpinkoffline.AudioCache.action.DOWNLOAD";
    private final static String ACTION_DELETE = "com.garnevia.lagublackpinkoffline.AudioCache.action.DELETE";

    /**
     * Actions this service sends through the local broadcast manager, always with CATEGORY_DEFAULT
     * added. A listener's filter must hold these exact strings and that category to match.
     */
    public final static String BROADCAST_CANCELLED = "com.garnevia.lagublackpinkoffline.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.garnevia.lagublackpinkoffline.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_LOADED = "com.garnevia.lagublackpinkoffline.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_SAVED = "com.garnevia.lagublackpinkoffline.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_DOWNLOADED = "com.garnevia.lagublackpinkoffline.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DOWNLOADING = "com.garnevia.lagublackpinkoffline.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DELETED = "com.garnevia.lagublackpinkoffline.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_STATUS_CHANGE = "com.garnevia.lagublackpinkoffline.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.garnevia.lagublackpinkoffline.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Keys shared by incoming work intents and outgoing broadcasts. EXTRA_FROM_URI is the map key
     * of an entry and EXTRA_TO_PATH is its local file path.
     */
    public final static String EXTRA_FILE = "com.garnevia.lagublackpinkoffline.extra.FILE";
    public final static String EXTRA_FILE_NAME = "com.garnevia.lagublackpinkoffline.extra.FILENAME";
    public final static String EXTRA_STATUS = "com.garnevia.lagublackpinkoffline.extra.STATUS";
    public final static String EXTRA_KEY = "com.garnevia.lagublackpinkoffline.extra.KEY";
    public final static String EXTRA_FROM_URI = "com.garnevia.lagublackpinkoffline.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.garnevia.lagublackpinkoffline.extra.TO_PATH";
    public final static String EXTRA_ERROR_MESSAGE = "com.garnevia.lagublackpinkoffline.extra.ERROR_MESSAGE";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.garnevia.lagublackpinkoffline.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE = "com.garnevia.lagublackpinkoffline.extra.OVERWRITE";

    /**
     * Keys used only between this service and its helpers. They are put into the downloader intent
     * and read back from the downloader's and updater's broadcasts.
     */
    private final static String EXTRA_AUTOPLAY = "com.garnevia.lagublackpinkoffline.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.garnevia.lagublackpinkoffline.extra.AUTOPLAY_INTENT";
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.garnevia.lagublackpinkoffline.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_PROGRESS_BYTES = "com.garnevia.lagublackpinkoffline.extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = "com.garnevia.lagublackpinkoffline.extra.TOTAL_BYTES";
    private final static String EXTRA_MERGE_AND_DELETE = "com.garnevia.lagublackpinkoffline.extra.MERGE_AND_DELETE";

    /**
     * A cache file name F is recorded as missing by storing true under the key "notfound_" + F in
     * this preferences file.
     */
    private final static String PREFS_NAME = "AudioCacheService";
    private final static String PREFS_NOTFOUND_PREFIX = "notfound_";

    /**
     * The same id is used to create the channel on Android 8.0+ and to build the download
     * notification, so the two must stay equal.
     */
    private final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Static, so it is shared by every instance in the process and survives a service restart.
     * registerMap creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Wall-clock times compared by hasUnsavedChanges. lastChangeMillis is stamped on every map
     * status change and after a load is applied; lastSaveMillis is set only when a save succeeds.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Taken when a saver is started and copied into lastSaveMillis when that save reports success.
     */
    private long saveStartMillis;
    /**
     * Name of the cache file being saved, or empty when no save runs. It blocks a second save of
     * the same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the cache file being loaded, or empty. startLoader skips a name equal to it, and
     * cancel and error broadcasts for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * Cache file the current map belongs to. It is empty until setCurrentFile runs, and a save or
     * load request without a file name falls back to it.
     */
    String currentFileName = "";
    /**
     * Counts downloads that started or kept the foreground notification. onDownloadFinished
     * decrements it and clamps it at zero.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private StatusListener statusListener;
    /**
     * URIs whose downloads were started here or reported in progress by the downloader. It is null
     * whenever empty, because removePendingDownload drops the emptied set.
     */
    private Set<String> pendingDownloads;
    /**
     * The map every item getter and setter in this class acts on. It is replaced by setCurrentFile
     * and mergeAndDelete, and set to null in onDestroy.
     */
    AudioCacheMap currentMap;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so each progress update only changes the text and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Instance field initializers, including mapListener declared at the end of the class, run
     * before this body. The first map therefore gets a non-null removal listener.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(mapListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be obtained before the receivers below are registered with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initiate notification manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // For Android 8.0 (Oreo) notifications, we need to create a notification channel...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates a low-importance channel hidden from the lock screen, with no badge, lights
            // or vibration. Creating a channel whose id already exists does not make a second one.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor already made a map, so a new one is created here only if it is null or
        // the EMPTY instance. The status listener is attached here because the constructor does
        // not set it.
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = mapStatusListener;

        // Each receiver listens for its helper's result actions, and those strings must match what
        // the helper sends. onDestroy unregisters each receiver and sets it back to null.
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.garnevia.lagublackpinkoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.garnevia.lagublackpinkoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.garnevia.lagublackpinkoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in progress, so the first save of any name goes ahead.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.garnevia.lagublackpinkoffline.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.garnevia.lagublackpinkoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.garnevia.lagublackpinkoffline.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.garnevia.lagublackpinkoffline.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updfilter = new IntentFilter("com.garnevia.lagublackpinkoffline.AudioCacheUpdater.broadcast.SAVED");
            updfilter.addAction("com.garnevia.lagublackpinkoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updfilter.addAction("com.garnevia.lagublackpinkoffline.AudioCacheUpdater.broadcast.ERROR");
            updfilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updfilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // Handles each start request independently of the others. DOWNLOAD and DELETE act on
        // currentMap, and SAVE_CACHE and LOAD_CACHE act on a named cache file.
        String action = workIntent.getAction();
        if(action.equals(ACTION_START)) {
            // Noop.
        }
        else if(action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty file name falls back to currentFileName. For example, after
            // setCurrentFile("a") a save with no name saves "a". If both names are empty,
            // startSaver returns without doing anything.
            String fileName = workIntent.getStringExtra(EXTRA_FILE_NAME);
            if((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // When EXTRA_ONLY_IF_CHANGED is true, the save is skipped unless a status change came
            // after the last successful save.
            boolean onlyIfChanged = workIntent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
            String fileName = workIntent.getStringExtra(EXTRA_FILE_NAME);
            if((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Uses the same name fallback as saving. startLoader ignores a name that is already
            // loading.
            startLoader(fileName);
        }
        else if(action.equals(ACTION_SET_ITEM)) {
            // Noop.
        }
        else if(action.equals(ACTION_DOWNLOAD)) {
            // Overwrite and autoplay default to false, and the autoplay PendingIntent may be
            // absent (null).
            startDownload(workIntent.getStringExtra(EXTRA_FROM_URI),
                    workIntent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    workIntent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    workIntent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if(action.equals(ACTION_DELETE)) {
            deleteCache(workIntent.getStringExtra(EXTRA_FROM_URI));
        }

        // If the process is killed, the system does not restart the service with a null intent.
        // Work resumes only when a new intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last save.
     * It is called from onDestroy and when the last download finishes.
     */
    private void saveIfChanged(){
        if(hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    final void saveCache(String aFileName) {
        startSaver(aFileName, currentMap);
    }

    /**
     * A request for the name already being saved is dropped rather than queued. A different name
     * starts another saver, after which savingFileName tracks only the newer save, so broadcasts
     * for the older one are ignored.
     */
    private void startSaver(String aFileName, AudioCacheMap aMap) {
        if(aFileName == null || aFileName.length() == 0 || aMap == null || aFileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is put into the static registry
        // under that name before the saver starts.
        AudioCacheService.registerMap(aFileName, aMap);
        intent.putExtra(EXTRA_FILE_NAME, aFileName);
        savingFileName = aFileName;
        saveStartMillis = System.currentTimeMillis();
        // On Android 8.0+, a service started this way must call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader as an ordinary service. If the name matches queuedFileName, the queue is
     * cleared so a later saver result does not start the same load again.
     */
    final void startLoader(String aFileName) {
        if(aFileName == null || aFileName.length() == 0 || aFileName.equals(loadingFileName)) {
            return;
        }

        Intent workIntent = new Intent(this, AudioCacheLoader.class);
        workIntent.putExtra(EXTRA_FILE_NAME, aFileName);
        loadingFileName = aFileName;
        startService(workIntent);

        if(aFileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * An empty or null name is ignored. A null map removes the entry for the name, and any other
     * map replaces the entry.
     */
    public static void registerMap(String aFileName, AudioCacheMap aMap) {
        if(aFileName != null && aFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (aMap != null) {
                    cacheMaps.put(aFileName, aMap);
                } else {
                    cacheMaps.remove(aFileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is registered, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getMap(String aFileName) {
        return (aFileName != null && aFileName.length() > 0) && cacheMaps != null
                ? cacheMaps.get(aFileName) : null;
    }

    /**
     * When no map is registered under the name, a fresh map is registered and a load is started,
     * so entries appear only after LOADED arrives. Otherwise the registered map takes over this
     * service's listeners. With removeOld true, the outgoing map is passed to its mergeFrom before
     * the registered map becomes current.
     */
    final void setCurrentFile(String aFileName, boolean removeOld) {
        AudioCacheMap existingMap = getMap(aFileName);
        if(existingMap == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = mapStatusListener;
            registerMap(aFileName, currentMap);
            startLoader(aFileName);
        } else {
            existingMap.removalListener = mapListener;
            existingMap.statusListener = mapStatusListener;
            if(removeOld && currentMap != null && existingMap != currentMap) {
                existingMap.mergeFrom(currentMap);
            }
            currentMap = existingMap;
        }
        currentFileName = aFileName;
    }

    /**
     * Uses a strict comparison, so a change and a save start at the same millisecond count as
     * saved. Both times begin at 0, so a new instance reports no changes until the first status
     * change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * The set is created on first use, and adding the same URI twice keeps one copy.
     */
    private void addPendingDownload(String aFromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(aFromUri);
    }

    final boolean isDownloadPending(String aFromUri) {
        return pendingDownloads != null
                && aFromUri != null && pendingDownloads.contains(aFromUri);
    }

    /**
     * Shortcut for a download without overwrite or autoplay, with the same true or false meaning
     * as startDownload.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Builds the notification with the application context and a fixed title. It is ongoing and
     * alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory (Notification.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen (false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * download was started. It returns false for an empty URI, a null map, or no network.
     */
    public final boolean startDownload(String aFromUri, boolean aOverwrite, boolean aAutoplay, PendingIntent aAutoplayIntent) {
        if(isDownloadPending(aFromUri)) {
            return true;
        }

        if(currentMap == null || aFromUri == null || aFromUri.length() == 0) {
            return false;
        }

        // An entry counts as cached only if its file still exists. In that case it becomes READY,
        // ALREADY_IN_CACHE is sent and the network is not used. If the file is gone, the code
        // falls through and downloads again.
        if(!aOverwrite && currentMap.contains(aFromUri)) {
            final String toPath = currentMap.getPath(aFromUri);
            File test = new File(toPath);
            if(test.exists()) {
                currentMap.setStatus(aFromUri, CacheItem.CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, aFromUri);
                intent.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // The network check comes after the cache check, so cached files are still reported while
        // offline.
        if(!NetworkChecker.isOnline()) {
            return false;
        }

        // activeDownloads is incremented here and decremented by onDownloadFinished. The
        // notification id matches the one used for progress updates, so each update replaces the
        // same notification.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        currentMap.setStatus(aFromUri, CacheItem.CacheStatus.QUEUED);

        // The return value of mkdirs is not checked, and it is also false when the folder already
        // exists.
        File rootFolder = new File(currentMap.getDirectory());
        rootFolder.mkdirs();

        // A fresh path is created and stored for every download attempt, including repeated
        // downloads of a URI already in the map.
        final String toPath = currentMap.createPath(aFromUri);
        currentMap.setPath(aFromUri, toPath);

        Intent downIntent = new Intent(this, FileDownloader.class);
        downIntent.putExtra(EXTRA_FROM_URI, aFromUri);
        downIntent.putExtra(EXTRA_TO_PATH, currentMap.getPath(aFromUri));
        downIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.ACCEPT_HEADER", "audio/*");
        downIntent.putExtra(EXTRA_AUTOPLAY, aAutoplay);
        // The current cache file name goes with the download and is echoed in the downloader's
        // broadcasts. FileDownloaderReceiver compares it with currentFileName at that later time.
        downIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        downIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if(aAutoplayIntent != null) {
            downIntent.putExtra(EXTRA_AUTOPLAY_INTENT, aAutoplayIntent);
        }
        // The downloader always gets false here. aOverwrite only decides whether the cache-hit
        // shortcut above is skipped.
        downIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<> ();
        unacceptable.add("text/html");
        downIntent.putStringArrayListExtra("com.garnevia.lagublackpinkoffline.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable);

        startService(downIntent);
        addPendingDownload(aFromUri);
        return true;
    }

    /**
     * Returns false unless there is a map, a non-empty URI, a network connection and a map entry
     * for the URI. A stored path that is empty returns true and changes nothing. True otherwise
     * means only that deletion was started or that the entry was marked.
     */
    public final boolean deleteCache(String aFromUri) {
        if(currentMap == null ||
                aFromUri == null || aFromUri.length() == 0 ||
                !NetworkChecker.isOnline() ||
                !currentMap.contains(aFromUri)) {
            return false;
        }

        // The callback may run after onDestroy has cleared currentMap.
        final AudioCacheMap map = currentMap;
        final String path = currentMap.getPath(aFromUri);
        if(path == null || path.length() == 0) return true;
        File test = new File(path);
        if(test.exists()) {
            // Runs asynchronously. On success the entry becomes unavailable and READY, and DELETED
            // is sent. On failure an ERROR with the path in the message is sent and the entry is
            // left as it was.
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean isSuccess) {
                    if (isSuccess) {
                        map.setAvailable(aFromUri, false);
                        map.setStatus(aFromUri, CacheItem.CacheStatus.READY);
                        broadcastDeleted(aFromUri, path);
                    } else {
                        broadcastErrorMessage(aFromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        } else {
            // A file that is already gone is marked unavailable right away, without a DELETED
            // broadcast.
            currentMap.setAvailable(aFromUri, false);
            currentMap.setStatus(aFromUri, CacheItem.CacheStatus.READY);
        }

        return true;
    }

    /**
     * This and the following accessors tolerate a null currentMap, as after onDestroy. Each
     * returns an empty item, false or "" instead of failing.
     */
    public final CacheItem getCacheItem(String aFileName) {
        if(currentMap != null) {
            return currentMap.getItem(aFileName);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isDownloaded(String aFileName) {
        if(currentMap != null) {
            return currentMap.isDownloaded(aFileName);
        } else {
            return false;
        }
    }

    public final boolean isCached(String aFromUri) {
        if(currentMap != null) {
            return currentMap.contains(aFromUri);
        } else {
            return false;
        }
    }

    public final void setAvailable(String aFromUri, boolean aIsAvailable) {
        if(currentMap != null) {
            currentMap.setAvailable(aFromUri, aIsAvailable);
        }
    }

    public final void setProgress(String aFileName, int aProgress) {
        if(currentMap != null) {
            currentMap.setProgress(aFileName, aProgress);
        }
    }

    public final void setStatus(String aFileName, CacheItem.CacheStatus aStatus) {
        if(currentMap != null) {
            currentMap.setStatus(aFileName, aStatus);
        }
    }

    public final String getCachePath(String aFileName) {
        if(currentMap != null) {
            return currentMap.getPath(aFileName);
        } else {
            return "";
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before currentMap is cleared, because startSaver returns early for a null
        // map.
        saveIfChanged();

        // The map may still be held in the static registry, so its listeners are detached so that
        // it no longer calls into this destroyed instance.
        if(currentMap != null) {
            currentMap.statusListener = null;
            currentMap.removalListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later, instead of
        // onBind.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Every broadcast helper adds CATEGORY_DEFAULT. An intent matches a filter only if all of its
     * categories are in that filter.
     */
    final void broadcastDownloaded(String aFromUri, String aToPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, aFromUri);
        intent.putExtra(EXTRA_TO_PATH, aToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String aFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, aFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String aFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, aFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String aFromUri, String aToPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, aFromUri);
        intent.putExtra(EXTRA_TO_PATH, aToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners can receive ERROR in three forms. This one has an empty EXTRA_FILE.
     * broadcastErrorMessage puts the name in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE. The
     * download error handler puts the message text itself in EXTRA_FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String aFileName, String aText) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, aText);
        intent.putExtra(EXTRA_FILE, aFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores true under "notfound_" + name, and apply() writes it asynchronously. Null and empty
     * names are ignored, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context aContext, String aFileName) {
        if(aFileName != null && aFileName.length() > 0) {
            SharedPreferences prefs = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putBoolean(PREFS_NOTFOUND_PREFIX + aFileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a name that was never marked.
     */
    static boolean isMarkedNotFound(Context aContext, String aFileName) {
        boolean result = false;
        if (aFileName.length() > 0) {
            SharedPreferences prefs = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PREFS_NOTFOUND_PREFIX + aFileName, false);
            }
        }
        return result;
    }

    /**
     * When not empty, the next saver result, whether saved, cancelled or error, starts a load of
     * this name and then clears it.
     */
    private String queuedFileName = "";
    /**
     * Handles a LOADED merge for another cache file. The map registered under that name becomes
     * current after the previous map is passed to its mergeFrom, and it is then registered under
     * currentFileName. Next, the old file is deleted, its name is marked not found, and its
     * registry entry is dropped. For example, with current "b" and a merge of "a", the map of "a"
     * ends up registered as "b". Returns false for an empty name, the current name, or a name with
     * no registered map.
     */
    private boolean mergeAndDelete(String aFromFileName) {
        if(aFromFileName == null || aFromFileName.length() == 0 || aFromFileName.equals(currentFileName)) {
            return false;
        }

        AudioCacheMap existingMap = getMap(aFromFileName);
        if(existingMap != null) {
            existingMap.removalListener = mapListener;
            existingMap.statusListener = mapStatusListener;
            if(existingMap != currentMap && currentMap != null) {
                existingMap.mergeFrom(currentMap);
            }
            currentMap = existingMap;
            registerMap(currentFileName, currentMap);

            // getFileStreamPath resolves the name inside the app's private files directory.
            final File file = getFileStreamPath(aFromFileName);
            final String path = file.getAbsolutePath();
            if(file != null && file.exists()) {
                // The result of the deletion is ignored, and the name is marked not found whether
                // or not the file was removed.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        //Noop.
                    }
                }).execute(path);
            }

            markNotFound(this, aFromFileName);
            registerMap(aFromFileName, null);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns without doing anything if the cache file name, key or path is empty. Otherwise it
     * asks AudioCacheUpdater to record a finished download under the cache file it was started
     * for.
     */
    private void startUpdater(String aFileName, String aKey, String aPath, Intent filteredNotification) {
        if(aFileName == null || aFileName.isEmpty()) { return; }
        if(aKey == null || aKey.isEmpty()) { return; }
        if(aPath == null || aPath.isEmpty()) { return; }

        Intent updIntent = new Intent("com.garnevia.lagublackpinkoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
        // Copies every extra of the downloader broadcast, including the autoplay flag and
        // PendingIntent. The three puts below then override the name, key and path.
        if(filteredNotification != null) {
            updIntent.putExtras(filteredNotification.getExtras());
        }
        updIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, aFileName);
        updIntent.putExtra(EXTRA_KEY, aKey);
        updIntent.putExtra("com.garnevia.lagublackpinkoffline.extra.PATH", aPath);
        ContextCompat.startForegroundService(this, updIntent);
    }

    /**
     * Drops the set once it is empty, which keeps the null-means-empty rule used by
     * isDownloadPending.
     */
    private void removePendingDownload(String aFromUri) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(aFromUri);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Only when the count reaches zero is a pending change saved and the notification removed.
     * Clamping handles extra calls: with a count of 1 and two finish events, the count goes 0 and
     * then -1, which is reset to 0.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last backslash only when there is no '/'.
     * For example "/d/song.mp3" gives "song.mp3", "a\\b/c" gives "c", a name with neither
     * separator is returned whole, and null gives "".
     */
    public static String fileNameOf(String aFromPath) {
        if(aFromPath == null) { return ""; }
        int lastPathSep = aFromPath.lastIndexOf('/');
        if(lastPathSep < 0) {
            lastPathSep = aFromPath.lastIndexOf('\\');
        }
        if(lastPathSep >= 0) {
            return aFromPath.substring(lastPathSep + 1);
        } else {
            return aFromPath;
        }
    }
    //--------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast concerns this service's map when its cache file name equals
            // currentFileName now, or when currentMap reports the URI as downloaded. Broadcasts
            // with an empty URI are ignored in every branch.
            String action = intent.getAction();
            String intentFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile =
                    intentFileName != null && intentFileName.equals(currentFileName);

            // Marks the entry DOWNLOADING and forwards the event as BROADCAST_DOWNLOADING. It also
            // adds the URI to the pending set, which covers downloads reported here that this
            // instance did not start.
            if("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri == null || fromUri.length() == 0) {
                } else if(isCurrentFile || currentMap.isDownloaded(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri == null || fromUri.length() == 0) {
                } else {
                    // Marks the entry available and DOWNLOADED and fires the autoplay
                    // PendingIntent if one was requested. A cancelled PendingIntent is ignored.
                    if (isCurrentFile || currentMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setAvailable(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // The download counts as finished for the foreground count if it belongs
                        // to the current file or was pending. The pending mark is removed before
                        // DOWNLOADED is sent, so listeners that ask isDownloadPending already see
                        // false.
                        boolean wasPending = isCurrentFile;
                        if(isDownloadPending(fromUri)) { wasPending = true; }
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }

                    // A download for another cache file is passed to the updater. This can also
                    // run after the block above when currentMap already reports the URI as
                    // downloaded.
                    if (!isCurrentFile) {
                        // ** copy it to the map of the cache file the download was started for
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(intentFileName, fromUri, toPath, intent);
                    }
                }
            }

            if("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri == null || fromUri.length() == 0) {
                } else if(isCurrentFile || currentMap.isDownloaded(fromUri)) {
                    // The long byte counts are cast to int for the progress bar, so values past
                    // 2147483647 do not fit. The notification text is the last segment of the
                    // target path, for example "x.mp3" from "/a/x.mp3".
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = toPath != null ? fileNameOf(toPath) : "";
                    Notification notification = getNotificationBuilder()
                                                            .setContentText(fileName)
                                                            .setProgress((int)total, (int)progress, false)
                                                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the entry CANCELLED without sending a broadcast to listeners, and ends the
            // foreground count for a current-file or pending download.
            if("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri == null || fromUri.length() == 0) {
                } else if(isCurrentFile || currentMap.isDownloaded(fromUri)) {
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if(isCurrentFile || isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            // Marks the entry ERROR and sends ERROR, with the downloader's message under
            // EXTRA_FILE when one is present. It then ends the foreground count in the same way as
            // a cancel.
            if("com.garnevia.lagublackpinkoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if(fromUri == null || fromUri.length() == 0) {
                    // do nothing...
                } else if(isCurrentFile || currentMap.isDownloaded(fromUri)) {
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if(isCurrentFile || isDownloadPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch ignores results for any name other than savingFileName. After handling
            // a result it clears savingFileName and starts a queued load, if there is one.
            String action = intent.getAction();

            if("com.garnevia.lagublackpinkoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String forFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                if(forFileName == null || !forFileName.equals(savingFileName)) {
                    return;
                }

                // The save's start time, so a status change made while it ran still counts as
                // unsaved.
                lastSaveMillis = saveStartMillis;

                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILE_NAME, forFileName);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";

                if(queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }

            // lastSaveMillis is left unchanged here, so the changes still count as unsaved and a
            // later saveIfChanged tries again.
            if("com.garnevia.lagublackpinkoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String forFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                if(forFileName == null || !forFileName.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(forFileName);
                savingFileName = "";

                if(queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }

            // Sends a generic error with no message, and does not update lastSaveMillis.
            if("com.garnevia.lagublackpinkoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String forFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                if(forFileName == null || !forFileName.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";

                if(queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    //--------------------------------------------------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.garnevia.lagublackpinkoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String forFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                if(forFileName == null || forFileName.length() == 0) {
                    return;
                }

                // With the merge flag set, a successful mergeAndDelete stamps a change, so the
                // merged map counts as unsaved, and sends LOADED. If it fails, nothing is sent and
                // loadingFileName stays as it is.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(mergeAndDelete) {
                    if(mergeAndDelete(forFileName)) {
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(forFileName);
                        return;
                    }
                } else {
                    // A normal load is applied only if its file is still current. Otherwise the
                    // result is dropped and loadingFileName is left unchanged.
                    if(forFileName.equals(currentFileName)) {
                        // Makes the map registered under this name current. Passing true hands the
                        // map that was used while loading to mergeFrom.
                        setCurrentFile(forFileName, true);

                        if (forFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // The change stamp makes the freshly loaded state count as unsaved, so the
                        // next saveIfChanged writes it. loadingFileName is cleared only after
                        // LOADED is sent.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(forFileName);
                        loadingFileName = "";
                    }
                }
            }

            if("com.garnevia.lagublackpinkoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String forFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                if(forFileName == null || !forFileName.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(forFileName);
                loadingFileName = "";
            }

            // In merge mode the missing file name is only recorded as not found, with no broadcast
            // and no change to loadingFileName. Otherwise a missing file for the load in progress
            // is reported as a generic error.
            if("com.garnevia.lagublackpinkoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String forFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, forFileName);
                } else {
                    if(forFileName == null || !forFileName.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                }
            }

            // Errors from merge loads are not reported. For normal loads only the load in progress
            // is reported and cleared.
            if("com.garnevia.lagublackpinkoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String forFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(!mergeAndDelete) {
                    if (forFileName == null || !forFileName.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    //--------------------------------------------------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.garnevia.lagublackpinkoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key == null || key.length() == 0) { return; }

                String path = intent.getStringExtra("com.garnevia.lagublackpinkoffline.extra.PATH");

                // startUpdater forwarded the downloader's extras to the updater, and this reads
                // the autoplay flag and PendingIntent from the updater's broadcast.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if(autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if(autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // DOWNLOADED is sent in both cases, but only a pending key ends a foreground
                // download. This keeps activeDownloads from being decremented for downloads this
                // instance did not count.
                if(isDownloadPending(key)) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(key, path);
                }
            }

            // A cancel or error from the updater only clears a pending key and its foreground
            // count. Listeners receive no broadcast.
            if("com.garnevia.lagublackpinkoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0 && isDownloadPending(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }

            if("com.garnevia.lagublackpinkoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0 && isDownloadPending(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }

    //--------------------------------------------------------------------
    private AudioCacheMap.FileRemovalListener mapListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public void onFileRemoved(String aFileName, String aPath, boolean isSuccess) {
            if(isSuccess) {
                broadcastDeleted(aFileName, aPath);
            } else {
                broadcastErrorMessage(aFileName, getString(R.string.unable_to_delete_file, aPath));
            }
        }
    };

    //--------------------------------------------------------------------
    private AudioCacheContract.StatusListener mapStatusListener = new AudioCacheContract.StatusListener() {
        @Override
        public void onStatusChanged(String aFileName, CacheItem.CacheStatus aStatus) {
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, aStatus.name());
            intent.putExtra(EXTRA_FILE, aFileName);
            localBroadcastManager.sendBroadcast(intent);

            if(statusListener != null) {
                statusListener.onStatusChanged(aFileName, aStatus);
            }
        }
    };
}
