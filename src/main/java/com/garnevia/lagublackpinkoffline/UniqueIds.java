package com.garnevia.lagublackpinkoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique within the process, for notifications and pending intents.
 */
public final class UniqueIds {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private UniqueIds() {
    }

    public static int next() {
        // Starts at 1, so 0 is not handed out until the counter wraps past Integer.MAX_VALUE.
        return NEXT.getAndIncrement();
    }
}
