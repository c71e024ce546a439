/*
 * Sets up each test in order: before() starts a ChatServiceStub and passes its origin through the
 * garnotro.origin system property, and launch() builds the activities and finds the WebView and
 * bridge. signIn() and token() obtain sessions over HTTP, and after() destroys the activity,
 * clears call notifications and closes the server.
 */
package app.garnotro.nativeclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.garnotro.stubs.ChatServiceStub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

/** The app as Android starts it, against the stand-in chat service, for tests (a JUnit rule). */
final class TestApp extends ExternalResource {
    ChatServiceStub server;
    ActivityController<NativeFullUIActivity> controller;
    NativeFullUIActivity activity;
    NativeFullUIActivity.Bridge bridge;
    WebView web;

    @Override
    protected void before() throws Exception {
        server = ChatServiceStub.start();
        // Set before launch so the activities pick up this server's origin; the port is chosen
        // anew for each test.
        System.setProperty("garnotro.origin", server.origin());
    }

    /** Launches NativeMainActivity and follows its intent to the full UI. */
    TestApp launch() {
        NativeMainActivity main = Robolectric.buildActivity(NativeMainActivity.class).setup().get();
        // The intent that NativeMainActivity started is captured and replayed to build
        // NativeFullUIActivity, as Android would.
        Intent next = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(NativeFullUIActivity.class, next).setup();
        activity = controller.get();
        web = (WebView) shadowOf(activity).getContentView();
        // The bridge is the object the activity registered on its WebView as the GarnotroNative
        // JavaScript interface.
        bridge = (NativeFullUIActivity.Bridge) shadowOf(web).getJavascriptInterface("GarnotroNative");
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        return this;
    }

    /** What the signed-in page does: it gets a grant and hands it to the bridge. */
    void signIn(String user) throws Exception {
        JSONObject grant = http("POST", "/api/native/grants", NativeUi.json("userId", user), null);
        bridge.expect(user);
        bridge.adoptBrowserGrant(grant.getString("grant"), grant.getString("scope"), user);
        // The owner switch is awaited rather than asserted at once, and the main looper runs in
        // the meantime.
        await(() -> bridge.activeOwner(user));
    }

    /** A session token for a second party talking to the same service. */
    String token(String user) throws Exception {
        JSONObject grant = http("POST", "/api/native/grants", NativeUi.json("userId", user), null);
        // Each token costs a fresh grant, which is exchanged at the browser session endpoint for a
        // session whose token is returned.
        return http("POST", "/api/native/session/browser",
                NativeUi.json("grant", grant.getString("grant")), null).getString("token");
    }

    JSONObject http(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin() + path).openConnection();
        // HttpURLConnection refuses PATCH as a method, so PATCH goes out as POST with the real
        // method in X-HTTP-Method-Override; the header is sent on every request.
        connection.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        connection.setRequestProperty("X-HTTP-Method-Override", method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Replies of 400 and above are read from the error stream and turned into an
        // IllegalStateException that carries the status and the body.
        try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            input.transferTo(output);
            if (status >= 400) throw new IllegalStateException(status + " " + output);
            return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        }
    }

    /** Runs the main looper, in step with real time, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Gives up after 20 seconds. Each round advances the looper by 10 ms and sleeps 10 ms of
        // real time, so that background threads and network replies can progress.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    protected void after() {
        // Teardown runs only if the test has not destroyed the activity itself; controller is null
        // when launch was never called.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        NativeCallNotificationService.clear(RuntimeEnvironment.getApplication());
        // Runs the work posted during teardown before the server closes.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }
}
