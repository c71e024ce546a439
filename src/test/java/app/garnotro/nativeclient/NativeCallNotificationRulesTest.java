/*
 * Checks the static rules of NativeCallNotificationService with plain JUnit and no Android
 * runtime: when a capability refresh is planned, when enrollment identity counts as changed, when
 * the current capability is kept, and the one-at-a-time registration state.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enrollment and renewal rules the call-notification service rests on. */
public class NativeCallNotificationRulesTest {
    @Test
    public void renewalIsPlannedHalfwayButAtMostAMinuteBeforeExpiry() {
        // With 600_000 and 0, a minute before expiry is 540_000, later than the halfway point
        // 300_000. With 30_000, halfway is 15_000, which is later than a minute before. With 400
        // and 500, the result is never earlier than 500.
        assertEquals(540_000, NativeCallNotificationService.capabilityRefreshAt(600_000, 0));
        assertEquals(15_000, NativeCallNotificationService.capabilityRefreshAt(30_000, 0));
        assertEquals(500, NativeCallNotificationService.capabilityRefreshAt(400, 500));
        // The same token keeps its first plan, 540_000, even when asked again at 500_000. A new
        // token asked at 520_000 gets 560_000, halfway between 520_000 and 600_000, which is later
        // than a minute before expiry.
        NativeCallNotificationService.RefreshSchedule schedule = new NativeCallNotificationService.RefreshSchedule();
        assertEquals(540_000, schedule.at("token", 600_000, 0));
        assertEquals(540_000, schedule.at("token", 600_000, 500_000));
        assertEquals(560_000, schedule.at("other", 600_000, 520_000));
    }

    @Test
    public void identityAndCapabilityChoices() {
        // Same identifiers count as changed only when the last flag is true. A different second
        // identifier counts as changed. An empty first identifier never does.
        assertTrue(NativeCallNotificationService.enrollmentIdentityChanged("a", "a", 3, 4, true));
        assertFalse(NativeCallNotificationService.enrollmentIdentityChanged("a", "a", 3, 4, false));
        assertTrue(NativeCallNotificationService.enrollmentIdentityChanged("a", "b", 3, 3, false));
        assertFalse(NativeCallNotificationService.enrollmentIdentityChanged("", "b", 3, 4, true));
        // The capability is kept only in the first case, where every flag is true and the numbers
        // are 1000, 900 and 500.
        assertTrue(NativeCallNotificationService.keepCurrentCapability(true, true, true, true, 1000, 900, 500));
        assertFalse(NativeCallNotificationService.keepCurrentCapability(true, true, true, true, 1000, 1100, 500));
        assertFalse(NativeCallNotificationService.keepCurrentCapability(true, false, true, true, 1000, 900, 500));
        assertFalse(NativeCallNotificationService.keepCurrentCapability(true, true, true, true, 400, 300, 500));
    }

    @Test
    public void oneRegistrationAtATimeAndAFailureWaitsForRetry() {
        // begin hands out a positive ticket, and then -1 while that ticket is in flight. A retry
        // during the flight only marks the registration blocked. A failed completion leaves it
        // waiting until the next retry. A bind with a changed flag makes the next completion
        // return false.
        NativeCallNotificationService.Registration registration = new NativeCallNotificationService.Registration();
        registration.bind("a", 1, false);
        long ticket = registration.begin();
        assertTrue(ticket > 0);
        assertEquals(-1, registration.begin());
        registration.retry();
        assertTrue(registration.blocked());
        assertTrue(registration.complete(ticket, false));
        assertTrue(registration.waiting());
        assertEquals(-1, registration.begin());
        registration.retry();
        long next = registration.begin();
        registration.bind("a", 1, true);
        assertFalse(registration.complete(next, true));
        assertFalse(registration.blocked());
        long kept = registration.begin();
        registration.bind("a", 1, false);
        assertTrue(registration.complete(kept, true));
        assertFalse(registration.waiting());
    }
}
