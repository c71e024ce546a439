/*
 * Pins the pure rules that NativeCalls' signalling flow depends on. It calls the static helpers
 * and the SignalFence and LocalDescription types directly, with no Android runtime. One test
 * covers how raw signal numbers are parsed and how generations advance. One covers the boolean
 * decisions about creating descriptions, counting a generation as connected, refreshing ICE and
 * retrying recovery, plus the recoveryCheck runnable. The last covers the fence's session binding
 * and its once-per-sequence bookkeeping, and the LocalDescription checks. Each assertion is a
 * fixed case, so a change to any rule fails on a single line.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The signalling rules NativeCalls' call flow rests on. */
public class NativeCallsRulesTest {
    /**
     * Passes the raw value with a fallback of 0 and expects IllegalArgumentException; fail(raw)
     * names the value that got through.
     */
    private static void rejects(Object raw) {
        try {
            NativeCalls.signalIndex(raw, 0);
            fail(String.valueOf(raw));
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void signalNumbersAreWholeNonNegativeInts() {
        // A null raw value yields the fallback argument, here 7, instead of being rejected.
        assertEquals(7, NativeCalls.signalIndex(null, 7));
        // Whole-valued doubles and longs up to Integer.MAX_VALUE are accepted. 3.5, negatives,
        // 2147483648 (one past MAX_VALUE), NaN and the string "3" are rejected.
        assertEquals(3, NativeCalls.signalIndex(3.0, 0));
        assertEquals(Integer.MAX_VALUE, NativeCalls.signalIndex((long) Integer.MAX_VALUE, 0));
        rejects(3.5);
        rejects(-1);
        rejects(2147483648L);
        rejects(Double.NaN);
        rejects("3");
        assertEquals(4, NativeCalls.nextGeneration(3));
        // Advancing from Integer.MAX_VALUE must throw ArithmeticException rather than wrap to a
        // negative generation.
        try {
            NativeCalls.nextGeneration(Integer.MAX_VALUE);
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void negotiationAndRecoveryDecisions() {
        // The flags and ints are varied one at a time. For example, with the first flag set,
        // moving the last int from 1 to 2 turns the answer from false to true.
        assertFalse(NativeCalls.descriptionCreationNeeded(true, false, false, 1, 2, 1));
        assertTrue(NativeCalls.descriptionCreationNeeded(true, false, false, 1, 2, 2));
        assertTrue(NativeCalls.descriptionCreationNeeded(false, false, false, 1, 2, 1));
        assertFalse(NativeCalls.descriptionCreationNeeded(false, true, false, 1, 2, 1));
        assertFalse(NativeCalls.descriptionCreationNeeded(false, false, false, 2, 2, 1));
        assertTrue(NativeCalls.generationConnected(true, 2, 2, 2));
        assertFalse(NativeCalls.generationConnected(true, 2, 1, 2));
        assertFalse(NativeCalls.generationConnected(false, 2, 2, 2));
        // With a first argument of 1000, a second argument of 0 gives false at 900 but true at
        // 1000. A first argument of 0 gives false even at 5000.
        assertTrue(NativeCalls.iceRefreshDue(1000, 800, 900));
        assertFalse(NativeCalls.iceRefreshDue(1000, 0, 900));
        assertTrue(NativeCalls.iceRefreshDue(1000, 0, 1000));
        assertFalse(NativeCalls.iceRefreshDue(0, 800, 5000));
        assertTrue(NativeCalls.retryRecoveryAfterRead(false, false, true, 2, 2, 2));
        assertTrue(NativeCalls.retryRecoveryAfterRead(true, true, true, 2, 2, 2));
        assertFalse(NativeCalls.retryRecoveryAfterRead(false, true, true, 2, 2, 2));
        assertFalse(NativeCalls.retryRecoveryAfterRead(false, false, true, 2, 1, 2));

        // Three runs trace recoveryCheck. While the connected supplier is false, it reports
        // "unconfirmed". Once connected, it reports "restored". After the generation moves from
        // the expected 3 to 4, it reports nothing.
        List<String> ran = new ArrayList<>();
        boolean[] connected = {false};
        int[] generation = {3};
        Runnable check = NativeCalls.recoveryCheck(() -> true, () -> generation[0], () -> true, 3,
                () -> connected[0], () -> ran.add("restored"), () -> ran.add("unconfirmed"));
        check.run();
        connected[0] = true;
        check.run();
        generation[0] = 4;
        check.run();
        assertEquals(List.of("unconfirmed", "restored"), ran);
    }

    @Test
    public void theFenceBindsSignallingToItsSessionAndEachSequenceOnce() {
        // The fence is bound to session "alice" at 2 and accepts only that exact pair.
        NativeCalls.SignalFence fence = new NativeCalls.SignalFence("alice", 2);
        assertTrue(fence.accepts("alice", 2));
        assertFalse(fence.accepts("alice", 3));
        assertFalse(fence.accepts("bob", 2));
        // Local ICE sequence numbers are handed out in increasing order from 0.
        assertEquals(0, fence.reserveIce());
        assertEquals(1, fence.reserveIce());
        // Remote ICE for a sequence is refused until beginRemote opens it. A sequence can be
        // opened once, and never below one already opened.
        assertFalse(fence.canApplyRemoteIce(0, 0));
        assertTrue(fence.beginRemote(1));
        assertFalse(fence.beginRemote(1));
        assertFalse(fence.beginRemote(0));
        assertTrue(fence.canApplyRemoteIce(1, 0));
        // Each candidate index applies once, and a negative index is never applicable.
        fence.remoteIceApplied(1, 0);
        assertFalse(fence.canApplyRemoteIce(1, 0));
        assertFalse(fence.canApplyRemoteIce(1, -1));
        // remoteFailed lets sequence 1 be opened again. The later sequence 2 then opens with its
        // candidate index 0 still applicable.
        fence.remoteFailed(1);
        assertTrue(fence.beginRemote(1));
        assertTrue(fence.beginRemote(2));
        assertTrue(fence.canApplyRemoteIce(2, 0));
        // endOnce returns true only the first time. After it, the fence refuses the session,
        // returns -1 for reserveIce and refuses new remote sequences.
        assertTrue(fence.endOnce());
        assertFalse(fence.endOnce());
        assertFalse(fence.accepts("alice", 2));
        assertEquals(-1, fence.reserveIce());
        assertFalse(fence.beginRemote(3));
        try {
            // An empty session name is rejected at construction.
            new NativeCalls.SignalFence("", 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // matches needs the same generation, type and sdp. The constructor rejects generation 0
        // with type "pranswer".
        assertTrue(new NativeCalls.LocalDescription(1, "offer", "v=0").matches(1, "offer", "v=0"));
        assertFalse(new NativeCalls.LocalDescription(1, "offer", "v=0").matches(2, "offer", "v=0"));
        try {
            new NativeCalls.LocalDescription(0, "pranswer", "v=0");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
