/*
 * Tests NativeApiClient against the TestApp server under Robolectric; each test gets a new client
 * for the server's origin, and the client is closed after the test. The tests check five
 * behaviours. A failed HTTP status surfaces as ApiException with the status and code. An
 * invalidated epoch sends nothing and fails replies that arrive late. A grant for another owner is
 * refused. Restoring a session keeps the epoch and issues a new cookie. A detached client keeps
 * working after close until finishNotificationClient.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeApiClientTest {
    @Rule
    public final TestApp app = new TestApp();
    private NativeApiClient api;

    @Before
    public void start() throws Exception {
        api = new NativeApiClient(RuntimeEnvironment.getApplication(), app.server.origin());
    }

    @After
    public void stop() {
        api.close();
    }

    /**
     * Waits until the future is done and then returns its value; a failed future throws
     * ExecutionException out of the test.
     */
    private static JSONObject result(CompletableFuture<JSONObject> future) throws Exception {
        TestApp.await(future::isDone);
        return future.get();
    }

    /**
     * Returns the cause of a failed future and throws AssertionError if the future succeeded, so
     * each use also asserts that the call failed.
     */
    private static Throwable failure(CompletableFuture<JSONObject> future) throws Exception {
        TestApp.await(future::isDone);
        try {
            future.get();
        } catch (ExecutionException error) {
            return error.getCause();
        }
        throw new AssertionError("succeeded");
    }

    /**
     * Asks the test server for a grant for user, then waits for the client to adopt it as a
     * browser session.
     */
    private void signIn(String user) throws Exception {
        JSONObject grant = app.http("POST", "/api/native/grants", NativeUi.json("userId", user), null);
        result(api.adoptBrowserSession(grant.getString("grant")));
    }

    @Test
    public void aFailedStatusSurfacesAsApiExceptionWithStatusAndCode() throws Exception {
        // No session yet, so the server answers 401 UNAUTHORIZED.
        NativeApiClient.ApiException denied = (NativeApiClient.ApiException)
                failure(api.get("/api/plugins/calls/incoming", api.epoch()));
        assertEquals(401, denied.status);
        assertEquals("UNAUTHORIZED", denied.code);
        signIn("alice");
        NativeApiClient.ApiException missing = (NativeApiClient.ApiException)
                failure(api.get("/api/plugins/calls/nothing-here", api.epoch()));
        assertEquals(404, missing.status);
        assertEquals("CALL_NOT_FOUND", missing.code);
    }

    @Test
    public void anEndedEpochSendsNothingAndDropsLateReplies() throws Exception {
        signIn("alice");
        JSONObject message = NativeUi.json("body", "hi", "clientMessageId", "client-0001");
        // The epoch is ended before the post, so the post must fail and the server must still hold
        // no message for c1.
        long ended = api.epoch();
        api.invalidate(ended);
        failure(api.post("/api/conversations/c1/messages", message, ended));
        assertEquals(0, app.server.messages("c1").length());

        // This post uses the current epoch. The 500 ms sleep lets it reach the server, which ends
        // with one message. Invalidating the epoch afterwards must still fail the future with
        // IllegalStateException.
        CompletableFuture<JSONObject> late = api.post("/api/conversations/c1/messages", message);
        Thread.sleep(500);
        api.invalidate(api.epoch());
        assertTrue(failure(late) instanceof IllegalStateException);
        assertEquals(1, app.server.messages("c1").length());
    }

    @Test
    public void aGrantForAnotherOwnerIsRefused() throws Exception {
        JSONObject grant = app.http("POST", "/api/native/grants", NativeUi.json("userId", "bob"), null);
        long before = api.epoch();
        // The grant was issued for bob but is adopted with alice as the expected owner, so the
        // client must fail, keep no user and move to a new epoch.
        failure(api.adoptBrowserGrant(grant.getString("grant"), grant.getString("scope"), "alice"));
        assertNull(api.user());
        assertFalse(api.authenticated());
        assertNotEquals(before, api.epoch());
    }

    @Test
    public void restoreKeepsTheEpochAndGivesANewCookie() throws Exception {
        signIn("alice");
        // The cookie field of the saved session serves as the handle passed to restore.
        String handle = new NativeSessionStore(RuntimeEnvironment.getApplication(), app.server.origin())
                .session().getString("cookie");
        long epoch = api.epoch();
        result(api.restoreSessionForWeb(handle, "alice", epoch));
        assertEquals(epoch, api.epoch());
        // The cookie matches a 43-character URL-safe token with fixed attributes and differs from
        // the handle. Another owner, or the next epoch, gets null.
        String cookie = api.verifiedWebCookie(epoch, "alice", handle);
        assertTrue(cookie, cookie.matches("chat_session=[A-Za-z0-9_-]{43}; Path=/; Secure; HttpOnly; "
                + "SameSite=Strict; Max-Age=\\d+"));
        assertFalse(cookie.startsWith(handle));
        assertNull(api.verifiedWebCookie(epoch, "bob", handle));
        assertNull(api.verifiedWebCookie(epoch + 1, "alice", handle));
    }

    @Test
    public void aDetachedClientOutlivesCloseUntilTheNotificationClientFinishes() throws Exception {
        signIn("alice");
        long epoch = api.epoch();
        // Detaching is refused for an owner other than the signed-in one. For the signed-in owner
        // it succeeds and moves the client to a new epoch.
        assertFalse(api.detachForCallNotifications(epoch, "bob"));
        assertTrue(api.detachForCallNotifications(epoch, "alice"));
        assertNotEquals(epoch, api.epoch());
        // Even after close, the detached client still posts, and its callCapability equals the one
        // in the register reply. After finishNotificationClient, posts fail with
        // IllegalStateException.
        api.close();
        JSONObject registered = result(api.post("/api/calls/notifications/register", new JSONObject()));
        assertEquals(registered.getJSONObject("callCapability").toString(), api.callCapability().toString());
        api.finishNotificationClient();
        try {
            result(api.post("/api/calls/notifications/register", new JSONObject()));
            fail();
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }
}
