package com.garnevia.lagublackpinkoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes a track shipped in the assets the phone's ringtone, notification or alarm sound: copies it
 * to the public folder for that sound, adds it to the media store and sets it as the default, then
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.garnevia.lagublackpinkoffline.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.garnevia.lagublackpinkoffline.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.garnevia.lagublackpinkoffline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.garnevia.lagublackpinkoffline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.garnevia.lagublackpinkoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means ringtone. directoryFor also sends every type but notification and
        // alarm to the ringtone folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // An empty or missing folder leaves the asset path as the item's uri. For example, folder
        // "tones" with uri "a.ogg" gives "tones/a.ogg".
        String asset = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
        // Stays ERROR unless a media store row was made and the default was set from it.
        String action = ERROR;
        try (InputStream in = getAssets().open(asset)) {
            Uri uri = addToMediaStore(in, item, type);
            // A null uri means the media store refused the row; that is reported as ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // Reported through the ERROR broadcast below.
        }
        // Exactly one broadcast goes out per intent. Because the intent carries CATEGORY_DEFAULT,
        // only receivers whose filter adds that category will match it.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Unknown types fall back to the ringtone folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Writes the track into the public folder for the sound type and returns its media store
     * row. From Android 10 the media store places the file itself and the app writes through the
     * row; before it the app copies the file and adds a row naming its path, replacing any earlier
     * row for that path.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // Only the last path segment is kept, so "tones/a.ogg" becomes "a.ogg". Assets with the
        // same name in different folders therefore land on one file.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        // At most one of the three sound flags is true: the one matching the type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Relative to the shared storage root, for example "Notifications/" for a notification
            // sound.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type) + "/");
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // copy closes the row's output stream; the asset stream stays with the caller's
                // try block.
                Streams.copy(in, resolver.openOutputStream(uri));
            }
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // The result is ignored, since it is also false when the folder already exists; an
        // unusable folder makes the FileOutputStream throw instead.
        dir.mkdirs();
        File file = new File(dir, name);
        Streams.copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Read after the copy, so the size is that of the file just written.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Removing any earlier row for this path first means a repeat leaves one row, not two.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        return resolver.insert(table, values);
    }
}
