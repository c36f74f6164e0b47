/*
 * Checks HelperDT's fixed date and time patterns, its locale-dependent short dates, and how it
 * formats a runtime in milliseconds as days, hours, minutes and seconds.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class HelperDTTest {

    @Test
    void formatsDatesTimesAndRuntime() {
        // GregorianCalendar months count from 0, so 1 is February, here the leap day 2024-02-29.
        Date d = new GregorianCalendar(2024, 1, 29, 12, 34, 56).getTime();
        assertEquals("20240229", HelperDT.getYYYYMMDD(d));
        assertEquals("202402", HelperDT.getYYYYMM(d));
        assertEquals("2024", HelperDT.getYYYY(d));
        assertEquals("02.2024", HelperDT.getMMYYYY(d));
        assertEquals("12:34", HelperDT.getHHMM(d));
        assertEquals("12:34:56", HelperDT.getHHMMSS(d));
        assertEquals("29.02.24", HelperDT.getDDMMYY(d, Locale.GERMANY));
        assertEquals("29.02.2024", HelperDT.getDDMMYYYY(d, Locale.GERMANY));
        // The US short form puts the month first, despite the method name.
        assertEquals("2/29/24", HelperDT.getDDMMYY(d, Locale.US));
        // 90061000 ms = 90061 s = 86400 + 3600 + 60 + 1.
        assertEquals("1d 1h 1m 1s", HelperDT.getRuntimeDHMS(90061000L));
    }
}
