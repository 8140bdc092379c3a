/*
 * Exercises AudioCacheService end to end under Robolectric. Each test drives it through start
 * intents or direct calls, calls host.run() so the queued service work completes, then checks
 * three things: the local broadcasts gathered by one recording receiver, the in-memory cache map
 * and the files on disk. A loopback HttpServer created for each test serves a 100,000-byte
 * counting body. Paths ending in page.mp3 are labelled as HTML, and slow.mp3 stops after its first
 * 8192 bytes until the release latch opens. setUp creates the receiver, the server and the bound
 * service, and tearDown undoes them in the reverse sense.
 */
package com.garnevia.lagublackpinkoffline;

import static com.garnevia.lagublackpinkoffline.CacheItem.CacheStatus.CANCELLED;
import static com.garnevia.lagublackpinkoffline.CacheItem.CacheStatus.DOWNLOADED;
import static com.garnevia.lagublackpinkoffline.CacheItem.CacheStatus.ERROR;
import static com.garnevia.lagublackpinkoffline.CacheItem.CacheStatus.QUEUED;
import static com.garnevia.lagublackpinkoffline.CacheItem.CacheStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The cache service's jobs, each started through its own intents and public calls, with its
 * helper services run by ServiceHost and downloads served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheServiceTest.Online.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix from which every action, broadcast and extra name in these tests is built by
     * appending.
     */
    private static final String P = "com.garnevia.lagublackpinkoffline.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String DOWNLOADER = P + "FileDownloader.broadcast.";
    /**
     * Shared static buffer, refilled in each setUp with i cast to a byte, so the bytes cycle
     * through 256 values and assertArrayEquals can detect a reordered or truncated download.
     */
    private static final byte[] BODY = new byte[100_000];

    /**
     * The device is online: the downloads come from 127.0.0.1, so whether the test machine has a
     * network beyond loopback is not what these tests are about.
     */
    @Implements(NetworkChecker.class)
    public static class Online {
        @Implementation
        protected static boolean isOnline() {
            // Registered as a shadow at class level by @Config, so every test here sees the device
            // as online.
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Every recorded broadcast in arrival order; the heard(prefix) and last(action) helpers read
     * it, and tests clear it when only later broadcasts matter.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Counted down on the server's thread once the first 8192 bytes of slow.mp3 are flushed, so
     * the cancel test knows the transfer is underway.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds back the rest of slow.mp3; tearDown also counts it down so a handler still waiting
     * does not sit out its 10-second timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 makes the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so the slow.mp3 handler blocked on
        // release does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the content type differs between paths: page.mp3 declares text/html, which the
            // HTML test expects the service to refuse, and every path sends the same BODY with its
            // length declared.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("slow.mp3")) {
                    // The first part is flushed before signalling, so the bytes have left the
                    // server by the time the test sends its cancel.
                    out.write(BODY, 0, 8192);
                    out.flush();
                    firstPartSent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(BODY, 8192, BODY.length - 8192);
                } else {
                    out.write(BODY);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the pool thread still sees
                // it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // One filter covers the cache, downloader, saver and updater broadcasts that the tests
        // assert on.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(CACHE + action);
        }
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "CANCELLED"}) {
            filter.addAction(DOWNLOADER + action);
        }
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // An IntentFilter matches an intent only if it holds all of the intent's categories, so
        // this also admits broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The returned instance is the one the tests also call directly, next to the intents they
        // send.
        service = host.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releasing before stopping lets a waiting slow.mp3 handler finish its response rather
        // than hold the stop.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.destroyAll();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A String value goes in as a string extra and any other non-null value is cast to Boolean, so
     * send("SAVE_CACHE", EXTRA_ONLY_IF_CHANGED, true) adds a boolean extra; a null value adds no
     * extra at all.
     */
    private void send(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (value instanceof String) {
            intent.putExtra(extra, (String) value);
        } else if (value != null) {
            intent.putExtra(extra, (Boolean) value);
        }
        app.startService(intent);
    }

    /**
     * What was heard with the given prefix, the prefix dropped.
     */
    private List<String> heard(String prefix) {
        // For example, with the CACHE prefix, an action ending in AudioCache.broadcast.SAVED
        // becomes "SAVED", and downloader actions are dropped because their prefix differs.
        return heard.stream().map(Intent::getAction).filter(a -> a.startsWith(prefix))
                .map(a -> a.substring(prefix.length())).collect(Collectors.toList());
    }

    private Intent last(String action) {
        // reduce keeps the later of each pair, which yields the most recent matching intent, or
        // null if none was heard.
        return heard.stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void loadsSavedCacheFileBackAndAnswersMissingFileWithError() {
        String a = url("/a.mp3");
        // No load.dat exists yet, and the test expects that to produce exactly one ERROR cache
        // broadcast.
        service.setCurrentFile("load.dat", false);
        host.run();
        assertEquals(List.of("ERROR"), heard(CACHE));

        service.currentMap.setPath(a, "/music/a.mp3");
        service.setStatus(a, DOWNLOADED);
        service.setAvailable(a, true);
        service.setProgress(a, 42);
        service.setStatus(url("/b.mp3"), QUEUED);
        // Writes the two entries, including the QUEUED one with no file, so the reload can be
        // checked against them.
        service.saveCache("load.dat");
        host.run();
        // Nothing of it left in memory, as after a restart.
        AudioCacheService.registerMap("load.dat", new AudioCacheMap(null));
        // Selecting the file again picks up the emptied map, so the isCached check proves nothing
        // is held in memory.
        service.setCurrentFile("load.dat", false);
        assertFalse(service.isCached(a));

        send("LOAD_CACHE", null, null);
        host.run();
        assertEquals("LOADED", heard(CACHE).get(heard(CACHE).size() - 1));
        CacheItem item = service.getCacheItem(a);
        // The path, download flag, status and progress must all survive the save and load round
        // trip.
        assertEquals(List.of("/music/a.mp3", true, DOWNLOADED, 42),
                List.of(item.path, item.downloaded, item.status, item.progress));
        assertEquals(QUEUED, service.currentMap.getStatus(url("/b.mp3")));
    }

    @Test
    public void savesOneFileAtATimeAndOnlyIfChangedWhenAsked() throws Exception {
        String a = url("/a.mp3");
        service.setCurrentFile("save.dat", false);
        host.run();
        service.setStatus(a, READY);
        send("SAVE_CACHE", AudioCacheService.EXTRA_FILE_NAME, "save.dat");
        // Two saves queued before the host runs are expected to produce a single SAVED from the
        // saver.
        send("SAVE_CACHE", AudioCacheService.EXTRA_FILE_NAME, "save.dat");
        host.run();
        assertEquals(List.of("SAVED"), heard(P + "AudioCacheSaver.broadcast."));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("save.dat").toPath())).contains("READY"));

        // Nothing has changed since the last save, so an only-if-changed request must not add a
        // second SAVED.
        send("SAVE_CACHE", AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        host.run();
        assertEquals(1, heard(P + "AudioCacheSaver.broadcast.").size());
        Thread.sleep(2); // a change in the millisecond of the save counts as saved
        service.setStatus(a, CacheItem.CacheStatus.PLAYING);
        send("SAVE_CACHE", AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        host.run();
        assertEquals(List.of("SAVED", "SAVED"), heard(P + "AudioCacheSaver.broadcast."));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("save.dat").toPath())).contains("PLAYING"));
    }

    @Test
    public void mergesOldCacheFileOnceAndDeletesIt() {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        service.setCurrentFile("old.dat", false);
        service.setStatus(a, DOWNLOADED);
        // old.dat is written holding only a, and then shared.dat becomes the current file holding
        // only b.
        service.saveCache("old.dat");
        host.run();
        service.setCurrentFile("shared.dat", false);
        service.setStatus(b, QUEUED);
        host.run();

        // Starts the loader directly rather than through the service, with the flag asking it to
        // merge the old file into the current map and remove it.
        Intent merge = new Intent(service, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILE_NAME, "old.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
        app.startService(merge);
        host.run();
        assertEquals("LOADED", heard(CACHE).get(heard(CACHE).size() - 1));
        assertEquals(List.of(DOWNLOADED, QUEUED),
                List.of(service.currentMap.getStatus(a), service.currentMap.getStatus(b)));
        // After the merge the current map holds both a and b, remains the one registered under
        // shared.dat, and old.dat is both unregistered and marked as not found.
        assertEquals(service.currentMap, AudioCacheService.getMap("shared.dat"));
        assertNull(AudioCacheService.getMap("old.dat"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(service, "old.dat"));
    }

    @Test
    public void downloadsIntoTheCacheOnceAndStartsAutoplay() throws Exception {
        service.setCurrentFile("dl.dat", false);
        host.run();
        heard.clear();
        String uri = url("/song.mp3");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(download);
        // The same intent is started twice before the host runs, and the assertions expect only
        // one download.
        app.startService(download);
        host.run();

        // The last download to finish has the changed cache saved.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), heard(CACHE));
        // The last progress report's total comes from the server's declared length of 100,000
        // bytes.
        assertEquals(BODY.length, last(DOWNLOADER + "PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // The cached file is named after the URI's last path segment and placed in the current
        // map's directory.
        String path = new File(service.currentMap.getDirectory(), "song.mp3").getPath();
        assertEquals(path, last(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(path, service.getCachePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(DOWNLOADED, service.currentMap.getStatus(uri));
        assertTrue(service.isDownloaded(uri));
        // The autoplay PendingIntent is expected to have been fired once the download completed.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (P + "test.PLAY").equals(i.getAction())));

        // A third request for a file already downloaded answers ALREADY_IN_CACHE, and the entry's
        // status becomes READY.
        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        host.run();
        assertEquals(READY, service.currentMap.getStatus(uri));

        // An answer from the cache leaves the next download to be saved and end the foreground.
        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url("/other.mp3"));
        host.run();
        List<String> after = heard(CACHE);
        // The first three entries are the initial download's DOWNLOADING, DOWNLOADED and SAVED, so
        // the sublist holds only what the two later requests produced.
        assertEquals(List.of("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "SAVED"), after.subList(3, after.size()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAndCancelsARunningDownload() throws Exception {
        service.setCurrentFile("err.dat", false);
        host.run();
        heard.clear();
        String page = url("/page.mp3");
        send("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, page);
        host.run();
        assertEquals(List.of("DOWNLOADING", "ERROR", "SAVED"), heard(CACHE));
        // The error broadcast's file extra carries the refused content type, and no file may be
        // left at the cache path.
        assertTrue(last(CACHE + "ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(ERROR, service.currentMap.getStatus(page));
        assertFalse(new File(service.getCachePath(page)).exists());

        // The download is let run on its own thread, so the cancel can come on this one meanwhile.
        String slow = url("/slow.mp3");
        // startDownload returns true when the download is queued; the FileDownloader's start
        // intent is then delivered by hand with start id 1.
        assertTrue(service.startDownload(slow, false, false, null));
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // The cancel arrives with start id 2 while the first request is still blocked mid-body,
        // and the release lets the server finish its write.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, slow), 0, 2);
        release.countDown();
        host.run();
        assertEquals(CANCELLED, service.currentMap.getStatus(slow));
        assertEquals(slow, last(DOWNLOADER + "CANCELLED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A cancelled download must leave no partial file behind, and the downloader reports the
        // cancelled URI.
        assertFalse(new File(service.getCachePath(slow)).exists());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsWrittenIntoItsOwnFile() throws Exception {
        String uri = url("/later.mp3");
        service.setCurrentFile("first.dat", false);
        host.run();
        assertTrue(service.startDownload(uri, false, false, null));
        // The current file is switched before the host runs, so the download completes after
        // first.dat has stopped being current.
        service.setCurrentFile("second.dat", false);
        host.run();

        assertEquals(List.of("SAVED"), heard(P + "AudioCacheUpdater.broadcast."));
        assertEquals(uri, last(CACHE + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Reading first.dat from disk shows the updater wrote the result there, while the
        // now-current map never learns of the URI.
        AudioCacheMap first = AudioCacheLoader.read(app, "first.dat");
        assertEquals(DOWNLOADED, first.getStatus(uri));
        assertTrue(first.isDownloaded(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deletesACachedFileAndIgnoresAnUnknownUri() throws Exception {
        service.setCurrentFile("del.dat", false);
        host.run();
        heard.clear();
        String uri = url("/del.mp3");
        // Puts a real file in place and marks it downloaded and available by hand, so DELETE has
        // something to remove.
        File file = new File(service.currentMap.getDirectory(), "del.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        service.currentMap.setPath(uri, file.getPath());
        service.setStatus(uri, DOWNLOADED);
        service.setAvailable(uri, true);

        send("DELETE", AudioCacheService.EXTRA_FROM_URI, uri);
        host.run();
        assertEquals(List.of("DELETED"), heard(CACHE));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // A deleted entry stays in the map as READY rather than disappearing.
        assertEquals(READY, service.currentMap.getStatus(uri));

        // Deleting a URI the map does not know must broadcast nothing and must not create an
        // entry.
        send("DELETE", AudioCacheService.EXTRA_FROM_URI, url("/other.mp3"));
        host.run();
        assertEquals(List.of("DELETED"), heard(CACHE));
        assertFalse(service.isCached(url("/other.mp3")));
    }
}
