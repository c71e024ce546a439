/*
 * Runs the launched app against the test server and signs in as alice. Robolectric only records
 * the queued start of the call-notification service, so the test builds that service from the
 * captured intent and starts it, then pauses the activity. A call from bob must then show
 * notification 7302 until the call ends, and expiring the notify tokens must make the service stop
 * itself.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NativeCallNotificationServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    @Rule
    public final TestApp app = new TestApp();

    @Test
    public void aHiddenAppShowsTheIncomingCallUntilTheCapabilityExpires() throws Exception {
        app.launch();
        app.signIn("alice");
        TestApp.await(() -> shadowOf(application).peekNextStartedService() != null);
        Intent started = shadowOf(application).getNextStartedService();
        ServiceController<NativeCallNotificationService> controller =
                Robolectric.buildService(NativeCallNotificationService.class, started).create().startCommand(0, 1);
        // Pausing hides the app, so the incoming call has to appear as a notification.
        app.controller.pause();
        ShadowNotificationManager notifications =
                shadowOf(application.getSystemService(NotificationManager.class));

        String bob = app.token("bob");
        app.http("POST", "/api/plugins/calls/create", NativeUi.json("id", "call-0001",
                "conversationId", "c1", "peerId", "alice", "kind", "audio"), bob);
        TestApp.await(() -> notifications.getNotification(7302) != null);
        assertEquals("bob来电", notifications.getNotification(7302).extras.getString(Notification.EXTRA_TITLE));

        app.http("PATCH", "/api/plugins/calls/call-0001", NativeUi.json("action", "end"), bob);
        TestApp.await(() -> notifications.getNotification(7302) == null);

        // With the notify tokens expired, the service must stop itself and leave no call
        // notification.
        app.server.expireNotifyTokens();
        TestApp.await(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertNull(notifications.getNotification(7302));
    }
}
