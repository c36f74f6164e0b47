/*
 * Checks the math helpers against worked values: 100 to 150 is +50 percent, 180 to 153 is -15
 * percent, and equal values give 0.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelperMathTest {

    @Test
    void percentagesRoundingAndSign() {
        assertEquals(50.0, HelperMath.diff_percent(100, 150, 2));
        assertEquals(-15.0, HelperMath.diff_percent(180, 153, 2));
        assertEquals(0.0, HelperMath.diff_percent(5, 5, 2));
        assertEquals(3.14, HelperMath.nround(3.14159, 2));
        assertEquals(12.5, HelperMath.percent(0, 25, 200));
        assertEquals(33.33, HelperMath.percent(0, 1, 3, 2));
        assertEquals(0.0, HelperMath.percent(5, 7, 5));
        // Expects 200 less 10 percent, which is 180, rounded to two places.
        assertEquals(180.0, HelperMath.rebaite(200, 10, 2));
        assertEquals(-1, HelperMath.sgn(-0.5));
        assertEquals(0, HelperMath.sgn(0));
        assertEquals(1, HelperMath.sgn(2));
    }
}
