/*
 * Replaces the static clock with a fixed one and checks that UIDs are the timestamp plus a
 * three-digit counter within the same millisecond. Passing null then restores the system clock.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TimeFactoryTest {

    @Test
    void replaceableClockAndUidsCountedPerMillisecond() {
        long now = 1700000000123L;
        TimeFactory.setTimeFactoryImpl(new TimeFactory() {
            protected long getTimeImpl() {
                return now;
            }
        });
        try {
            assertEquals(now, TimeFactory.getTime());
            String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now));
            // Both calls fall in the same millisecond, so the counter goes 000 and then 001.
            assertEquals(stamp + "000", TimeFactory.createUID());
            assertEquals(stamp + "001", TimeFactory.createUID());
        } finally {
            TimeFactory.setTimeFactoryImpl(null);
        }
        assertTrue(Math.abs(TimeFactory.getTime() - System.currentTimeMillis()) < 60000);
    }
}
