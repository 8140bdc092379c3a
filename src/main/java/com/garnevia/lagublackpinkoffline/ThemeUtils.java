package com.garnevia.lagublackpinkoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colors taken from the app's themes, and the colors drawn over them.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource the attribute names in the context's theme (a style, say), or 0 when the
     * theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource. resourceId is 0
        // when the attribute resolves to a plain value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary color of the given theme, 0 when it sets none.
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        // The array must not be used after recycle, so the color is read first.
        a.recycle();
        return color;
    }

    /**
     * Black over a light color, white over a dark one.
     */
    public static int getContrastColor(int color) {
        // Luminance runs from 0 to 1. Pure yellow (about 0.93) gets black, and mid grey #808080
        // (about 0.22) gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The foreground color half blended into the background, for things drawn less loudly.
     */
    public static int getMutedColor(int background, int foreground) {
        // Each channel is taken halfway and truncated, so white over black gives #7F7F7F.
        return ColorUtils.blendARGB(foreground, background, 0.5f);
    }

    /**
     * The color the attribute gives in the context's theme, 0 when it gives none.
     */
    public static int getAttrColor(Context context, int attr) {
        // Resolved against the context's current theme, not a theme given by id.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
