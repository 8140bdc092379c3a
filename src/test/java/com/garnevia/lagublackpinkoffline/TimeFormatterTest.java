/*
 * Checks TimeFormatter.format on milliseconds: m:ss below an hour, with partial seconds dropped
 * (59,999 ms gives 0:59), then h:mm:ss.
 */
package com.garnevia.lagublackpinkoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    @Test
    public void minutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:01", TimeFormatter.format(61_000));
        // 3,723,000 ms is 3,723 s: 1 h, 2 min, 3 s.
        assertEquals("1:02:03", TimeFormatter.format(3_723_000));
    }
}
