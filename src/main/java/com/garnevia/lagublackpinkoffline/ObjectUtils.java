package com.garnevia.lagublackpinkoffline;

/**
 * Comparisons that accept null.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers two nulls and the same object. b may be null when passed to a.equals.
        return a == b || (a != null && a.equals(b));
    }
}
