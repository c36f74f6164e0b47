/*
 * Builds UDate values from UTC instants and checks isLeapYear by the Gregorian rules: 2024, 2000
 * and 1972 are leap years, while 2023 and the century year 2100 are not.
 */
package de.norvania.calendar;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class UDateTest {

    private static boolean leap(String instant) {
        return new UDate(Instant.parse(instant).toEpochMilli()).isLeapYear();
    }

    @Test
    void splitsGmtTimeAndTellsLeapYears() {
        assertTrue(leap("2024-02-29T12:00:00Z"));
        assertTrue(leap("2000-12-31T23:59:59Z"));
        assertFalse(leap("2023-06-01T00:00:00Z"));
        assertFalse(leap("2100-03-01T00:00:00Z"));
        assertTrue(leap("1972-01-01T00:00:00Z"));
    }
}
