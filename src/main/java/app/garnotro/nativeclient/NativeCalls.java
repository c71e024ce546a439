/*
 * Runs at most one native WebRTC audio or video call for an Android activity, signalling through
 * an HTTP calls API that it polls. Outgoing calls enter through start() and incoming ones through
 * checkIncoming(); both go through begin(), which checks permissions, and then beginAuthorized(),
 * which builds the Call, its panel and the ongoing-call service. beginAuthorized() then creates or
 * reads the server record, fetches ICE config and has initialize() build the peer connection.
 * After that, poll() repeats every 700 ms, adopting server generations, applying the remote
 * description and remote ICE. Connection callbacks and reconcile() drive ICE restarts and
 * recovery. Nearly all Call mutation runs on the single `signal` thread, and every asynchronous
 * step first checks live(), so work for an ended call or a changed account or epoch is dropped.
 * Call endings are journalled in SharedPreferences until the server reports the call ended.
 */
package app.garnotro.nativeclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class NativeCalls implements AutoCloseable {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code return false so the activity can route them elsewhere.
     */
    public static final int CALL_PERMISSION = 7424;
    private static final String PREFIX = "/api/plugins/calls";
    /**
     * Process-wide flag, read and set under the class lock in initialize, so
     * PeerConnectionFactory.initialize runs once per process however many calls or NativeCalls
     * instances exist.
     */
    private static boolean initialized;
    private final Activity activity;
    private final NativeApiClient api;
    private final Listener listener;
    /**
     * Single worker thread that serializes server responses, WebRTC callbacks and timers for the
     * call; once close shuts it down, execute drops new work, while tasks already queued still
     * run.
     */
    private final ScheduledExecutorService signal = Executors.newSingleThreadScheduledExecutor();
    /**
     * Call request waiting on the system permission dialog; while non-null, begin refuses new
     * calls and checkIncoming stops reading until onRequestPermissionsResult clears it.
     */
    private Pending permission;
    /**
     * The one active call; end clears it only while it still points at the ending call, so a newer
     * call is never cleared by an older one's teardown.
     */
    private volatile Call call;
    private volatile boolean closed;
    /**
     * Keeps checkIncoming to one outstanding read; the read's completion resets it whether it
     * succeeded or failed.
     */
    private boolean checking;
    /**
     * Server id of the incoming call whose dialog is showing, or empty; while set, checkIncoming
     * reads that single call instead of listing incoming calls.
     */
    private String incomingId = "";
    private AlertDialog incomingDialog;
    private Ringtone incomingSound;
    /**
     * Set when an incoming read fails, so the next successful read replays the journal and retries
     * endings that may have failed during the same outage.
     */
    private boolean incomingReadFailed;
    // Call endings not yet confirmed by the server, per owner, kept until the journal write succeeds.
    private final Map<String, Map<String, JSONObject>> pendingJournal = new LinkedHashMap<>();
    /**
     * Account and epoch for which the journal was last replayed; the starting epoch of -1 forces a
     * replay on the first checkIncoming, and any change of either repeats it.
     */
    private String journalOwner = "";
    private long journalEpoch = -1;
    /**
     * Set by recordCurrentDiagnostic when no call is live; the next beginAuthorized clears it and
     * starts metrics recording for the new call.
     */
    private volatile boolean diagnosticNext;

    /**
     * Converts a JSON number into a non-negative int, returning fallback only when raw is null.
     * Non-numbers, fractions, NaN or infinite values, negatives and values above Integer.MAX_VALUE
     * throw IllegalArgumentException. For example 3.0 gives 3; 3.5 fails because its double value
     * differs from its long value 3; 2147483648 fails the range check.
     */
    static int signalIndex(Object raw, int fallback) {
        if (raw == null) return fallback;
        if (!(raw instanceof Number)) throw new IllegalArgumentException("信令编号类型不正确");
        Number number = (Number) raw;
        long value = number.longValue();
        double decimal = number.doubleValue();
        if (!Double.isFinite(decimal) || decimal != value || value < 0 || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("信令编号超出当前 Android 整数表示范围");
        }
        return (int) value;
    }

    /**
     * Returns current plus one and rejects negatives; at Integer.MAX_VALUE Math.incrementExact
     * throws ArithmeticException, which restartWithIce catches and then stops instead of wrapping
     * to a negative generation.
     */
    static int nextGeneration(int current) {
        if (current < 0) throw new IllegalArgumentException("信令代数无效");
        return Math.incrementExact(current);
    }

    /**
     * True when no description is being created or waiting on the server and the local description
     * is not yet for the desired generation. The incoming side only answers, so it also needs the
     * remote offer of that generation applied. Example: incoming, active 1, desired 2, remote 1
     * gives false until remote reaches 2; outgoing with the same numbers gives true.
     */
    static boolean descriptionCreationNeeded(boolean incoming, boolean creating, boolean pending,
            int activeGeneration, int desiredGeneration, int remoteGeneration) {
        return !creating && !pending && activeGeneration != desiredGeneration
                && (!incoming || remoteGeneration == desiredGeneration);
    }

    /**
     * A generation counts as connected only when the peer connection is CONNECTED and both the
     * applied remote description and the server-confirmed generation equal it, so a CONNECTED
     * state left from an older generation does not end recovery.
     */
    static boolean generationConnected(boolean pcConnected, int liveGeneration,
            int remoteGeneration, int serverGeneration) {
        return pcConnected && remoteGeneration == liveGeneration
                && serverGeneration == liveGeneration;
    }

    /**
     * A non-positive expiry means the credentials never need refreshing. Otherwise a refresh is
     * due once they expire or once an optional refreshAt passes. Example: expiresAt 1000,
     * refreshAt 800, now 900 gives true; with refreshAt 0 and now 900 it gives false.
     */
    static boolean iceRefreshDue(long expiresAt, long refreshAt, long now) {
        return expiresAt > 0 && (now >= expiresAt || (refreshAt > 0 && now >= refreshAt));
    }

    /**
     * After a successful server read, a fresh recovery is started only when local, remote and
     * server generations agree, the connection is disconnected or failed, and either no recovery
     * is running or the running one was marked unconfirmed.
     */
    static boolean retryRecoveryAfterRead(boolean unconfirmed, boolean recovering, boolean disconnected,
            int localGeneration, int remoteGeneration, int serverGeneration) {
        return remoteGeneration == localGeneration && serverGeneration == localGeneration
                && (unconfirmed || !recovering) && disconnected;
    }

    /**
     * Builds the task that recoveryDeadline schedules. The suppliers are read when the task runs,
     * not when it is built. The task does nothing once the call is inactive, has moved to another
     * generation or has already left recovery; otherwise it runs restored if connected, else
     * unconfirmed.
     */
    static Runnable recoveryCheck(BooleanSupplier active, IntSupplier current, BooleanSupplier recovering,
            int generation, BooleanSupplier connected, Runnable restored, Runnable unconfirmed) {
        return () -> {
            if (!active.getAsBoolean() || current.getAsInt() != generation || !recovering.getAsBoolean()) return;
            if (connected.getAsBoolean()) restored.run();
            else unconfirmed.run();
        };
    }

    // Binds signalling of one call to its owner and epoch and tracks ICE sequence numbers per generation.
    static final class SignalFence {
        /**
         * Owner and epoch are fixed at construction; accepts compares them with the current
         * session so a logout or epoch change retires the call's signalling without an explicit
         * end.
         */
        private final String owner;
        private final long epoch;
        /**
         * Set only by endOnce; once set, every method refuses further reservations and remote
         * work.
         */
        private boolean ended;
        /**
         * Kept as a long so reserveIce can tell when the int range is used up; the counter is
         * shared by all generations of the call and never resets.
         */
        private long nextIce;
        /**
         * Highest generation whose remote description was started, -1 before any. remoteStarted
         * says whether that generation's description is in flight or applied, and remoteIce holds
         * the ICE sequence numbers already added for it.
         */
        private int remoteGeneration = -1;
        private boolean remoteStarted;
        private final Set<Integer> remoteIce = new HashSet<>();

        SignalFence(String owner, long epoch) {
            if (owner == null || owner.isEmpty()) throw new IllegalArgumentException("账号无效");
            this.owner = owner;
            this.epoch = epoch;
        }

        /**
         * True only while not ended and the current account and epoch equal the bound ones; live()
         * relies on it so every pending callback of a retired call becomes a no-op.
         */
        synchronized boolean accepts(String currentOwner, long currentEpoch) {
            return !ended && owner.equals(currentOwner) && epoch == currentEpoch;
        }

        /**
         * The first caller gets true and later ones false, which makes end idempotent when a
         * hang-up, a server end and a failure race for the same call.
         */
        synchronized boolean endOnce() {
            if (ended) return false;
            ended = true;
            remoteIce.clear();
            return true;
        }

        /**
         * Hands out 0, 1, 2 and so on; returns -1 after ending or once nextIce exceeds
         * Integer.MAX_VALUE, so Integer.MAX_VALUE is the last sequence number issued.
         */
        synchronized int reserveIce() {
            if (ended || nextIce > Integer.MAX_VALUE) return -1;
            return (int) nextIce++;
        }

        synchronized boolean beginRemote() {
            return beginRemote(0);
        }

        /**
         * Claims the right to apply a remote description for a generation. It rejects older
         * generations, and a second start of a generation already started. A newer generation
         * forgets the applied ICE numbers. Example: with generation 1 started, beginRemote(1) is
         * false and beginRemote(2) is true and clears the set.
         */
        synchronized boolean beginRemote(int generation) {
            if (ended || generation < 0 || generation < remoteGeneration
                    || remoteStarted && generation == remoteGeneration) return false;
            if (generation > remoteGeneration) remoteIce.clear();
            remoteGeneration = generation;
            return remoteStarted = true;
        }

        synchronized void remoteFailed() {
            remoteFailed(0);
        }

        /**
         * Releases the claim after setRemoteDescription fails so a later poll can retry the same
         * generation; it is ignored if a newer generation started meanwhile.
         */
        synchronized void remoteFailed(int generation) {
            if (!ended && generation == remoteGeneration) remoteStarted = false;
        }

        /**
         * Remote ICE applies only after that generation's description was started, and only with a
         * non-negative sequence not yet used, so repeated poll responses listing the same
         * candidates add each one at most once.
         */
        synchronized boolean canApplyRemoteIce(int generation, int seq) {
            return !ended && remoteStarted && generation == remoteGeneration
                    && seq >= 0 && !remoteIce.contains(seq);
        }

        /**
         * Rechecks the same conditions before recording, so a sequence arriving after end or after
         * a generation switch is not stored.
         */
        synchronized void remoteIceApplied(int generation, int seq) {
            if (canApplyRemoteIce(generation, seq)) remoteIce.add(seq);
        }
    }

    /**
     * Immutable record of the local offer or answer awaiting server confirmation;
     * confirmDescription compares it with the server's stored copy to learn that the PATCH landed
     * even when its response was lost.
     */
    static final class LocalDescription {
        final int generation;
        final String type;
        final String sdp;

        /**
         * Only offer or answer with a non-negative generation and non-null SDP are accepted, so
         * matches never sees a null field.
         */
        LocalDescription(int generation, String type, String sdp) {
            if (generation < 0 || (!"offer".equals(type) && !"answer".equals(type)) || sdp == null) {
                throw new IllegalArgumentException("Invalid original description");
            }
            this.generation = generation;
            this.type = type;
            this.sdp = sdp;
        }

        boolean matches(int candidateGeneration, String candidateType, String candidateSdp) {
            return generation == candidateGeneration && type.equals(candidateType) && sdp.equals(candidateSdp);
        }
    }

    /**
     * Runs one cleanup step and swallows any Throwable, so a single failing release in end does
     * not skip the remaining releases.
     */
    private static void quiet(Runnable action) {
        try {
            action.run();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks to the innermost cause, because the futures may wrap the API exception, and treats
     * HTTP 401 or 403 as lost access, which callers answer by ending the call.
     */
    private static boolean accessLost(Throwable error) {
        Throwable cause = error;
        while (cause != null && cause.getCause() != null) cause = cause.getCause();
        return cause instanceof NativeApiClient.ApiException
                && (((NativeApiClient.ApiException) cause).status == 401
                || ((NativeApiClient.ApiException) cause).status == 403);
    }

    /**
     * Only a 404 carrying code CALL_NOT_FOUND counts; reconcile answers it by recreating an
     * outgoing call record under the same id.
     */
    private static boolean notFound(Throwable error) {
        Throwable cause = error;
        while (cause != null && cause.getCause() != null) cause = cause.getCause();
        return cause instanceof NativeApiClient.ApiException
                && ((NativeApiClient.ApiException) cause).status == 404
                && "CALL_NOT_FOUND".equals(((NativeApiClient.ApiException) cause).code);
    }

    public NativeCalls(Activity activity, NativeApiClient api, Listener listener) {
        this.activity = activity;
        this.api = api;
        this.listener = listener;
    }

    /**
     * Current account id from the API client; null when there is no user or the user has no id,
     * and callers then refuse to start or poll.
     */
    private String owner() {
        JSONObject user = api.user();
        return user == null ? null : user.optString("id", null);
    }

    /**
     * Session check for work that has no Call yet, such as pending permissions and journal replay:
     * the instance must be open and account and epoch unchanged.
     */
    private boolean same(String owner, long epoch) {
        return !closed && owner != null && owner.equals(owner()) && epoch == api.epoch();
    }

    /**
     * A call is live only while it is the current call, the instance is open and its fence accepts
     * the current account and epoch; every asynchronous path checks this first.
     */
    private boolean live(Call candidate) {
        return call == candidate && !closed && candidate.fence.accepts(owner(), api.epoch());
    }

    /**
     * Builds a JSONObject from alternating key and value arguments; a non-String key, an odd
     * argument count or a failed put surfaces as IllegalArgumentException.
     */
    private static JSONObject json(Object... values) {
        try {
            JSONObject object = new JSONObject();
            for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]);
            return object;
        } catch (Exception e) {
            throw new IllegalArgumentException("通话参数无效");
        }
    }

    /**
     * Hops to the UI thread and drops the message if the instance has been closed by then.
     */
    private void error(String message) {
        activity.runOnUiThread(() -> {
            if (!closed) listener.onError(message);
        });
    }

    /**
     * On the UI thread, updates the panel status and the listener only if the call is still live.
     * The reconnect button is shown only for messages containing either of two marker phrases, the
     * ones used for unconfirmed or unavailable states, and hidden for all others.
     */
    private void state(Call candidate, String message) {
        activity.runOnUiThread(() -> {
            if (live(candidate)) {
                if (candidate.status != null) candidate.status.setText(message);
                if (candidate.panel != null) {
                    candidate.panel.reconnectButton.setVisibility(
                            message.contains("待核对") || message.contains("暂不可用") ? View.VISIBLE : View.GONE);
                }
                listener.onState(message);
            }
        });
    }

    /**
     * Private preferences file holding one JSON array of unconfirmed call endings per origin and
     * account, addressed by key().
     */
    private SharedPreferences journal() {
        return activity.getSharedPreferences("native-call-recovery", Activity.MODE_PRIVATE);
    }

    /**
     * Including the API origin keeps the same account id on different servers in separate journal
     * entries.
     */
    private String key(String owner) {
        return api.origin() + "|" + owner;
    }

    /**
     * Registers the future on the call so end can cancel every in-flight request; the completion
     * hook removes it, keeping the list to outstanding requests only.
     */
    private <T> CompletableFuture<T> track(Call candidate, CompletableFuture<T> future) {
        candidate.requests.add(future);
        future.whenComplete((result, throwable) -> candidate.requests.remove(future));
        return future;
    }

    /**
     * Posts to the signal thread unless it is shut down; a rejection racing with close is ignored,
     * so the action is simply dropped.
     */
    private void execute(Runnable action) {
        try {
            if (!signal.isShutdown()) signal.execute(action);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Outgoing call with a generic placeholder name for the peer.
     */
    public void start(String conversation, String peer, String kind) {
        start(conversation, peer, "联系人", kind);
    }

    /**
     * If a live call exists its panel is reshown instead. The outgoingName key in the request is
     * what begin uses to tell an outgoing request from an incoming one.
     */
    public void start(String conversation, String peer, String peerName, String kind) {
        if (showActive()) return;
        begin(conversation, peer, kind, json("outgoingName", peerName));
    }

    /**
     * Returns true whenever a live call exists, even before its panel exists, so callers never
     * start a second call; the panel is only shown once its dialog has been built.
     */
    public boolean showActive() {
        Call existing = call;
        if (existing == null || !live(existing)) return false;
        if (existing.dialog != null) {
            existing.metrics.panelVisible = true;
            existing.panel.show();
        }
        return true;
    }

    private void begin(String conversation, String peer, String kind, JSONObject request) {
        // An object carrying "outgoingName" describes an outgoing call, anything else an incoming one.
        JSONObject incoming = request != null && request.has("outgoingName") ? null : request;
        if (closed) return;
        // An incoming call may proceed while its own dialog is still referenced, but outgoing
        // calls are refused while an incoming dialog is open, during another call or while a
        // permission prompt is pending.
        if (call != null || permission != null || (incomingDialog != null && incoming == null)) {
            error("已有进行中的通话");
            return;
        }
        String owner = owner();
        if (owner == null) {
            error("请先登录");
            return;
        }
        if (!"audio".equals(kind) && !"video".equals(kind)) {
            error("通话类型无效");
            return;
        }
        // Owner and epoch are captured now, so if the account changes while the permission dialog
        // is open the later grant is ignored by same().
        Pending pending = new Pending();
        pending.conversation = conversation;
        pending.peer = peer;
        pending.peerName = incoming != null ? incoming.optString("callerName", "联系人")
                : request != null ? request.optString("outgoingName", "联系人")
                : "联系人";
        pending.kind = kind;
        pending.owner = owner;
        pending.epoch = api.epoch();
        pending.incoming = incoming;
        // The microphone is always required and the camera only for video. When nothing is missing
        // the call proceeds at once; otherwise the request is parked in permission and
        // onRequestPermissionsResult continues it.
        List<String> needed = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.RECORD_AUDIO);
        if (kind.equals("video") && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.CAMERA);
        if (needed.isEmpty()) beginAuthorized(pending);
        else {
            permission = pending;
            activity.requestPermissions(needed.toArray(new String[0]), CALL_PERMISSION);
        }
    }

    private void beginAuthorized(Pending pending) {
        // Gives up silently if the session changed or another call started while permissions were
        // requested.
        if (!same(pending.owner, pending.epoch) || call != null) return;
        Call candidate = new Call();
        // Outgoing calls get a new random id made on the device and sent with /create, so retries,
        // recreation in reconcile and journal rows all share it; incoming calls reuse the server's
        // id.
        candidate.id = pending.incoming == null ? UUID.randomUUID().toString() : pending.incoming.optString("id");
        candidate.owner = pending.owner;
        candidate.epoch = pending.epoch;
        candidate.fence = new SignalFence(pending.owner, pending.epoch);
        candidate.kind = pending.kind;
        candidate.conversation = pending.conversation;
        candidate.peer = pending.peer;
        candidate.peerName = pending.peerName;
        candidate.incoming = pending.incoming != null;
        candidate.metrics = new NativeCallMetrics(activity, candidate.id);
        // The call is published before the service and panel are created, so callbacks they fire
        // already pass live().
        call = candidate;
        if (diagnosticNext) {
            diagnosticNext = false;
            execute(() -> { try { candidate.metrics.start(); } catch (Exception ignored) {} });
        }
        try {
            // The callback fires if the ongoing-call service later fails and ends the call with a
            // server notice; a synchronous failure ends it locally with notify false, before any
            // media or journal row exists.
            NativeOngoingCallService.begin(activity, candidate.id, candidate.kind, () -> {
                if (live(candidate)) {
                    error("通话后台运行未能启动，请核对系统权限");
                    end(candidate, true, "failed");
                }
            });
        } catch (RuntimeException serviceFailure) {
            error("通话运行权限未确认，没有开始媒体");
            end(candidate, false, "end");
            return;
        }
        // Panel callbacks in order: hang up (notifies the server), hide (the call continues and
        // metrics record the panel as hidden), mute, speaker, camera toggle, and the reconnect
        // check, which runs reconcile on the signal thread.
        candidate.panel = new NativeCallPanel(activity, candidate.peerName, candidate.kind,
                () -> end(candidate, true, "end"), () -> {
                    if (live(candidate)) {
                        candidate.metrics.panelVisible = false;
                        candidate.panel.hide();
                        listener.onState("通话继续中，可从聊天菜单返回通话");
                    }
                }, () -> {
                    if (live(candidate)) {
                        candidate.userMuted = !candidate.userMuted;
                        applyMicrophone(candidate);
                        candidate.panel.selected(candidate.panel.mute, candidate.userMuted,
                                candidate.userMuted ? "取消静音" : "静音");
                    }
                }, () -> {
                    if (live(candidate)) {
                        setSpeaker(candidate, !candidate.speakerOn);
                        candidate.panel.selected(candidate.panel.speaker, candidate.speakerOn,
                                candidate.speakerOn ? "关闭扬声器" : "开启扬声器");
                    }
                }, () -> {
                    // The camera toggle only disables the track, leaving capture running; the
                    // label offers the action opposite to the new state.
                    if (live(candidate) && candidate.videoTrack != null) {
                        boolean enabled = candidate.videoTrack.enabled();
                        candidate.videoTrack.setEnabled(!enabled);
                        candidate.panel.selected(candidate.panel.camera, enabled,
                                !enabled ? "关闭摄像头" : "开启摄像头");
                    }
                }, () -> execute(() -> reconcile(candidate)));
        candidate.dialog = candidate.panel.dialog;
        candidate.status = candidate.panel.status;
        candidate.local = candidate.panel.local;
        candidate.remote = candidate.panel.remote;
        // On the signal thread: first replays other calls' unconfirmed endings, then journals this
        // call as ended before the server knows it, so if the app dies mid-call a later replay
        // ends it. Only then is the incoming call read or the outgoing one created.
        execute(() -> {
            try {
                if (!live(candidate)) return;
                replayJournal(candidate.owner, candidate.epoch, candidate.id);
                rememberJournal(candidate.owner, callRecord(candidate, "end"));
                if (!live(candidate)) return;
                // A failed create or read leaves the status as unconfirmed but still starts
                // polling, which will learn the server state; an ended reply ends the call
                // locally; otherwise ICE config is fetched and polling starts.
                track(candidate, candidate.incoming ? api.get(PREFIX + "/" + candidate.id, candidate.epoch) :
                        api.post(PREFIX + "/create", json("id", candidate.id, "conversationId", candidate.conversation,
                                "peerId", candidate.peer, "kind", candidate.kind), candidate.epoch))
                        .whenComplete((response, throwable) -> {
                            if (!live(candidate)) return;
                            if (throwable != null) {
                                state(candidate, "呼叫结果待核对，可保留原记录或挂断");
                                poll(candidate);
                                return;
                            }
                            if ("ended".equals(response.optString("state"))) end(candidate, false, "end");
                            else { ensureICE(candidate); poll(candidate); }
                        });
            } catch (Exception exception) {
                // Failures while journalling or building the first request are only reported; the
                // call is not ended here.
                state(candidate, "通话尚未开始，原记录未确认");
                error("通话初始化失败，请核对权限与本机音视频支持");
            }
        });
    }

    /**
     * Journal row describing how the call ended; outgoing rows also carry the full creation body,
     * which sendJournalEnd forwards with the action.
     */
    private JSONObject callRecord(Call candidate, String action) {
        JSONObject value = json("id", candidate.id, "conversationId", candidate.conversation,
                "kind", candidate.kind, "action", action);
        if (!candidate.incoming) try {
            value.put("creation", json("id", candidate.id, "conversationId", candidate.conversation,
                    "peerId", candidate.peer, "kind", candidate.kind));
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Merges persisted rows with in-memory rows not yet committed, the in-memory copy winning for
     * a shared id. A stored single object is read like a one-element array. Any parse failure or
     * row without an id throws IllegalStateException, which every caller swallows, so an
     * unreadable journal is neither replayed nor overwritten.
     */
    private synchronized Map<String, JSONObject> journalRows(String owner) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        String existing = journal().getString(key(owner), "");
        try {
            if (!existing.isEmpty()) {
                JSONArray stored = existing.trim().startsWith("[")
                        ? new JSONArray(existing) : new JSONArray().put(new JSONObject(existing));
                for (int index = 0; index < stored.length(); index++) {
                    JSONObject row = stored.getJSONObject(index);
                    String id = row.optString("id");
                    if (id.isEmpty()) throw new IllegalArgumentException("Missing original call ID");
                    rows.put(id, row);
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Original call journal unverified", exception);
        }
        Map<String, JSONObject> pending = pendingJournal.get(owner);
        if (pending != null) rows.putAll(pending);
        return rows;
    }

    /**
     * The row goes into pendingJournal first so it survives in memory if the write fails; the full
     * merged set is then rewritten with a synchronous commit.
     */
    private synchronized void rememberJournal(String owner, JSONObject row) {
        pendingJournal.computeIfAbsent(owner, ignored -> new LinkedHashMap<>()).put(row.optString("id"), row);
        try {
            Map<String, JSONObject> rows = journalRows(owner);
            JSONArray stored = new JSONArray();
            for (JSONObject value : rows.values()) stored.put(value);
            journal().edit().putString(key(owner), stored.toString()).commit();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Drops the in-memory copy only when the commit reports success, so a failed write leaves the
     * row to be sent again on the next replay.
     */
    private synchronized void clearJournal(String owner, String id) {
        try {
            Map<String, JSONObject> rows = journalRows(owner);
            rows.remove(id);
            JSONArray stored = new JSONArray();
            for (JSONObject value : rows.values()) stored.put(value);
            if (journal().edit().putString(key(owner), stored.toString()).commit()) {
                Map<String, JSONObject> pending = pendingJournal.get(owner);
                if (pending != null) pending.remove(id);
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * PATCHes the stored action, plus the creation body when present, and clears the row only when
     * the server replies with state ended; errors and other replies keep the row for the next
     * replay. Rows without an id are skipped.
     */
    private void sendJournalEnd(String owner, long epoch, JSONObject row) {
        if (!same(owner, epoch)) return;
        String id = row.optString("id");
        if (id.isEmpty()) return;
        JSONObject body = json("action", row.optString("action", "end"));
        try {
            if (row.optJSONObject("creation") != null) body.put("creation", row.getJSONObject("creation"));
        } catch (Exception ignored) {}
        api.request("PATCH", PREFIX + "/" + id, body, epoch).whenComplete((response, throwable) -> {
            if (throwable == null && "ended".equals(response.optString("state"))) {
                execute(() -> clearJournal(owner, id));
            }
        });
    }

    /**
     * Re-sends every journalled ending except exceptId, which is the call now starting and whose
     * own row is only a placeholder; checkIncoming passes an empty id and so replays all rows.
     */
    private void replayJournal(String owner, long epoch, String exceptId) {
        if (!same(owner, epoch)) return;
        try {
            for (JSONObject row : journalRows(owner).values()) {
                if (!row.optString("id").equals(exceptId)) sendJournalEnd(owner, epoch, row);
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Used when an incoming call is declined or its permissions are refused; the row is journalled
     * before the PATCH so a failed request is retried by a later replay.
     */
    private void finishPendingCall(String id, String owner, long epoch, String action) {
        JSONObject row = json("id", id, "action", action);
        rememberJournal(owner, row);
        sendJournalEnd(owner, epoch, row);
    }

    /**
     * The server keeps the stored description under the key offer or answer. When generation, type
     * and SDP all match the pending one, the PATCH is known to have landed, the pending record is
     * cleared and, if that generation is connected, recovery ends. Returns true only on a match.
     */
    private boolean confirmDescription(Call candidate, JSONObject state) {
        LocalDescription pending = candidate.pendingDescription;
        if (pending == null) return false;
        JSONObject description = state.optJSONObject(pending.type);
        if (description != null && pending.matches(signalIndex(state.opt("generation"), 0),
                description.optString("type"), description.optString("sdp"))) {
            if (candidate.pendingDescription == pending) candidate.pendingDescription = null;
            if (generationConnected(candidate.connectionState
                    == PeerConnection.PeerConnectionState.CONNECTED,
                    candidate.generation, candidate.remoteAppliedGeneration,
                    candidate.confirmedGeneration)) {
                candidate.recovering = false;
                candidate.recoveryUnconfirmed = false;
                state(candidate, "通话中");
            }
            return true;
        }
        return false;
    }

    /**
     * Sends only while this is still the pending description of the current generation, so a
     * superseded description is never sent.
     */
    private void submitDescription(Call candidate, LocalDescription pending) {
        if (!live(candidate) || candidate.pendingDescription != pending
                || pending.generation != candidate.generation) return;
        JSONObject body = json("action", pending.type, "generation", pending.generation,
                "description", json("type", pending.type, "sdp", pending.sdp));
        // An offer newer than the server-confirmed generation is flagged as a restart. Example:
        // confirmed 1 and an offer for generation 2 gets restart true, while the first offer at
        // generation 0 with confirmed 0 does not.
        if (pending.type.equals("offer") && pending.generation > candidate.confirmedGeneration) {
            try { body.put("restart", true); } catch (Exception ignored) {}
        }
        // On failure the description stays pending, so reconcile or a restored poll resubmits it.
        // On success the reply goes through acceptGeneration, confirms the description, re-arms
        // the recovery deadline and flushes queued ICE, which sendIce held back until the
        // generation was confirmed.
        track(candidate, api.request("PATCH", PREFIX + "/" + candidate.id, body, candidate.epoch))
                .whenComplete((response, throwable) -> execute(() -> {
                    if (!live(candidate) || pending.generation != candidate.generation) return;
                    if (throwable != null) {
                        state(candidate, "协商结果待核对，原记录已保留");
                        return;
                    }
                    if (acceptGeneration(candidate, response)) {
                        confirmDescription(candidate, response);
                        if (candidate.recovering) recoveryDeadline(candidate, candidate.generation);
                        sendIce(candidate);
                    }
                }));
    }

    /**
     * Manual connection check from the panel: one server read, guarded by the reconciling flag.
     * Clearing iceRefreshWaiting first lets a previously failed ICE refresh be attempted again.
     */
    private void reconcile(Call candidate) {
        if (!live(candidate) || candidate.reconciling) return;
        candidate.iceRefreshWaiting = false;
        candidate.reconciling = true;
        state(candidate, "正在核对连接…");
        track(candidate, api.get(PREFIX + "/" + candidate.id, candidate.epoch))
                .whenComplete((response, throwable) -> execute(() -> {
                    if (!live(candidate)) return;
                    // If the server no longer knows an outgoing call, it is recreated under the
                    // same id; the incoming side cannot recreate and falls through to the generic
                    // unconfirmed message.
                    if (throwable != null && notFound(throwable) && !candidate.incoming) {
                        track(candidate, api.post(PREFIX + "/create", json(
                                "id", candidate.id, "conversationId", candidate.conversation,
                                "peerId", candidate.peer, "kind", candidate.kind), candidate.epoch))
                                .whenComplete((created, createError) -> execute(() -> {
                                    // reconciling is reset only when the create completes, so a
                                    // second check cannot start while the create is pending.
                                    candidate.reconciling = false;
                                    if (!live(candidate)) return;
                                    if (createError == null) {
                                        if ("ended".equals(created.optString("state")))
                                            end(candidate, false, "end");
                                        else ensureICE(candidate);
                                    } else state(candidate, "连接结果仍待核对，请稍后重试");
                                }));
                        return;
                    }
                    candidate.reconciling = false;
                    if (throwable != null) {
                        if (accessLost(throwable)) {
                            state(candidate, "无法继续访问通话，已停止音视频");
                            end(candidate, true, "end");
                        } else state(candidate, "连接结果仍待核对，请稍后重试");
                        return;
                    }
                    if ("ended".equals(response.optString("state"))) {
                        end(candidate, false, "end");
                        return;
                    }
                    // After adopting the server state, ensureICE builds the peer connection if it
                    // is still missing.
                    if (!acceptGeneration(candidate, response) || !live(candidate)) return;
                    ensureICE(candidate);
                    // When the generations agree but media is down, both recovery flags are
                    // cleared first because recover refuses to run while recovering is set.
                    if (candidate.pc != null && retryRecoveryAfterRead(candidate.recoveryUnconfirmed,
                            candidate.recovering, candidate.connectionState
                                    == PeerConnection.PeerConnectionState.DISCONNECTED
                                    || candidate.connectionState
                                    == PeerConnection.PeerConnectionState.FAILED,
                            candidate.generation, candidate.remoteAppliedGeneration,
                            candidate.confirmedGeneration)) {
                        candidate.recovering = false;
                        candidate.recoveryUnconfirmed = false;
                        recover(candidate);
                        return;
                    }
                    // If no description was ever created for the current generation, for example
                    // after a creation failure, ICE is refreshed when due and the description is
                    // created. The conditions are rechecked after the asynchronous refresh because
                    // the generation may have moved. Outgoing offers request an ICE restart only
                    // once the server has accepted the call.
                    if (candidate.pc != null && descriptionCreationNeeded(candidate.incoming,
                            candidate.descriptionBusy, candidate.pendingDescription != null, candidate.localDescriptionGeneration,
                            candidate.generation, candidate.remoteAppliedGeneration)) {
                        final int resumedGeneration = candidate.generation;
                        refreshIce(candidate, () -> {
                            if (live(candidate) && resumedGeneration == candidate.generation
                                    && descriptionCreationNeeded(candidate.incoming, candidate.descriptionBusy, candidate.pendingDescription != null,
                                    candidate.localDescriptionGeneration, candidate.generation,
                                    candidate.remoteAppliedGeneration)) {
                                if (candidate.incoming) candidate.pc.createAnswer(description(candidate, "answer"), new MediaConstraints());
                                else {
                                    MediaConstraints resumed = new MediaConstraints();
                                    if (candidate.serverAccepted) {
                                        resumed.mandatory.add(new MediaConstraints.KeyValuePair(
                                                "IceRestart", "true"));
                                    }
                                    candidate.pc.createOffer(description(candidate, "offer"), resumed);
                                }
                            }
                        });
                        return;
                    }
                    // Otherwise a pending description is resubmitted unless the server already
                    // holds it, and the head ICE candidate, possibly blocked by a network failure,
                    // is released and sending resumes.
                    if (candidate.pendingDescription != null)
                        if (!confirmDescription(candidate, response)) submitDescription(candidate, candidate.pendingDescription);
                    if (!candidate.localIce.isEmpty() && !candidate.iceBusy) {
                        candidate.localIce.peek().waitingNetwork = false;
                        sendIce(candidate);
                    }
                }));
    }

    /**
     * Each entry's urls may be a single string or an array; every url becomes its own IceServer
     * sharing the entry's username and credential. An absent list yields no servers, while an
     * entry with no url throws and aborts the configuration.
     */
    private List<PeerConnection.IceServer> iceServers(JSONObject request) throws Exception {
        List<PeerConnection.IceServer> out = new ArrayList<>();
        JSONArray servers = request.optJSONArray("iceServers");
        if (servers == null) return out;
        for (int index = 0; index < servers.length(); index++) {
            JSONObject server = servers.getJSONObject(index);
            Object value = server.opt("urls");
            List<String> urls = new ArrayList<>();
            if (value instanceof JSONArray) {
                JSONArray values = (JSONArray) value;
                for (int item = 0; item < values.length(); item++) urls.add(values.getString(item));
            } else if (value instanceof String) {
                urls.add((String) value);
            }
            if (urls.isEmpty()) throw new Exception("ICE服务器地址为空");
            for (String url : urls) {
                out.add(PeerConnection.IceServer.builder(url)
                        .setUsername(server.optString("username", ""))
                        .setPassword(server.optString("credential", ""))
                        .createIceServer());
            }
        }
        return out;
    }

    /**
     * Uses unified plan; the transport policy is relay only when the server says relay, otherwise
     * all candidate types are allowed.
     */
    private PeerConnection.RTCConfiguration rtcConfiguration(JSONObject request) throws Exception {
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers(request));
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.iceTransportsType = "relay".equals(request.optString("iceTransportPolicy")) ?
                PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;
        return configuration;
    }

    /**
     * Runs resume at once when the credentials are not due. Otherwise it fetches a fresh config,
     * applies it with setConfiguration, records the new expiry and then resumes. While a refresh
     * runs, or after one failed, it returns without running resume; later polls or a reconcile
     * repeat the attempt once the flag is cleared.
     */
    private void refreshIce(Call candidate, Runnable resume) {
        if (!live(candidate) || candidate.pc == null || candidate.refreshingIce
                || candidate.iceRefreshWaiting) return;
        long now = System.currentTimeMillis();
        if (!iceRefreshDue(candidate.iceExpiresAt, candidate.iceRefreshAt, now)) {
            resume.run();
            return;
        }
        candidate.refreshingIce = true;
        track(candidate, api.get(PREFIX + "/" + candidate.id + "/ice-config", candidate.epoch))
                .whenComplete((response, throwable) -> execute(() -> {
                    candidate.refreshingIce = false;
                    if (!live(candidate)) return;
                    try {
                        if (throwable != null) throw new IllegalStateException("ICE refresh unconfirmed");
                        long expiresAt = response.optLong("expiresAt");
                        // A config that is already expired on arrival counts as a failure rather
                        // than being applied.
                        if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()) {
                            throw new IllegalStateException("ICE credentials expired");
                        }
                        // setConfiguration returning false is treated like a failed fetch, leaving
                        // the old expiry and blocking further refreshes.
                        boolean applied = candidate.pc.setConfiguration(rtcConfiguration(response));
                        if (!applied) throw new IllegalStateException("ICE configuration not applied");
                        candidate.iceExpiresAt = expiresAt;
                        candidate.iceRefreshAt = response.optLong("refreshAt");
                        candidate.iceRefreshWaiting = false;
                        resume.run();
                    } catch (Exception error) {
                        candidate.iceRefreshWaiting = true;
                        candidate.recoveryUnconfirmed = true;
                        state(candidate, "连接配置暂不可用，请核对连接");
                    }
                }));
    }

    /**
     * Applies the stored remote description only for the current generation and only if the fence
     * grants the claim, so overlapping polls cannot apply it twice. The incoming side receives an
     * offer and the outgoing side an answer. Success records remoteAppliedGeneration, which
     * enables remote ICE in poll; the incoming side then creates its answer.
     */
    private void applyRemoteDescription(Call candidate, JSONObject state, int applyingGeneration) {
        if (!live(candidate) || applyingGeneration != candidate.generation
                || !candidate.fence.beginRemote(applyingGeneration)) return;
        SessionDescription description = new SessionDescription(
                candidate.incoming ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER,
                state.optString("sdp"));
        candidate.pc.setRemoteDescription(new SdpObserver() {
            @Override
            public void onSetSuccess() {
                execute(() -> {
                    if (!live(candidate) || applyingGeneration != candidate.generation) return;
                    candidate.remoteAppliedGeneration = applyingGeneration;
                    if (candidate.incoming) candidate.pc.createAnswer(description(candidate, "answer"), new MediaConstraints());
                    else if (generationConnected(candidate.connectionState
                            == PeerConnection.PeerConnectionState.CONNECTED,
                            candidate.generation, candidate.remoteAppliedGeneration,
                            candidate.confirmedGeneration)) {
                        candidate.recovering = false;
                        candidate.recoveryUnconfirmed = false;
                    }
                });
            }

            @Override
            public void onSetFailure(String message) {
                // This callback is not routed through the signal thread; it releases the fence
                // claim so a later poll can retry, and reports only if the generation is still
                // current.
                candidate.fence.remoteFailed(applyingGeneration);
                if (applyingGeneration != candidate.generation) return;
                state(candidate, "远端协商尚未完成");
            }

            @Override
            public void onCreateSuccess(SessionDescription created) { }

            @Override
            public void onCreateFailure(String message) { }
        }, description);
    }

    /**
     * One-shot guard for building the peer connection: initializing stays true after success and
     * is reset only when the config fetch fails, so the next poll can retry.
     */
    private void ensureICE(Call candidate) {
        if (!live(candidate) || candidate.pc != null || candidate.initializing) return;
        candidate.failureStage = "connection-config";
        candidate.initializing = true;
        track(candidate, api.get(PREFIX + "/" + candidate.id + "/ice-config", candidate.epoch))
                .whenComplete((response, throwable) -> {
                    if (!live(candidate)) return;
                    if (throwable != null) {
                        candidate.initializing = false;
                        state(candidate, "连接配置暂不可用，请核对连接");
                        return;
                    }
                    execute(() -> initialize(candidate, response));
                });
    }

    /**
     * Builds per-call EGL context, audio module, factory, peer connection, audio track, audio
     * focus and mode, and the camera for video. failureStage records how far setup got and chooses
     * the user message; any Throwable ends the call with a failed notice to the server.
     */
    private void initialize(Call candidate, JSONObject request) {
        try {
            if (!live(candidate)) return;
            synchronized (NativeCalls.class) {
                if (!initialized) {
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                            .builder(activity.getApplicationContext()).setEnableInternalTracer(false)
                            .createInitializationOptions());
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);
                    initialized = true;
                }
            }
            // Every object created from here on belongs to this call and is released by end.
            candidate.egl = EglBase.create();
            candidate.audioDevice = JavaAudioDeviceModule.builder(activity).createAudioDeviceModule();
            candidate.factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(candidate.audioDevice)
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(candidate.egl.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(candidate.egl.getEglBaseContext()))
                    .createPeerConnectionFactory();
            PeerConnection.RTCConfiguration configuration = rtcConfiguration(request);
            candidate.iceExpiresAt = request.optLong("expiresAt");
            candidate.iceRefreshAt = request.optLong("refreshAt");
            candidate.pc = candidate.factory.createPeerConnection(configuration, observer(candidate));
            if (candidate.pc == null) throw new Exception("PeerConnection不可用");
            candidate.audioSource = candidate.factory.createAudioSource(new MediaConstraints());
            candidate.audioTrack = candidate.factory.createAudioTrack("native-audio", candidate.audioSource);
            candidate.pc.addTrack(candidate.audioTrack, Collections.singletonList("native-media"));
            candidate.failureStage = "audio-unavailable";
            candidate.audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
            // The previous audio mode and speaker setting are saved so end can restore them after
            // the call.
            candidate.previousAudioMode = candidate.audioManager.getMode();
            candidate.previousSpeaker = candidate.audioManager.isSpeakerphoneOn();
            // A negative focus change means loss and mutes the microphone via applyMicrophone;
            // regaining focus re-enables it unless the user muted, and restores the in-call status
            // if connected.
            candidate.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(focusChange -> execute(() -> {
                        if (!live(candidate)) return;
                        candidate.focusLost = focusChange < 0;
                        applyMicrophone(candidate);
                        if (focusChange < 0) state(candidate, "其他应用正在使用声音，返回后继续通话");
                        else if (candidate.connectionState == PeerConnection.PeerConnectionState.CONNECTED)
                            state(candidate, "通话中");
                    })).build();
            if (candidate.audioManager.requestAudioFocus(candidate.focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw new Exception("音频焦点不可用");
            }
            candidate.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The loudspeaker is on by default for video and off, routing to the earpiece, for
            // audio.
            setSpeaker(candidate, candidate.kind.equals("video"));
            applyMicrophone(candidate);
            candidate.failureStage = "capture-unavailable";
            if (candidate.kind.equals("video")) {
                // The renderers are views and are initialised on the UI thread; the capture setup
                // below continues on the signal thread without waiting for it.
                activity.runOnUiThread(() -> {
                    if (!live(candidate)) return;
                    candidate.local.init(candidate.egl.getEglBaseContext(), null);
                    candidate.local.setMirror(true);
                    candidate.remote.init(candidate.egl.getEglBaseContext(), null);
                });
                // Camera2 is used when supported, otherwise Camera1; the first front-facing camera
                // is preferred, then any camera, and no camera at all ends the call.
                CameraEnumerator enumerator = Camera2Enumerator.isSupported(activity) ?
                        new Camera2Enumerator(activity) : new Camera1Enumerator(true);
                String selected = null;
                for (String name : enumerator.getDeviceNames()) if (enumerator.isFrontFacing(name)) { selected = name; break; }
                if (selected == null && enumerator.getDeviceNames().length > 0) selected = enumerator.getDeviceNames()[0];
                if (selected == null) throw new Exception("摄像头不可用");
                candidate.capturer = enumerator.createCapturer(selected, null);
                if (candidate.capturer == null) throw new Exception("摄像头无法启动");
                candidate.texture = SurfaceTextureHelper.create("native-call-camera", candidate.egl.getEglBaseContext());
                candidate.videoSource = candidate.factory.createVideoSource(candidate.capturer.isScreencast());
                candidate.capturer.initialize(candidate.texture, activity, candidate.videoSource.getCapturerObserver());
                // Capture is requested at 640 by 480 and 24 frames per second; frames feed the
                // local renderer and the metrics as well as the peer connection.
                candidate.capturer.startCapture(640, 480, 24);
                candidate.videoTrack = candidate.factory.createVideoTrack("native-video", candidate.videoSource);
                candidate.videoTrack.addSink(candidate.local);
                candidate.videoTrack.addSink(candidate.metrics::sourceFrame);
                candidate.pc.addTrack(candidate.videoTrack, Collections.singletonList("native-media"));
            }
            candidate.failureStage = "negotiation";
            state(candidate, request.optBoolean("relayConfigured") ?
                    "正在连接（中继可用）" : "正在直连（未配置中继）");
            // Only the caller creates the first offer; the callee waits until poll applies that
            // offer and then answers from applyRemoteDescription.
            if (!candidate.incoming) candidate.pc.createOffer(description(candidate, "offer"), new MediaConstraints());
        } catch (Throwable failure) {
            if (live(candidate)) error(candidate.failureStage.equals("audio-unavailable") ?
                    "麦克风或声音正被其他应用占用，请关闭其他通话后重试" :
                    "摄像头或麦克风未能打开，请检查系统权限后重试");
            end(candidate, true, "failed");
        }
    }

    /**
     * Reconciles the server generation with local state and returns false when the reply must be
     * ignored. An unreadable generation, or one older than the confirmed generation, is rejected.
     * A newer one is adopted and starts recovery. An equal one is confirmed.
     */
    private boolean acceptGeneration(Call candidate, JSONObject state) {
        int generation;
        try {
            generation = signalIndex(state.opt("generation"), 0);
        } catch (IllegalArgumentException invalid) {
            state(candidate, "信令代数无法核对，原通话保留，可点核对连接");
            return false;
        }
        // Example: with confirmed 2, a reply at generation 1 is stale and rejected. With local 3
        // after a restart and confirmed 2, a reply at 2 is accepted but changes nothing, so
        // sendIce stays blocked until the server confirms 3.
        if (generation < candidate.confirmedGeneration) return false;
        if ("accepted".equals(state.optString("state"))) candidate.serverAccepted = true;
        // Adopting a newer generation discards everything tied to the old one: description
        // markers, the pending description, queued ICE and the refresh block. Recovery is entered
        // with a fresh deadline.
        if (generation > candidate.generation) {
            candidate.generation = generation;
            candidate.confirmedGeneration = generation;
            candidate.localDescriptionGeneration = -1;
            candidate.remoteAppliedGeneration = -1;
            candidate.pendingDescription = null;
            candidate.descriptionBusy = false;
            candidate.iceRefreshWaiting = false;
            candidate.localIce.clear();
            candidate.recovering = true;
            candidate.recoveryUnconfirmed = false;
            candidate.metrics.event("generation-adopted", generation);
            recoveryDeadline(candidate, generation);
            state(candidate, "正在恢复媒体连接，结果待核对…");
        } else if (generation == candidate.generation)
            candidate.confirmedGeneration = generation;
        // The outgoing side honours a restart requested by the callee only for the current
        // generation and only when no recovery is already running.
        if (!candidate.incoming && state.optBoolean("restartRequested")
                && generation == candidate.generation && !candidate.recovering) {
            restartOffer(candidate);
        }
        return true;
    }

    /**
     * Caller-side restart; it requires that the server has accepted the call and refreshes ICE
     * credentials first when they are due.
     */
    private void restartOffer(Call candidate) {
        if (!live(candidate) || candidate.pc == null || candidate.recovering) return;
        if (!candidate.serverAccepted) {
            state(candidate, "呼叫尚未接通，原通话保留，可点核对连接");
            return;
        }
        refreshIce(candidate, () -> restartWithIce(candidate));
    }

    /**
     * Moves the local generation one ahead of the server, resets the local and remote markers,
     * drops queued ICE and creates an ICE-restart offer, which submitDescription flags as a
     * restart since its generation exceeds the confirmed one. On overflow the call is left
     * recovering and unconfirmed, which blocks further restarts until reconcile clears the flags.
     */
    private void restartWithIce(Call candidate) {
        if (!live(candidate) || candidate.pc == null || candidate.recovering) return;
        int nextGeneration;
        try {
            nextGeneration = nextGeneration(candidate.generation);
        } catch (ArithmeticException overflow) {
            candidate.recovering = true;
            candidate.recoveryUnconfirmed = true;
            state(candidate, "已到当前 Android 信令代数整数边界，原通话保留，请核对连接");
            return;
        }
        candidate.recovering = true;
        candidate.recoveryUnconfirmed = false;
        candidate.generation = nextGeneration;
        candidate.localDescriptionGeneration = -1;
        candidate.remoteAppliedGeneration = -1;
        candidate.localIce.clear();
        candidate.metrics.event("restart-offer", candidate.generation);
        state(candidate, "正在恢复媒体连接，结果待核对…");
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        candidate.pc.createOffer(description(candidate, "offer"), constraints);
        recoveryDeadline(candidate, candidate.generation);
    }

    /**
     * Starts recovery when media is down. The caller restarts directly. The callee cannot offer,
     * so it PATCHes a restart request at its current generation. The caller sees restartRequested
     * in poll and restarts, and the new generation reaches the callee through acceptGeneration.
     */
    private void recover(Call candidate) {
        if (!live(candidate) || candidate.pc == null || candidate.recovering) return;
        if (!candidate.serverAccepted) {
            state(candidate, "呼叫尚未接通，原通话保留，可点核对连接");
            return;
        }
        if (!candidate.incoming) {
            restartOffer(candidate);
            return;
        }
        candidate.recovering = true;
        candidate.recoveryUnconfirmed = false;
        int requestedGeneration = candidate.generation;
        candidate.metrics.event("restart-request", requestedGeneration);
        state(candidate, "正在请求恢复连接，结果待核对…");
        track(candidate, api.request("PATCH", PREFIX + "/" + candidate.id, json(
                "action", "restart-request", "generation", requestedGeneration), candidate.epoch))
                .whenComplete((state, throwable) -> execute(() -> {
                    // A reply for a generation already superseded is ignored; a failed request
                    // marks recovery unconfirmed so reconcile can retry it.
                    if (!live(candidate) || requestedGeneration != candidate.generation) return;
                    if (throwable == null) {
                        if (acceptGeneration(candidate, state)) return;
                        state(candidate, "恢复结果仍待核对，原通话保留");
                        return;
                    }
                    candidate.recoveryUnconfirmed = true;
                    state(candidate, "恢复请求尚待核对，可点核对连接");
                }));
        recoveryDeadline(candidate, requestedGeneration);
    }

    /**
     * Eighteen seconds later, checks whether the given generation connected. Every restart arms
     * its own check; stale checks do nothing because the generation moved on or recovery already
     * ended.
     */
    private void recoveryDeadline(Call candidate, int generation) {
        signal.schedule(recoveryCheck(() -> live(candidate), () -> candidate.generation, () -> candidate.recovering, generation,
                () -> generationConnected(candidate.connectionState
                        == PeerConnection.PeerConnectionState.CONNECTED,
                        generation, candidate.remoteAppliedGeneration,
                        candidate.confirmedGeneration),
                () -> {
                    candidate.recovering = false;
                    candidate.recoveryUnconfirmed = false;
                    state(candidate, "通话中");
                }, () -> {
                    candidate.recoveryUnconfirmed = true;
                    state(candidate, "恢复结果待核对，通话与原编号保留，可点核对连接");
                }), 18, TimeUnit.SECONDS);
    }

    /**
     * Extracts the ufrag token value from a candidate line; returns empty when absent, which
     * sendIce treats as unknown.
     */
    private static String iceUfrag(String text) {
        if (text == null) return "";
        Matcher matcher = Pattern.compile("(?:^|\\s)ufrag\\s+([^\\s]+)").matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Reads the a=ice-ufrag line of the current local description; empty when there is none.
     */
    private static String localUfrag(SessionDescription description) {
        if (description == null) return "";
        Matcher matcher = Pattern.compile("(?m)^a=ice-ufrag:([^\\r\\n]+)")
                .matcher(description.description);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Creates the observer for one offer or answer, bound to the generation current now;
     * descriptionBusy is set immediately so reconcile will not start a second creation. Success
     * sets the local description, then records its generation, stores it as pending, submits it
     * and flushes ICE. Results for a superseded generation are ignored.
     */
    private SdpObserver description(Call candidate, String type) {
        int generation = candidate.generation;
        candidate.descriptionBusy = true;
        return new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription created) {
                execute(() -> {
                    if (!live(candidate) || generation != candidate.generation) return;
                    candidate.pc.setLocalDescription(new SdpObserver() {
                        @Override
                        public void onSetSuccess() {
                            execute(() -> {
                                if (!live(candidate) || generation != candidate.generation) return;
                                candidate.descriptionBusy = false;
                                candidate.localDescriptionGeneration = generation;
                                candidate.pendingDescription = new LocalDescription(
                                        generation, type, created.description);
                                submitDescription(candidate, candidate.pendingDescription);
                                sendIce(candidate);
                            });
                        }
                        @Override
                        public void onSetFailure(String message) {
                            execute(() -> {
                                if (!live(candidate) || generation != candidate.generation) return;
                                candidate.descriptionBusy = false;
                                state(candidate, "协商结果待核对，原记录已保留");
                            });
                        }
                        @Override public void onCreateSuccess(SessionDescription description) {}
                        @Override public void onCreateFailure(String message) {}
                    }, created);
                });
            }

            @Override
            public void onCreateFailure(String message) {
                execute(() -> {
                    if (!live(candidate) || generation != candidate.generation) return;
                    candidate.descriptionBusy = false;
                    state(candidate, "协商结果待核对，原记录已保留");
                });
            }

            @Override public void onSetSuccess() {}
            @Override public void onSetFailure(String message) {}
        };
    }

    /**
     * Every peer connection callback is moved onto the signal thread before it touches the call.
     */
    private PeerConnection.Observer observer(Call candidate) {
        return new PeerConnection.Observer() {
            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState value) {
                execute(() -> {
                    if (!live(candidate)) return;
                    candidate.connectionState = value;
                    candidate.metrics.event("pc-" + value.name().toLowerCase(
                            Locale.ROOT), candidate.generation);
                    // The counter increases on every state change, so the 3-second check after
                    // DISCONNECTED calls recover only if nothing changed meanwhile. Example:
                    // DISCONNECTED makes it 5, CONNECTED within 3 seconds makes it 6, and the
                    // check sees 6 not 5 and does nothing. FAILED recovers immediately.
                    long stateChanges = ++candidate.stateChanges;
                    if (value == PeerConnection.PeerConnectionState.CONNECTED) {
                        if (generationConnected(true, candidate.generation,
                                candidate.remoteAppliedGeneration,
                                candidate.confirmedGeneration)) {
                            candidate.recovering = false;
                            candidate.recoveryUnconfirmed = false;
                            state(candidate, "通话中");
                        } else state(candidate, "媒体连接已建立，协商结果待核对");
                    } else if (value == PeerConnection.PeerConnectionState.DISCONNECTED) {
                        state(candidate, "连接中断，正在等待恢复…");
                        signal.schedule(() -> {
                            if (live(candidate) && stateChanges == candidate.stateChanges
                                    && candidate.connectionState == PeerConnection.PeerConnectionState.DISCONNECTED)
                                recover(candidate);
                        }, 3, TimeUnit.SECONDS);
                    } else if (value == PeerConnection.PeerConnectionState.FAILED) recover(candidate);
                });
            }

            @Override
            public void onIceCandidate(IceCandidate value) {
                execute(() -> {
                    if (!live(candidate)) return;
                    JSONObject candidateValue = json("candidate", value.sdp,
                            "sdpMid", value.sdpMid == null ? JSONObject.NULL : value.sdpMid,
                            "sdpMLineIndex", value.sdpMLineIndex);
                    // Sequence numbers come from the fence and run across generations; each
                    // candidate is tagged with the generation current when it was gathered, which
                    // sendIce later compares.
                    int sequence = candidate.fence.reserveIce();
                    if (sequence < 0) {
                        state(candidate, "ICE序号已到当前 Android 整数表示边界，原通话保留，请核对连接");
                        return;
                    }
                    candidate.localIce.add(new Ice(sequence, candidateValue, candidate.generation));
                    sendIce(candidate);
                });
            }

            // Both this callback and onTrack may report the same receiver track; render removes
            // duplicates by track id.
            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                render(candidate, receiver.track());
            }

            @Override
            public void onTrack(RtpTransceiver transceiver) {
                render(candidate, transceiver.getReceiver().track());
            }

            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            // Data channels are not used; any the remote side opens is closed at once.
            @Override public void onDataChannel(DataChannel channel) { channel.close(); }
            @Override public void onRenegotiationNeeded() {}
        };
    }

    /**
     * Only video tracks are rendered, and only when a remote renderer exists; the rendered set
     * ensures the sinks are attached once per track id.
     */
    private void render(Call candidate, MediaStreamTrack track) {
        if (!(track instanceof VideoTrack) || candidate.remote == null) return;
        execute(() -> {
            if (!live(candidate) || !candidate.rendered.add(track.id())) return;
            VideoTrack video = (VideoTrack) track;
            video.addSink(candidate.remote);
            video.addSink(candidate.metrics::receivedFrame);
        });
    }

    /**
     * Sends one candidate at a time, strictly in order, and only once the local description and
     * the server-confirmed generation both equal the current generation. The head leaves the queue
     * only after a successful PATCH; a failure marks it waitingNetwork, which stops sending until
     * a restored poll or reconcile releases it.
     */
    private void sendIce(Call candidate) {
        if (!live(candidate) || candidate.iceBusy
                || candidate.localDescriptionGeneration != candidate.generation
                || candidate.confirmedGeneration != candidate.generation) return;
        // Drop queued candidates from older generations or from a different ICE session.
        while (!candidate.localIce.isEmpty()) {
            Ice candidateValue = candidate.localIce.peek();
            String candidateUfrag = iceUfrag(candidateValue.candidate.optString("candidate"));
            String localUfrag = localUfrag(candidate.pc.getLocalDescription());
            if (candidateValue.generation == candidate.generation
                    && (candidateUfrag.isEmpty() || localUfrag.isEmpty()
                    || candidateUfrag.equals(localUfrag))) break;
            candidate.localIce.remove();
        }
        if (candidate.localIce.isEmpty()) return;
        Ice pending = candidate.localIce.peek();
        if (pending.waitingNetwork) return;
        candidate.iceBusy = true;
        track(candidate, api.request("PATCH", PREFIX + "/" + candidate.id, json("action", "ice", "generation", pending.generation,
                "seq", pending.seq,
                "candidate", pending.candidate), candidate.epoch)).whenComplete((state, throwable) -> execute(() -> {
            candidate.iceBusy = false;
            if (!live(candidate)) return;
            // If the generation changed or the queue head was replaced while the request ran, the
            // queue is left as it is and sending simply continues with the current head.
            if (pending.generation == candidate.generation && candidate.localIce.peek() == pending) {
                if (throwable == null) {
                    candidate.localIce.remove();
                    sendIce(candidate);
                } else {
                    pending.waitingNetwork = true;
                    state(candidate, "连接结果待核对，可点核对连接重试");
                }
            } else {
                sendIce(candidate);
            }
        }));
    }

    /**
     * One polling cycle: samples statistics when metrics are due, reads the server state and
     * reschedules itself after 700 ms while the call stays live. The first successful read after
     * an outage replays the journal, resubmits a pending description and releases blocked ICE.
     */
    private void poll(Call candidate) {
        if (!live(candidate)) return;
        if (candidate.pc != null && candidate.metrics.due()) {
            candidate.metrics.generation = candidate.generation;
            candidate.metrics.pcState = candidate.connectionState == null
                    ? "new" : candidate.connectionState.name();
            candidate.metrics.audioEnabled = candidate.audioTrack != null
                    && candidate.audioTrack.enabled();
            candidate.pc.getStats(report -> execute(() -> {
                if (live(candidate)) {
                    try { candidate.metrics.write(report); } catch (Exception ignored) {}
                }
            }));
        }
        track(candidate, api.get(PREFIX + "/" + candidate.id, candidate.epoch)).whenComplete((state, throwable) -> execute(() -> {
            if (!live(candidate)) return;
            if (throwable == null) {
                boolean restoredSignal = candidate.signalOffline;
                candidate.signalOffline = false;
                if (restoredSignal) {
                    candidate.iceRefreshWaiting = false;
                    replayJournal(candidate.owner, candidate.epoch, candidate.id);
                    if (candidate.pendingDescription != null) submitDescription(candidate, candidate.pendingDescription);
                    if (!candidate.localIce.isEmpty()) {
                        candidate.localIce.peek().waitingNetwork = false;
                        sendIce(candidate);
                    }
                }
                if (state.optString("state").equals("ended")) {
                    end(candidate, false, "end");
                    return;
                }
                // A stale or unreadable generation skips the rest of this reply but polling
                // continues.
                if (!acceptGeneration(candidate, state)) {
                    if (live(candidate)) signal.schedule(() -> poll(candidate), 700, TimeUnit.MILLISECONDS);
                    return;
                }
                if (!live(candidate)) return;
                confirmDescription(candidate, state);
                if (candidate.pc == null) ensureICE(candidate);
                // While the call is accepted, a heartbeat PATCH goes out at most every 15 seconds;
                // heartbeat starts at 0, so the first accepted reply sends one. Its failures are
                // ignored.
                if (state.optString("state").equals("accepted") && System.currentTimeMillis() - candidate.heartbeat > 15_000) {
                    candidate.heartbeat = System.currentTimeMillis();
                    track(candidate, api.request("PATCH", PREFIX + "/" + candidate.id, json("action", "heartbeat"), candidate.epoch));
                }
                int generation = signalIndex(state.opt("generation"), 0);
                // The remote description is applied once per generation, after ICE credentials are
                // refreshed if due; applyingGeneration is captured so a late refresh cannot apply
                // it to a newer generation.
                if (generation == candidate.generation && candidate.pc != null
                        && candidate.remoteAppliedGeneration != candidate.generation) {
                    JSONObject remote = state.optJSONObject(candidate.incoming ? "offer" : "answer");
                    final int applyingGeneration = candidate.generation;
                    if (remote != null) {
                        refreshIce(candidate, () ->
                                applyRemoteDescription(candidate, remote, applyingGeneration));
                    }
                }
                // Remote ICE is added only after the remote description is applied. Entries with
                // unreadable indexes are skipped, and a missing seq becomes -1, which
                // canApplyRemoteIce rejects. A candidate that addIceCandidate refuses is not
                // recorded and is tried again on the next poll.
                if (generation == candidate.generation && candidate.pc != null
                        && candidate.remoteAppliedGeneration == candidate.generation) {
                    JSONArray remoteIce = state.optJSONArray("ice");
                    if (remoteIce != null) for (int index = 0; index < remoteIce.length(); index++) {
                        JSONObject value = remoteIce.optJSONObject(index);
                        if (value == null) continue;
                        final int iceGeneration;
                        final int iceSequence;
                        try {
                            iceGeneration = signalIndex(value.opt("generation"), 0);
                            iceSequence = signalIndex(value.opt("seq"), -1);
                        } catch (IllegalArgumentException invalid) {
                            continue;
                        }
                        JSONObject remoteCandidate = value.optJSONObject("candidate");
                        if (iceGeneration != candidate.generation || remoteCandidate == null
                                || !candidate.fence.canApplyRemoteIce(iceGeneration, iceSequence)) continue;
                        String mid = remoteCandidate.isNull("sdpMid") ? null : remoteCandidate.optString("sdpMid");
                        if (candidate.pc.addIceCandidate(new IceCandidate(mid,
                                remoteCandidate.optInt("sdpMLineIndex", 0), remoteCandidate.optString("candidate"))))
                            candidate.fence.remoteIceApplied(iceGeneration, iceSequence);
                    }
                }
            } else {
                // Lost access ends the call; any other error marks signalling offline and keeps
                // polling, and the next success replays the journal and resubmits signalling.
                if (accessLost(throwable)) {
                    state(candidate, "无法继续访问通话，已停止音视频");
                    end(candidate, true, "end");
                    return;
                }
                candidate.signalOffline = true;
                state(candidate, "通话信令暂不可用，媒体状态尚未重新确认");
            }
            if (live(candidate)) signal.schedule(() -> poll(candidate), 700, TimeUnit.MILLISECONDS);
        }));
    }

    private void stopIncomingSound() {
        if (incomingSound != null) {
            try { incomingSound.stop(); } catch (RuntimeException ignored) {}
            incomingSound = null;
        }
    }

    /**
     * Rings only in normal ringer mode with no interruption filter active; looping is set on API
     * 28 and later, so earlier versions play the tone once. Any failure stops the sound again.
     */
    private void startIncomingSound() {
        stopIncomingSound();
        try {
            AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
            NotificationManager notifications = activity.getSystemService(NotificationManager.class);
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    || notifications.getCurrentInterruptionFilter()
                    != NotificationManager.INTERRUPTION_FILTER_ALL) return;
            incomingSound = RingtoneManager.getRingtone(activity,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (incomingSound == null) return;
            incomingSound.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) incomingSound.setLooping(true);
            incomingSound.play();
        } catch (RuntimeException ignored) {
            stopIncomingSound();
        }
    }

    /**
     * Does at most one server read per call and skips while a call, permission prompt or earlier
     * read is active. With no incoming dialog it lists incoming calls and shows the first one.
     * With a dialog it reads that call and dismisses the dialog once it is ended or accepted.
     */
    public void checkIncoming() {
        if (closed || call != null || permission != null || checking) return;
        String owner = owner();
        if (owner == null) return;
        long epoch = api.epoch();
        // A change of account or epoch resets the read-failure flag and replays the journal for
        // the new session.
        if (!owner.equals(journalOwner) || epoch != journalEpoch) {
            journalOwner = owner;
            journalEpoch = epoch;
            incomingReadFailed = false;
            execute(() -> replayJournal(owner, epoch, ""));
        }
        checking = true;
        String currentIncomingId = incomingId;
        api.get(currentIncomingId.isEmpty() ? PREFIX + "/incoming" : PREFIX + "/" + currentIncomingId,
                epoch).whenComplete((state, throwable) -> {
            checking = false;
            if (!same(owner, epoch) || call != null) return;
            if (throwable != null) incomingReadFailed = true;
            else if (incomingReadFailed) {
                incomingReadFailed = false;
                execute(() -> replayJournal(owner, epoch, ""));
            }
            // The dialog is dismissed only if it still shows the same call; since incomingId is
            // cleared first, the dismiss hook does not send a decline.
            if (!currentIncomingId.isEmpty()) {
                if (currentIncomingId.equals(incomingId) && throwable == null
                        && ("ended".equals(state.optString("state"))
                        || "accepted".equals(state.optString("state")))) {
                    AlertDialog dialog = incomingDialog;
                    incomingId = "";
                    stopIncomingSound();
                    if (dialog != null) dialog.dismiss();
                }
                return;
            }
            if (throwable != null || incomingDialog != null) return;
            JSONArray calls = state.optJSONArray("calls");
            if (calls == null || calls.length() == 0) return;
            JSONObject value = calls.optJSONObject(0);
            if (value == null) return;
            // answered lets the accept button tell the shared dismiss hook not to decline. The
            // hook runs on every dismissal and declines only while the dialog's call is still
            // current and unanswered.
            final boolean[] answered = { false };
            String callId = incomingId = value.optString("id");
            Runnable dismiss = () -> {
                stopIncomingSound();
                incomingDialog = null;
                boolean current = callId.equals(incomingId);
                if (current) incomingId = "";
                if (current && !answered[0] && same(owner, epoch)) finishPendingCall(callId, owner, epoch, "decline");
            };
            // The reject button only dismisses the dialog; the dismiss hook then journals and
            // sends the decline.
            incomingDialog = NativeCallPanel.incoming(activity,
                    value.optString("callerName", "联系人"), value.optString("kind"), () -> {
                        answered[0] = true;
                        stopIncomingSound();
                        AlertDialog panel = incomingDialog;
                        if (panel != null) panel.dismiss();
                        // The conversation id is read from conversationId, then conversation_id,
                        // then conversation, and the caller from callerId then caller; the whole
                        // call object is passed to begin as the incoming request.
                        if (same(owner, epoch)) begin(value.optString("conversationId", value.optString("conversation_id",
                                value.optString("conversation"))), value.optString("callerId",
                                value.optString("caller")), value.optString("kind"), value);
                    }, () -> {
                        AlertDialog panel = incomingDialog;
                        if (panel != null) panel.dismiss();
                    }, dismiss);
            startIncomingSound();
        });
    }

    /**
     * The microphone sends only while the user has not muted and audio focus is held.
     */
    private void applyMicrophone(Call candidate) {
        if (candidate.audioTrack != null) candidate.audioTrack.setEnabled(!candidate.userMuted && !candidate.focusLost);
    }

    /**
     * On API 31 and later it picks the built-in speaker or earpiece as the communication device
     * and records that one was chosen so end can clear it. When no such device exists or the API
     * is older, it falls back to setSpeakerphoneOn.
     */
    private void setSpeaker(Call candidate, boolean enabled) {
        if (candidate.audioManager == null) return;
        candidate.speakerOn = enabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : candidate.audioManager.getAvailableCommunicationDevices()) {
                int type = enabled ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                if (device.getType() == type && candidate.audioManager.setCommunicationDevice(device)) {
                    candidate.communicationSelected = true;
                    return;
                }
            }
        }
        candidate.audioManager.setSpeakerphoneOn(enabled);
    }

    /**
     * Returns true for this request code even when nothing was pending. A denied incoming call is
     * declined on the server through the journal; if the session changed meanwhile the result is
     * dropped silently.
     */
    public boolean onRequestPermissionsResult(int requested, String[] names, int[] results) {
        if (requested != CALL_PERMISSION) return false;
        Pending pending = permission;
        permission = null;
        if (pending == null) return true;
        // An empty results array, such as after a cancelled dialog, counts as denied.
        boolean granted = results.length > 0;
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (granted && same(pending.owner, pending.epoch)) beginAuthorized(pending);
        else if (same(pending.owner, pending.epoch)) {
            error("未获得音视频权限，没有开始通话");
            if (pending.incoming != null) finishPendingCall(pending.incoming.optString("id"),
                    pending.owner, pending.epoch, "decline");
        }
        return true;
    }

    /**
     * Idempotent through the fence. It first stops the service, clears the current call, cancels
     * requests and mutes the tracks, all at once. With notify, the ending is journalled and sent;
     * otherwise the server already ended the call, so only the journal row is cleared.
     */
    private void end(Call candidate, boolean notify, String action) {
        if (candidate == null || !candidate.fence.endOnce()) return;
        NativeOngoingCallService.finish(candidate.id);
        if (call == candidate) call = null;
        // Iterating a synchronized list needs its lock; a copy is used because cancelling triggers
        // the completion hook that removes the future.
        synchronized (candidate.requests) {
            for (CompletableFuture<?> request : new ArrayList<>(candidate.requests)) request.cancel(true);
            candidate.requests.clear();
        }
        if (candidate.audioTrack != null) quiet(() -> candidate.audioTrack.setEnabled(false));
        if (candidate.videoTrack != null) quiet(() -> candidate.videoTrack.setEnabled(false));
        if (notify) {
            JSONObject row = callRecord(candidate, action);
            rememberJournal(candidate.owner, row);
            sendJournalEnd(candidate.owner, candidate.epoch, row);
        } else {
            execute(() -> clearJournal(candidate.owner, candidate.id));
        }
        // Teardown on the signal thread releases the peer connection, then capture, tracks and
        // sources, then the factory and audio module, and restores audio routing, mode and focus.
        // Views and EGL are released last on the UI thread.
        execute(() -> {
            candidate.metrics.event(notify ? "local-" + action : "remote-ended", candidate.generation);
            candidate.metrics.end();
            if (candidate.audioTrack != null) quiet(() -> candidate.audioTrack.setEnabled(false));
            if (candidate.videoTrack != null) quiet(() -> candidate.videoTrack.setEnabled(false));
            if (candidate.pc != null) {
                quiet(() -> candidate.pc.close());
                quiet(() -> candidate.pc.dispose());
                candidate.pc = null;
            }
            if (candidate.capturer != null) {
                try { candidate.capturer.stopCapture(); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
                catch (Throwable ignored) {}
                quiet(() -> candidate.capturer.dispose());
            }
            if (candidate.videoTrack != null) quiet(() -> candidate.videoTrack.dispose());
            if (candidate.videoSource != null) quiet(() -> candidate.videoSource.dispose());
            if (candidate.texture != null) quiet(() -> candidate.texture.dispose());
            if (candidate.audioTrack != null) quiet(() -> candidate.audioTrack.dispose());
            if (candidate.audioSource != null) quiet(() -> candidate.audioSource.dispose());
            if (candidate.factory != null) quiet(() -> candidate.factory.dispose());
            if (candidate.audioDevice != null) quiet(() -> candidate.audioDevice.release());
            if (candidate.audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && candidate.communicationSelected)
                    quiet(() -> candidate.audioManager.clearCommunicationDevice());
                quiet(() -> candidate.audioManager.setSpeakerphoneOn(candidate.previousSpeaker));
                quiet(() -> candidate.audioManager.setMode(candidate.previousAudioMode));
                if (candidate.focus != null) quiet(() -> candidate.audioManager.abandonAudioFocusRequest(candidate.focus));
            }
            activity.runOnUiThread(() -> {
                if (candidate.dialog != null) quiet(() -> candidate.dialog.dismiss());
                if (candidate.local != null) quiet(() -> candidate.local.release());
                if (candidate.remote != null) quiet(() -> candidate.remote.release());
                if (candidate.egl != null) quiet(() -> candidate.egl.release());
                // The final message is shown only if no newer call started meanwhile.
                if (!closed && call == null) listener.onState("通话已结束");
            });
        });
    }

    /**
     * Starts metrics recording for the live call now, or arms it for the next call when none is
     * live.
     */
    public void recordCurrentDiagnostic() {
        Call candidate = call;
        if (candidate != null && live(candidate)) execute(() -> {
            try { candidate.metrics.start(); } catch (Exception ignored) {}
        });
        else if (!closed) diagnosticNext = true;
    }

    /**
     * Ringing stops when the activity is hidden and resumes on return if the incoming dialog is
     * still showing.
     */
    public void activityVisible(boolean visible) {
        if (!visible) stopIncomingSound();
        else if (incomingDialog != null && incomingDialog.isShowing()) startIncomingSound();
        Call candidate = call;
        if (candidate != null) candidate.metrics.activityVisible = visible;
    }

    /**
     * Cleans up the incoming dialog and then ends the call before setting closed. sendJournalEnd
     * checks same(), which fails once closed, so the final PATCH must go out first. shutdown still
     * runs the queued teardown task.
     */
    @Override
    public void close() {
        permission = null;
        incomingId = "";
        stopIncomingSound();
        if (incomingDialog != null) {
            incomingDialog.dismiss();
            incomingDialog = null;
        }
        Call candidate = call;
        // The ending is journalled before closing, so if the PATCH fails the next session replays
        // it.
        if (candidate != null) end(candidate, true, "end");
        closed = true;
        signal.shutdown();
    }

    public interface Listener {
        void onError(String message);

        void onState(String message);
    }

    /**
     * Local ICE candidate awaiting upload, with its fence sequence and gathering generation;
     * waitingNetwork holds the queue after a failed send.
     */
    private static final class Ice {
        final int seq;
        final JSONObject candidate;
        final int generation;
        boolean waitingNetwork;
        Ice(int seq, JSONObject candidate, int generation) {
            this.seq = seq;
            this.candidate = candidate;
            this.generation = generation;
        }
    }

    /**
     * Snapshot of a call request taken before the permission prompt, including the session it
     * belongs to; incoming is null for outgoing calls.
     */
    private static final class Pending {
        String conversation;
        String peer;
        String peerName;
        String kind;
        String owner;
        long epoch;
        JSONObject incoming;
    }

    /**
     * All state and media objects of one call; most fields are changed on the signal thread, and
     * the volatile ones are also read from WebRTC and UI callbacks.
     */
    private static final class Call {
        final ArrayDeque<Ice> localIce = new ArrayDeque<>();
        final Set<String> rendered = new HashSet<>();
        String id;
        String owner;
        long epoch;
        SignalFence fence;
        String kind;
        String conversation;
        String peer;
        String peerName;
        boolean incoming;
        /**
         * generation is the local negotiation generation, which restartWithIce may move ahead;
         * confirmedGeneration is the latest one the server has confirmed, and sendIce waits for
         * them to match.
         */
        volatile int generation;
        volatile int confirmedGeneration;
        long iceExpiresAt;
        long iceRefreshAt;
        boolean refreshingIce;
        boolean iceRefreshWaiting;
        /**
         * -1 means no local description created or no remote description applied for the current
         * generation; adopting or restarting a generation resets both to -1.
         */
        volatile int localDescriptionGeneration = -1;
        volatile int remoteAppliedGeneration = -1;
        LocalDescription pendingDescription;
        volatile boolean descriptionBusy;
        volatile PeerConnection.PeerConnectionState connectionState;
        /**
         * Counts every connection state change so the delayed disconnect check can tell whether
         * anything happened since it was scheduled.
         */
        long stateChanges;
        volatile boolean iceBusy;
        volatile boolean initializing;
        volatile boolean recovering;
        volatile boolean serverAccepted;
        volatile boolean signalOffline;
        volatile boolean reconciling;
        volatile boolean recoveryUnconfirmed;
        /**
         * Time of the last heartbeat in milliseconds; 0 makes the first accepted poll send one.
         */
        long heartbeat;
        /**
         * Setup stage reached in initialize; only the audio stage picks a distinct failure
         * message.
         */
        String failureStage = "setup";
        PeerConnectionFactory factory;
        PeerConnection pc;
        EglBase egl;
        AudioDeviceModule audioDevice;
        AudioSource audioSource;
        AudioTrack audioTrack;
        SurfaceTextureHelper texture;
        VideoCapturer capturer;
        VideoSource videoSource;
        VideoTrack videoTrack;
        NativeCallPanel panel;
        Dialog dialog;
        AudioManager audioManager;
        AudioFocusRequest focus;
        boolean previousSpeaker;
        boolean communicationSelected;
        int previousAudioMode;
        boolean userMuted;
        boolean focusLost;
        boolean speakerOn;
        SurfaceViewRenderer local;
        SurfaceViewRenderer remote;
        TextView status;
        final List<CompletableFuture<?>> requests = Collections.synchronizedList(new ArrayList<>());
        NativeCallMetrics metrics;
    }
}
