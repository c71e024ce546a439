/*
 * Checks NativeServerClock, fed an elapsed-time supplier and a supplier of 5: it reports 5 until a
 * later server time is observed, then adds elapsed time and never moves back.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class NativeServerClockTest {
    @Test
    public void followsTheServerFromTheFirstObservationAndNeverGoesBack() {
        AtomicLong elapsed = new AtomicLong(100);
        NativeServerClock clock = new NativeServerClock(elapsed::get, () -> 5);
        assertEquals(5, clock.now());
        clock.observe(0);
        assertEquals(5, clock.now());
        clock.observe(1_000);
        elapsed.set(150);
        // Observed 1000 at elapsed 100, now at 150: 1000 + (150 - 100) = 1050.
        assertEquals(1_050, clock.now());
        clock.observe(900);
        assertEquals(1_050, clock.now());
        elapsed.set(120);
        assertEquals(1_050, clock.now());
        clock.observe(2_000);
        // A newer observation of 2000 is reported as is, even though elapsed went down to 120.
        assertEquals(2_000, clock.now());
    }
}
