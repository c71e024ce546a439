package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLegacyStateTest {
    private TestApp app;

    @Before
    public void start() throws Exception {
        app = new TestApp();
    }

    @After
    public void stop() {
        app.close();
    }

    private void save(String file, String owner, Object value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(app.server.origin() + "|" + owner, value.toString()).commit();
    }

    @Test
    public void aConfirmedOwnerGetsCountsDraftsAndResendsPendingMessagesOnce() throws Exception {
        save("native-pending-messages", "alice", new JSONArray()
                .put(NativeUi.json("conversationId", "c1", "clientMessageId", "client-0001", "body", "one"))
                .put(NativeUi.json("conversationId", "c2", "clientMessageId", "client-0002", "body", "two",
                        "replyToId", "m0"))
                .put(NativeUi.json("conversationId", "c1", "clientMessageId", "client-0001", "body", "one"))
                .put(NativeUi.json("conversationId", "c1", "clientMessageId", "bad", "body", "kept")));
        save("native-pending-messages", "bob", new JSONArray()
                .put(NativeUi.json("conversationId", "c1", "clientMessageId", "client-0003", "body", "bob's")));
        save("native-operations", "alice", new JSONArray().put(NativeUi.json("id", "op-1")));
        save("native-drafts", "alice", NativeUi.json("c1", NativeUi.json("body", "draft text",
                "reply", NativeUi.json("id", "m0"))));
        app.launch();
        assertEquals("", app.bridge.draft("alice", "c1"));
        app.signIn("alice");

        TestApp.await(() -> app.server.messages("c1").length() == 1 && app.server.messages("c2").length() == 1
                && app.bridge.pendingDescription().equals("{\"messages\":1,\"business\":1}"));
        assertEquals("alice", app.server.messages("c1").getJSONObject(0).getString("senderId"));
        assertEquals("m0", app.server.messages("c2").getJSONObject(0).getString("replyToId"));
        assertEquals("{\"body\":\"draft text\",\"hasReply\":true}", app.bridge.draft("alice", "c1"));
        assertEquals("{\"body\":\"\",\"hasReply\":false}", app.bridge.draft("alice", "c9"));
        assertEquals("", app.bridge.draft("bob", "c1"));

        app.bridge.retryPending();
        Thread.sleep(300);
        TestApp.await(() -> true);
        assertEquals(1, app.server.messages("c1").length());
        JSONArray left = new NativeMessageStore(RuntimeEnvironment.getApplication(), app.server.origin())
                .pending("alice");
        assertEquals(1, left.length());
        assertEquals("bad", left.getJSONObject(0).getString("clientMessageId"));
    }
}
