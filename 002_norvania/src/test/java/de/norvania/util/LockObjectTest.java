/*
 * Checks that LockObject remembers a notify that comes before the wait, so that wait returns at
 * once. Without a pending notify, or after dispose has cleared one, a wait runs out its full
 * timeout.
 */
package de.norvania.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LockObjectTest {

    @Test
    void waitReturnsOnNotifyEvenIfNotifiedFirst() throws Exception {
        LockObject lo = new LockObject();
        long t0 = System.nanoTime();
        lo.lo_notify();
        lo.lo_wait(20000);
        Thread th = new Thread(() -> {
            try { Thread.sleep(50); } catch (InterruptedException e) { }
            lo.lo_notify();
        });
        th.start();
        lo.lo_wait(20000);
        // Both waits allow 20 seconds, so ending within 10 seconds shows that neither one timed
        // out.
        assertTrue(System.nanoTime() - t0 < 10_000_000_000L, "both waits ended by notify");
        th.join(10000);

        t0 = System.nanoTime();
        lo.lo_wait(30);
        assertTrue(System.nanoTime() - t0 >= 25_000_000L, "no notify pending: waits out the time");
        lo.lo_notify();
        lo.dispose();
        t0 = System.nanoTime();
        lo.lo_wait(30);
        assertTrue(System.nanoTime() - t0 >= 25_000_000L, "dispose resets a pending notify");
    }
}
