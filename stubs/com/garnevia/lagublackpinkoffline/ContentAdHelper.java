// Stand-in: the app filled this slot from an outside ad network, which is not part of this
// project; here no ad is loaded and the slot stays empty.
package com.garnevia.lagublackpinkoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Fills the screen's ad slot; without an ad network it leaves the slot as it is, empty.
 */
public final class ContentAdHelper {
    private ContentAdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        // No ad network: nothing to load.
    }

    public static void reset() {
        // No ad network: nothing to release.
    }
}
