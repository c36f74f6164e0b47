/*
 * Checks that clone gives a separate key/data pair and that toString prints both parts.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KeyDataTest {

    @Test
    void holdsPairClonesAndPrints() {
        KeyData kd = new KeyData("k", "v");
        KeyData copy = (KeyData) kd.clone();
        copy.objData = "w";
        assertEquals("v", kd.objData);
        assertEquals("k", copy.objKey);
        assertEquals("KeyData[key=k:data=v]", kd.toString());
    }
}
