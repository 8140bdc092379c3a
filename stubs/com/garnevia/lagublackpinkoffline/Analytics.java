// Stand-in: the app sent these events to an outside analytics service, which is not part of this
// project; here each event is only written to the log.
package com.garnevia.lagublackpinkoffline;

import android.util.Log;

/**
 * Records the screen's usage events (category, action, label) in the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logInfoEvent(String category, String action, String label) {
        Log.d(TAG, "info " + category + " / " + action + " / " + label);
    }
}
