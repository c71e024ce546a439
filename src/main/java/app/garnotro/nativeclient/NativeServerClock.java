/*
 * Estimates server epoch milliseconds: it uses the wall clock until a positive server time
 * arrives, then adds the elapsed time since that observation to the stored server value.
 */
package app.garnotro.nativeclient;

import android.os.SystemClock;

import java.util.function.LongSupplier;

/**
 * Monotonic estimate of accepted server epoch time.
 *
 * <p>Until a server time has been observed, the wall clock is used. Afterwards the last observed
 * server time is advanced by elapsed realtime, and later observations never move it backwards.
 */
final class NativeServerClock {
    private final LongSupplier elapsed;
    private final LongSupplier wall;
    private long anchor = -1;
    private long remote;

    NativeServerClock() {
        this(SystemClock::elapsedRealtime, System::currentTimeMillis);
    }

    NativeServerClock(LongSupplier elapsed, LongSupplier wall) {
        this.elapsed = elapsed;
        this.wall = wall;
    }

    synchronized long now() {
        if (anchor < 0) return wall.getAsLong();
        // The difference is clamped to zero, so an elapsed supplier that steps backwards never
        // pulls the estimate below remote.
        long delta = Math.max(0, elapsed.getAsLong() - anchor);
        return Math.addExact(remote, delta);
    }

    synchronized void observe(long value) {
        if (value <= 0) return;
        // now() must run before anchor is reset. If the estimate is 1000 and 900 is observed,
        // remote stays 1000.
        remote = anchor < 0 ? value : Math.max(value, now());
        anchor = elapsed.getAsLong();
    }
}
