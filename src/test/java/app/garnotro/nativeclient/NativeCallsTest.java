/*
 * Drives whole calls through the launched app with Robolectric. Alice is signed in on the device,
 * while bob's side is played by HTTP requests to the test service under bob's token. Helpers build
 * bob's SDP and single candidate, wait until alice's offer reaches the service, and find panel
 * buttons by label in the latest dialog. Another helper searches the per-call diagnostics file.
 * The tests cover an outgoing audio call with its foreground service, an incoming video call ended
 * by bob, an orientation change mid-call, and the connection-check button appearing when the
 * service goes away.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Calls from and to the running app; bob is played through the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {
    /**
     * The candidate's ufrag bobufrag1 matches the ice-ufrag lines in sdp(), so it belongs to bob's
     * description.
     */
    private static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0 ufrag bobufrag1";
    private final Application application = RuntimeEnvironment.getApplication();
    @Rule
    public final TestApp app = new TestApp();
    private String bob;

    @Before
    public void start() throws Exception {
        app.launch();
        app.signIn("alice");
        // Granting microphone and camera up front keeps permission prompts out of call setup.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Bob's token authenticates every request made on his side; alice acts only through the
        // app.
        bob = app.token("bob");
    }

    private static String sdp(String type, boolean video) {
        // Audio is always mid 0. With video, a second m-section with mid 1 is added, so the
        // description has two m-lines.
        String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:bobufrag1\r\na=mid:0\r\na=sendrecv\r\n";
        if (video) sdp += "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:bobufrag1\r\na=mid:1\r\na=sendrecv\r\n";
        return NativeUi.json("type", type, "sdp", sdp).toString();
    }

    /** Bob's side of the signalling: his description and one candidate. */
    private void bobSignals(String id, String action, boolean video) throws Exception {
        // Sends the description first, then one candidate with seq 0 on mid 0, both at generation
        // 0.
        app.http("PATCH", "/api/plugins/calls/" + id, NativeUi.json("action", action, "generation", 0,
                "description", new JSONObject(sdp(action, video))), bob);
        app.http("PATCH", "/api/plugins/calls/" + id, NativeUi.json("action", "ice", "generation", 0, "seq", 0,
                "candidate", NativeUi.json("candidate", CANDIDATE, "sdpMid", "0", "sdpMLineIndex", 0)), bob);
    }

    /** The id of the call ringing for bob once alice's offer reached the service. */
    private String ringingForBob() {
        // A one-element array lets the lambda hand the id back out.
        String[] id = {null};
        TestApp.await(() -> {
            try {
                JSONArray calls = app.http("GET", "/api/plugins/calls/incoming", null, bob).getJSONArray("calls");
                // Only the first incoming call counts, and only once it carries an offer. The wait
                // therefore also covers alice posting her offer.
                if (calls.length() > 0 && calls.getJSONObject(0).has("offer")) id[0] = calls.getJSONObject(0).getString("id");
            } catch (Exception e) {
                // await's lambda cannot throw checked exceptions, so they are wrapped to fail the
                // test.
                throw new AssertionError(e);
            }
            return id[0] != null;
        });
        return id[0];
    }

    /**
     * Depth-first search that returns the first Button whose text equals the label exactly, or
     * null if none does.
     */
    private static Button button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Button panelButton(String label) {
        // The latest dialog is taken to be the call panel, so this must run after the panel is
        // shown.
        return button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
    }

    private File diagnostics(String id) {
        return new File(application.getFilesDir(), "call-diagnostics/" + id + ".jsonl");
    }

    private boolean recorded(String id, String text) {
        try {
            // Returns false while the file does not exist. Otherwise it does a plain substring
            // search over the JSON lines.
            return diagnostics(id).exists() && Files.readString(diagnostics(id).toPath()).contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anOutgoingAudioCallConnectsIsControlledAndHungUp() throws Exception {
        app.bridge.startCall("c1", "bob", "Bob", "audio");
        Intent[] started = {null};
        // getNextStartedService consumes the queue, so the condition keeps the matching intent in
        // started[0] for building the service below.
        TestApp.await(() -> (started[0] = shadowOf(application).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(NativeOngoingCallService.class.getName()));
        ServiceController<NativeOngoingCallService> ongoing =
                Robolectric.buildService(NativeOngoingCallService.class, started[0]).create().startCommand(0, 1);
        assertNotNull(shadowOf(ongoing.get()).getLastForegroundNotification());
        assertTrue(app.bridge.showActiveCall());

        String id = ringingForBob();
        bobSignals(id, "answer", false);
        // The 通话中 toast marks the call as connected. By then the service shows it accepted and
        // holds the caller's ICE.
        TestApp.await(() -> ShadowToast.showedToast("通话中"));
        assertEquals("accepted", app.server.call(id).getString("state"));
        assertTrue(app.server.call(id).getJSONArray("callerIce").length() > 0);
        // The 核对连接 button stays hidden while signalling works.
        assertEquals(View.GONE, panelButton("核对连接").getVisibility());

        // Labels toggle on click, so each button is found again under its new label and checked as
        // selected.
        panelButton("静音").performClick();
        assertTrue(panelButton("取消静音").isSelected());
        panelButton("开启扬声器").performClick();
        assertTrue(panelButton("关闭扬声器").isSelected());
        app.bridge.recordCallDiagnostic();
        // The diagnostic snapshot taken after muting must record audioEnabled as false.
        TestApp.await(() -> recorded(id, "\"audioEnabled\":false"));

        panelButton("挂断").performClick();
        // Hanging up must end the call on the service with endedAction "end", stop the foreground
        // service by itself and clear the active call.
        TestApp.await(() -> "ended".equals(app.server.call(id).optString("state")) && ShadowToast.showedToast("通话已结束"));
        assertEquals("end", app.server.call(id).getString("endedAction"));
        assertTrue(shadowOf(ongoing.get()).isStoppedBySelf());
        assertFalse(app.bridge.showActiveCall());
    }

    @Test
    public void anIncomingVideoCallIsAnsweredRecordedAndEndedByThePeer() throws Exception {
        app.bridge.recordCallDiagnostic();
        String id = "call-video-0001";
        // Bob creates the call with alice as peer, then offers with video. The wait below then
        // expects an alert dialog.
        app.http("POST", "/api/plugins/calls/create", NativeUi.json("id", id, "conversationId", "c2",
                "peerId", "alice", "kind", "video"), bob);
        bobSignals(id, "offer", true);
        TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog incoming = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("视频来电", shadowOf(incoming).getMessage().toString());
        // Answers through the dialog's positive button.
        incoming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestApp.await(() -> ShadowToast.showedToast("通话中"));
        assertEquals("accepted", app.server.call(id).getString("state"));
        // Splitting on "m=" yields one more part than there are m-sections, so this checks that
        // alice's answer has both audio and video.
        assertEquals(2, app.server.call(id).getJSONObject("answer").getString("sdp").split("m=").length - 1);
        // The speaker starts on in this video call, unlike the audio call above.
        assertTrue(panelButton("关闭扬声器").isSelected());
        panelButton("关闭扬声器").performClick();
        assertFalse(panelButton("开启扬声器").isSelected());
        panelButton("关闭摄像头").performClick();
        assertEquals("开启摄像头", panelButton("开启摄像头").getText().toString());
        TestApp.await(() -> recorded(id, "pc-connected"));

        // Bob ending the call must close the panel and log "remote-ended" in this call's
        // diagnostics.
        app.http("PATCH", "/api/plugins/calls/" + id, NativeUi.json("action", "end"), bob);
        TestApp.await(() -> ShadowToast.showedToast("通话已结束"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(recorded(id, "remote-ended"));
    }

    @Test
    public void aConnectedCallSurvivesTurningThePhone() throws Exception {
        app.bridge.startCall("c1", "bob", "Bob", "audio");
        String id = ringingForBob();
        bobSignals(id, "answer", false);
        TestApp.await(() -> ShadowToast.showedToast("通话中"));
        Configuration landscape = new Configuration(app.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange returning the same activity shows the change was handled without
        // recreating it. The call stays accepted.
        assertSame(app.activity, app.controller.configurationChange(landscape).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.activity.isDestroyed());
        assertEquals("accepted", app.server.call(id).getString("state"));
    }

    @Test
    public void aSignallingOutageOffersTheConnectionCheck() throws Exception {
        app.bridge.startCall("c1", "bob", "Bob", "audio");
        ringingForBob();
        assertEquals(View.GONE, panelButton("核对连接").getVisibility());
        app.server.close();
        TestApp.await(() -> panelButton("核对连接").getVisibility() == View.VISIBLE);
        panelButton("核对连接").performClick();
        TestApp.await(() -> ShadowToast.showedToast("连接结果仍待核对，请稍后重试"));
        assertEquals(View.VISIBLE, panelButton("核对连接").getVisibility());
    }
}
