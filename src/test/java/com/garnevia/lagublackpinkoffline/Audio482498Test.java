/*
 * Drives the app's launcher activity under Robolectric through loading and saving the playlist,
 * playback controls, shuffle and repeat, sharing, jumping to the current track, the long-press
 * menu and the audio cache service. setUp makes every fake MediaPlayer report a 90 000 ms track
 * and registers AudioService and AudioCacheService with a ServiceHost that the activity binds
 * through. start launches the activity and calls host.run, and so do tap and menu after each
 * click, so service work is settled before the asserts. tearDown takes the activity down before
 * the services are destroyed.
 */
package com.garnevia.lagublackpinkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen's jobs, driven from the launcher activity as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio482498Test {
    /**
     * Prefix of the playlist manager's local broadcast actions; the launch test strips it off to
     * record short names such as PLAYLIST_LOADED.
     */
    private static final String MANAGER = "com.garnevia.lagublackpinkoffline.Audio482498.PlaylistManager.broadcast.";
    /**
     * Prefix of SetRingtoneService's extra keys, matching its AUDIO_ITEM and RINGTONE_TYPE
     * constants.
     */
    private static final String RINGTONE = "com.garnevia.lagublackpinkoffline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private ActivityController<? extends Activity> controller;
    private Audio482498 activity;

    @Before
    public void setUp() {
        // Every data source reports a duration of 90 000 ms and no preparation delay, which is why
        // the total reads 1:30 and a tap in the middle of the seek bar lands near 45 000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        // AudioService is registered under its START action string, AudioCacheService by class
        // alone.
        host.bindable(AudioService.class, "com.garnevia.lagublackpinkoffline.audio.action.START");
        host.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Null when a test failed before start, leaving no activity to take down.
        if (null != controller) {
            controller.pause().stop().destroy();
        }
        host.destroyAll();
    }

    /**
     * The launcher activity of the manifest, started with the launcher intent.
     */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launcher intent names the activity class, so the test follows the manifest
        // rather than naming Audio482498 directly.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private void start() throws ClassNotFoundException {
        // setup takes the activity through create, start, post-create, resume and visible, in that
        // order.
        controller = launch().setup();
        activity = (Audio482498) controller.get();
        // Comes after setup, so whatever the activity asked of the services while starting is
        // handled before the first assert.
        host.run();
    }

    private <V extends View> V view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index) {
        // getChildAt counts only the rows laid out on screen, so the index equals the adapter
        // position only while the list is at its top.
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    private void tap(View v) {
        v.performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void idle(long millis) {
        // Advances the paused main looper by virtual time, running the posted updates such as seek
        // bar progress and the blinking clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int repeatIcon() {
        // Compares icons by the resource each drawable was inflated from, since a new drawable
        // object is created each time.
        return shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private MenuItem refreshItem() {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = view(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String shared() {
        // Takes the next started activity off Robolectric's queue, so each call checks exactly one
        // share.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Long-presses the row and returns the titles of the context menu it opens.
     */
    private List<String> contextMenu(int row) {
        // performLongClick returns true only when a listener handled the press, here by showing
        // the menu dialog read below.
        assertTrue(row(row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private void choose(int row, String item) {
        // Chooses by title rather than position, so the index follows whatever items the menu
        // offers for that row.
        int index = contextMenu(row).indexOf(item);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private void assertSetsSound(String title, int type) {
        // Pops the oldest unchecked service start, so each call checks one request.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The default 0 is none of the ringtone types 1, 2 or 4, so a start without the extra
        // fails.
        assertEquals(type, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(title, ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    }

    @Test
    public void launchListsTheTracksExpandingOrLoadingThePlaylistAndLeavingSavesIt() throws Exception {
        List<String> heard = new ArrayList<>();
        // An array so the anonymous receiver can set it; it records whether the refresh item's
        // action view was expanded during any broadcast.
        boolean[] refreshing = new boolean[1];
        IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(MANAGER.length()));
                refreshing[0] |= refreshItem().isActionViewExpanded();
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        start();

        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio482498_track_titles)), titles());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00 0:00", text(R.id.time_current) + " " + text(R.id.time_total));
        // A first launch finds no saved file, so the manager reports NOT_LOADED and then expands
        // the playlist from resources.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), heard);
        // The refresh item was expanded while the playlist loaded and is collapsed again once it
        // is done.
        assertTrue(refreshing[0]);
        assertFalse(refreshItem().isActionViewExpanded());

        File saved = app.getFileStreamPath("Audio482498_playlist.json");
        // Deleting the file the launch wrote shows that the save below comes from leaving the
        // screen.
        assertTrue(saved.delete());
        controller.pause().stop();
        host.run();
        assertTrue(saved.exists());

        controller.destroy();
        heard.clear();
        // The second launch finds the saved file and loads it, with no expansion broadcast.
        start();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        // The loaded playlist lays out the same five rows as the expanded one.
        assertEquals(5, titles().size());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        start();
        // Row 1, the second track, as the title below shows.
        tap(row(1));

        assertEquals("Tone C (523 Hz)", text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        SeekBar seekBar = view(R.id.seekbar);
        // The seek bar's maximum is the 90 000 ms duration set in setUp.
        assertEquals(90_000, seekBar.getMax());
        assertEquals("1:30", text(R.id.time_total));
        idle(1000);
        // At least, not exactly, because progress is updated by posted work that ran during the
        // one second idled.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() throws Exception {
        start();
        tap(row(0));
        tap(view(R.id.pause));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused the current time blinks: hidden after 500 ms, shown again 500 ms later.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        tap(view(R.id.play));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());

        // Next from track 0 moves to track 1, and prev comes back to track 0.
        tap(view(R.id.next));
        assertEquals("Tone C (523 Hz)", text(R.id.track_title));
        tap(view(R.id.prev));
        assertEquals("Tone A (440 Hz)", text(R.id.track_title));

        SeekBar seekBar = view(R.id.seekbar);
        // A tap at the middle of the bar seeks to about half of 90 000 ms; the 2 000 tolerance
        // leaves room for the bar's padding.
        float x = seekBar.getWidth() / 2f;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.run();
        assertEquals(45_000, service.getPosition(), 2_000);
        assertTrue(text(R.id.time_current).startsWith("0:4"));

        // Stop leaves no track playing, shows the play button and resets the clock to 0:00.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleAndHoldAfterRecreation() throws Exception {
        start();
        ImageView shuffle = view(R.id.indicator_shuffle);
        // The shuffle state is read from the indicator's color filter, so off and on are compared
        // as filters.
        ColorFilter off = shuffle.getColorFilter();
        tap(shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        menu(R.id.shuffle_mode_off);
        assertEquals(off, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);
        assertEquals(on, shuffle.getColorFilter());

        // Each tap steps the repeat mode to one track, all tracks, off and one track again; the
        // repeat-one icon shows only for one track.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs,
                R.string.repeat_is_off, R.string.repeating_current_song};
        for (int i = 0; i < icons.length; i++) {
            tap(view(R.id.indicator_repeat));
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], repeatIcon());
        }

        // Recreation must bring back the last repeat mode, one track, and shuffle on, matching the
        // service's ONE_TRACK.
        controller.recreate();
        activity = (Audio482498) controller.get();
        host.run();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(on, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        // Tapping now turns shuffle off, which shows that shuffle was restored as on.
        tap(view(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlayingTrackElseTheCurrentTrackElseTheTitle() throws Exception {
        start();
        menu(R.id.share);
        // With no track played the share text falls back to the app title.
        assertEquals("Listening to Audio Player", shared());
        tap(row(3));
        menu(R.id.share);
        assertEquals("Listening to Tone G (784 Hz)", shared());
        // After stop the service holds no track, yet share still names the last track shown.
        menu(R.id.stop);
        assertFalse(host.service(AudioService.class).hasTrack());
        menu(R.id.share);
        assertEquals("Listening to Tone G (784 Hz)", shared());
    }

    @Test
    public void refreshExpandsAgainKeepingTheListAndTheCurrentTrack() throws Exception {
        start();
        tap(row(2));
        List<String> before = titles();
        AudioService service = host.service(AudioService.class);
        Playlist played = service.getPlaylist();
        // Clicked without host.run so the refresh can be seen in progress, with its action view
        // expanded.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        host.run();
        assertFalse(refreshItem().isActionViewExpanded());
        // The refresh gives the service a new playlist object but keeps index 2, the list and the
        // highlighted row.
        assertNotSame(played, service.getPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(before, titles());
        assertTrue(row(2).isActivated());
        assertEquals("Tone E (659 Hz)", text(R.id.track_title));
    }

    @Test
    @Config(qualifiers = "w360dp-h240dp")
    public void goToCurrentTrackScrollsToItElseShowsItsToast() throws Exception {
        start();
        menu(R.id.goto_current_track);
        // Before any track is chosen the menu item only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        RecyclerView list = view(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(4);
        idle(100);
        tap(rows.findViewByPosition(4));
        list.scrollToPosition(0);
        idle(100);
        // Null means row 4 is off screen, so the menu item itself has to scroll it back.
        assertNull(rows.findViewByPosition(4));
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.goto_current_track);
        idle(100);
        assertTrue(rows.findViewByPosition(4).isActivated());
        // Once a current track exists the menu item scrolls to it and shows no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void longPressOffersTrackInfoSoundsAndShare() throws Exception {
        // External storage mounted and the write permission granted, so the sound items start the
        // service without asking.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(0));

        choose(0, "Track info");
        // Track info first shows a progress dialog, replaced by the info dialog once the host has
        // run.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A (440 Hz)", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sine tone, 2 seconds",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        TextView stream = info.findViewById(R.id.shoutcast_text);
        assertTrue(stream.getVisibility() != View.VISIBLE || stream.getText().length() == 0);

        choose(1, "Share");
        assertEquals("Listening to Tone C (523 Hz)", shared());
        choose(1, "Set as ringtone");
        // Ringtone, notification and alarm send types 1, 2 and 4, RingtoneManager's TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM.
        assertSetsSound("Tone C (523 Hz)", 1);
        choose(2, "Set as notification sound");
        assertSetsSound("Tone E (659 Hz)", 2);
        choose(3, "Set as alarm sound");
        assertSetsSound("Tone G (784 Hz)", 4);

        // With the permission denied the choice asks for it, and the denial is fed straight back
        // to the activity.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(3, "Set as alarm sound");
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Writing system settings refused: the activity asks in a dialog, its positive button
        // opens a screen, and that screen comes back cancelled.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(2, "Set as notification sound");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Neither refusal starts the ringtone service.
        assertNull(shadowOf(app).getNextStartedService());

        // A phone type of none drops the ringtone item from the menu.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(0).contains("Set as ringtone"));
    }

    @Test
    public void theCacheServiceOpensItsFileMergesTheOldOneOnceAndChecksTheTracksWhenBound() throws Exception {
        // Registered under the service's file name; it says tone_a440.ogg is available at a path
        // that does not exist.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("tone_a440.ogg", "/gone/tone_a440.ogg");
        map.setAvailable("tone_a440.ogg", true);
        AudioCacheService.registerMap("audio_cache.dat", map);
        // The old cache file holds one entry, for tone_c523.ogg, which the service merges in on
        // its first start and then deletes.
        File old = app.getFileStreamPath("Audio482498_cache.dat");
        byte[] entry = ("[{\"key\":\"tone_c523.ogg\",\"path\":\"\",\"downloaded\":false,"
                + "\"status\":\"NONE\",\"progress\":7}]").getBytes(StandardCharsets.UTF_8);
        Files.write(old.toPath(), entry);
        start();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.currentFileName);
        assertTrue(service.isCached("tone_c523.ogg"));
        assertFalse(old.exists());
        // Still cached from the registered map, before any check of its path.
        assertTrue(service.isCached("tone_a440.ogg"));

        // A second old file written after the merge is left alone on the next start, since the
        // merge happens only once.
        Files.write(old.toPath(), entry);
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        assertTrue(old.exists());
        // Binding again checked tone_a440.ogg's missing path and cleared its downloaded flag.
        assertFalse(service.getCacheItem("tone_a440.ogg").downloaded);
        // Unregisters the map so later tests do not see it.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }
}
