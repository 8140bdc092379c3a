/*
 * Starts SetRingtoneService once for each sound type with a bundled track and checks that it
 * broadcasts RINGTONE_SET, copies the file byte for byte into that type's public folder, records a
 * media store row flagged for that type only, and makes it the default; a missing asset yields
 * ERROR instead. ServiceHost delivers the started intent and runs the service's work, and
 * broadcasts collects actions in arrival order, so entry i belongs to the i-th call.
 */
package com.garnevia.lagublackpinkoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created per test instance; its constructor routes AsyncTask work into a queue that run
     * drains.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<String> broadcasts = new ArrayList<>();

    /** Starts the service as the screen's setAsSound does, with the item at the assets root. */
    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, (String) null);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        app.startService(intent);
        // Delivers the intent and runs all queued work, so the broadcast and the copied file exist
        // when this returns.
        host.run();
    }

    @Test
    public void copiesAddsAndSetsEachSoundTypeOrBroadcastsError() throws Exception {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, not the application context, so only local
        // broadcasts reach this list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The first bundled track; its bytes are kept to compare against the copy.
        String track = app.getResources().getStringArray(R.array.Audio482498_track_files)[0];
        byte[] bytes;
        try (InputStream in = app.getAssets().open(track)) {
            bytes = in.readAllBytes();
        }
        AudioItem item = new AudioItem("Tone", "", track, AudioItem.Type.AUDIO);
        // types, dirs and the flag columns line up: columns[j + 1] is the flag for types[j], and
        // dirs[i] the folder for types[i].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            setAsSound(item, types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));
            // The default uri for the type points at the media store row the service added.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                // The media store names the file in the type's public folder.
                File copy = new File(row.getString(0));
                assertEquals(dirs[i], copy.getParentFile().getName());
                assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
                for (int j = 0; j < types.length; j++) {
                    // Only the current type's flag is 1; the other two are 0.
                    assertEquals(i == j ? 1 : 0, row.getInt(j + 1));
                }
            }
        }
        // The missing asset gives the fourth broadcast, index 3, after the three successes.
        setAsSound(new AudioItem("Missing", "", "missing.ogg", AudioItem.Type.AUDIO), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(3));
    }
}
