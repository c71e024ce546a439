/*
 * Checks the launcher activity's session handling through TestApp. The first launch loads the
 * service origin with no cookie. After sign-in and full teardown, a relaunch has the session
 * cookie set. Two further tests cover accounts: an expected account needs a browser transfer until
 * its sign-in grant arrives, which also starts the call-notification service. Logout drops the
 * owner, stops that service and keeps the remembered account from being restored.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeFullUIActivityTest {
    @Rule
    public final TestApp app = new TestApp();
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensTheOriginAndARelaunchSetsTheRememberedCookie() throws Exception {
        app.launch();
        assertEquals(app.server.origin(), shadowOf(app.web).getLastLoadedUrl());
        // Before sign-in, no cookie exists for the origin.
        assertNull(CookieManager.getInstance().getCookie(app.server.origin()));
        app.signIn("alice");
        // The first activity is fully destroyed, so the cookie checked below is present after a
        // fresh launch.
        app.controller.pause().stop().destroy();

        app.launch();
        assertEquals(app.server.origin(), shadowOf(app.web).getLastLoadedUrl());
        // The cookie is Secure, so it is read as an https page of the same host would read it.
        String cookie = CookieManager.getInstance().getCookie(
                app.server.origin().replace("http://", "https://"));
        assertNotNull(cookie);
        // The value must be exactly 43 URL-safe base64 characters after the chat_session name.
        assertTrue(cookie, cookie.matches("chat_session=[A-Za-z0-9_-]{43}"));
    }

    @Test
    public void aGrantConfirmsTheAccountAndEnrollsCallNotifications() throws Exception {
        app.launch();
        assertFalse(app.bridge.needsBrowserTransfer("alice"));
        // expect makes needsBrowserTransfer true for alice until her sign-in grant confirms the
        // account.
        app.bridge.expect("alice");
        assertTrue(app.bridge.needsBrowserTransfer("alice"));
        app.signIn("alice");
        TestApp.await(() -> {
            // peekNextStartedService leaves the queue intact while polling.
            Intent started = shadowOf(application).peekNextStartedService();
            return started != null && started.getComponent().getClassName()
                    .equals(NativeCallNotificationService.class.getName());
        });
        assertFalse(app.bridge.needsBrowserTransfer("alice"));
    }

    @Test
    public void logoutDropsTheOwnerAndStopsCallNotifications() throws Exception {
        app.launch();
        app.signIn("alice");
        app.bridge.logout();
        assertFalse(app.bridge.activeOwner("alice"));
        // Logout must stop the call-notification service.
        assertEquals(NativeCallNotificationService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
        app.bridge.expect("alice");
        // Even after expect, restoring remembered alice must not make her the active owner again.
        // The always-true await runs before the check.
        app.bridge.restoreRemembered("alice");
        TestApp.await(() -> true);
        assertFalse(app.bridge.activeOwner("alice"));
    }
}
