package com.garnevia.lagublackpinkoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
