/*
 * Runnable that removes dialog 3 on the given Audio482498 and shows a long toast saying track info
 * could not be got.
 */
package com.garnevia.lagublackpinkoffline;

import android.widget.Toast;

final class Audio482498_TrackInfoFailure implements Runnable {
    final Audio482498 audio;

    Audio482498_TrackInfoFailure(final Audio482498 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
