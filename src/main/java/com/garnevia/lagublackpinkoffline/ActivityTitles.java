package com.garnevia.lagublackpinkoffline;

import android.content.Context;

/**
 * The titles of the app's screens, in the order of {@code activity_000_classes}.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at the index, "" when there is none.
     */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // An index outside the array, negative ones included, gives "" rather than throwing.
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
