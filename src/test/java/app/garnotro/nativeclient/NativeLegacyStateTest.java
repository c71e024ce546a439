/*
 * Seeds SharedPreferences with pending messages, operations and drafts before launch, keyed by
 * service origin, "|" and owner, then signs in alice. The first test expects only alice's entries
 * to be used. Duplicate client ids go out once, an entry with an invalid id stays pending, the
 * operation counts as business and the draft becomes readable in reduced form. The second routes
 * all traffic through a local relay that rewrites the client id in message replies. It expects the
 * message to reach the service but stay pending, because the reply no longer echoes it.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLegacyStateTest {
    @Rule
    public final TestApp app = new TestApp();

    /**
     * commit writes synchronously, so the value is in place before the app launches and reads it.
     */
    private void save(String file, String owner, Object value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(NativeApiClient.serviceOrigin() + "|" + owner, value.toString()).commit();
    }

    @Test
    public void aConfirmedOwnerGetsCountsDraftsAndResendsPendingMessagesOnce() throws Exception {
        // Four entries: client-0001 twice in c1, one in c2 replying to m0, and one whose id is
        // "bad". Only one message per conversation may reach the service, and "bad" must remain
        // pending.
        save("native-pending-messages", "alice", new JSONArray()
                .put(NativeUi.json("conversationId", "c1", "clientMessageId", "client-0001", "body", "one"))
                .put(NativeUi.json("conversationId", "c2", "clientMessageId", "client-0002", "body", "two",
                        "replyToId", "m0"))
                .put(NativeUi.json("conversationId", "c1", "clientMessageId", "client-0001", "body", "one"))
                .put(NativeUi.json("conversationId", "c1", "clientMessageId", "bad", "body", "kept")));
        // Bob's entry must not be sent under alice's sign-in, so c1 still ends with one message.
        save("native-pending-messages", "bob", new JSONArray()
                .put(NativeUi.json("conversationId", "c1", "clientMessageId", "client-0003", "body", "bob's")));
        save("native-operations", "alice", new JSONArray().put(NativeUi.json("id", "op-1")));
        save("native-drafts", "alice", NativeUi.json("c1", NativeUi.json("body", "draft text",
                "reply", NativeUi.json("id", "m0"))));
        app.launch();
        // Before sign-in, alice's draft reads as an empty string.
        assertEquals("", app.bridge.draft("alice", "c1"));
        app.signIn("alice");

        TestApp.await(() -> app.server.messages("c1").length() == 1 && app.server.messages("c2").length() == 1
                && app.bridge.pendingDescription().equals("{\"messages\":1,\"business\":1}"));
        assertEquals("alice", app.server.messages("c1").getJSONObject(0).getString("senderId"));
        assertEquals("m0", app.server.messages("c2").getJSONObject(0).getString("replyToId"));
        // Drafts are reduced to body plus a hasReply flag. An unknown conversation gives an empty
        // body, and another owner gets "".
        assertEquals("{\"body\":\"draft text\",\"hasReply\":true}", app.bridge.draft("alice", "c1"));
        assertEquals("{\"body\":\"\",\"hasReply\":false}", app.bridge.draft("alice", "c9"));
        assertEquals("", app.bridge.draft("bob", "c1"));

        // After a retry and half a second, c1 must still hold one message, so the sent message is
        // not resent.
        app.bridge.retryPending();
        long settled = System.currentTimeMillis() + 500;
        TestApp.await(() -> System.currentTimeMillis() > settled);
        assertEquals(1, app.server.messages("c1").length());
        JSONArray left = new NativeMessageStore(RuntimeEnvironment.getApplication(), app.server.origin())
                .pending("alice");
        assertEquals(1, left.length());
        assertEquals("bad", left.getJSONObject(0).getString("clientMessageId"));
    }

    @Test
    public void aReplyThatDoesNotEchoTheMessageLeavesItPending() throws Exception {
        // A service whose message replies name another client id: the stand-in behind a relay.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", exchange -> {
            HttpURLConnection forward = (HttpURLConnection) new URL(app.server.origin()
                    + exchange.getRequestURI()).openConnection();
            forward.setRequestMethod(exchange.getRequestMethod());
            // Keeps the method override and authorization headers so the service treats relayed
            // requests like direct ones.
            forward.setRequestProperty("X-HTTP-Method-Override", exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override"));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null) forward.setRequestProperty("Authorization", authorization);
            forward.setDoOutput(true);
            try (OutputStream output = forward.getOutputStream()) {
                exchange.getRequestBody().transferTo(output);
            }
            String reply = new String(forward.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("/messages")) {
                // Only message replies are rewritten, so the confirmation names a client id the
                // app never sent.
                reply = reply.replace("client-0001", "client-9999");
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(forward.getResponseCode(), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        relay.start();
        String relayed = "http://127.0.0.1:" + relay.getAddress().getPort();
        // The property must be set before save, because save builds its key from
        // NativeApiClient.serviceOrigin().
        System.setProperty("garnotro.origin", relayed);
        save("native-pending-messages", "alice", new JSONArray().put(NativeUi.json("conversationId", "c1",
                "clientMessageId", "client-0001", "body", "one")));
        try {
            app.launch();
            app.signIn("alice");
            // The service holds the message once, yet the app still counts one pending message.
            TestApp.await(() -> app.server.messages("c1").length() == 1
                    && app.bridge.pendingDescription().equals("{\"messages\":1,\"business\":0}"));
            long settled = System.currentTimeMillis() + 500;
            TestApp.await(() -> System.currentTimeMillis() > settled);
            // The store is opened with the relayed origin, since that is the origin its data is
            // keyed by.
            assertEquals(1, new NativeMessageStore(RuntimeEnvironment.getApplication(), relayed)
                    .pending("alice").length());
        } finally {
            // The relay is stopped even if an assertion fails.
            relay.stop(0);
        }
    }
}
