/*
 * Stand-in for WebRTC's native media engine under Robolectric: the native half of PeerConnection.
 * Each native method is handed to the SimulatedPeerConnection behind the connection's handle.
 */
package app.garnotro.stubs.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * Routes PeerConnection's native calls to the SimulatedPeerConnection found through the handle in
 * the real object's nativePeerConnection field. Once nativeFreeOwnedPeerConnection has released
 * that handle, every instance call throws IllegalStateException instead.
 */
@Implements(value = PeerConnection.class, isInAndroidSdk = false)
public class ShadowPeerConnection {
    @RealObject private PeerConnection real;

    @Implementation
    protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer observer) {
        return observer == null ? 0 : NativeEngine.register(observer);
    }

    @Implementation
    protected static void nativeFreeOwnedPeerConnection(long handle) {
        SimulatedPeerConnection connection = NativeEngine.find(handle, SimulatedPeerConnection.class);
        if (connection != null) connection.close();
        NativeEngine.release(handle);
    }

    @Implementation
    protected void nativeCreateOffer(SdpObserver observer, MediaConstraints constraints) {
        connection().createOffer(observer, constraints);
    }

    @Implementation
    protected void nativeCreateAnswer(SdpObserver observer, MediaConstraints constraints) {
        connection().createAnswer(observer, constraints);
    }

    @Implementation
    protected void nativeSetLocalDescription(SdpObserver observer, SessionDescription description) {
        connection().setLocal(observer, description);
    }

    @Implementation
    protected void nativeSetRemoteDescription(SdpObserver observer, SessionDescription description) {
        connection().setRemote(observer, description);
    }

    @Implementation
    protected SessionDescription nativeGetLocalDescription() {
        return connection().local();
    }

    @Implementation
    protected SessionDescription nativeGetRemoteDescription() {
        return connection().remote();
    }

    @Implementation
    protected boolean nativeSetConfiguration(PeerConnection.RTCConfiguration configuration) {
        return connection().configure(configuration);
    }

    @Implementation
    protected boolean nativeAddIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        // sdpMid and sdpMLineIndex are ignored and only the candidate text is checked, unlike
        // WebRTC, which uses them to pick the m= section.
        return connection().addRemoteCandidate(sdp);
    }

    @Implementation
    protected RtpSender nativeAddTrack(long track, List<String> streamIds) {
        NativeEngine.Track added = NativeEngine.find(track, NativeEngine.Track.class);
        if (added == null || !connection().addTrack(added, streamIds)) return null;
        return new RtpSender(NativeEngine.register(added));
    }

    @Implementation
    protected void nativeNewGetStats(RTCStatsCollectorCallback callback) {
        connection().stats(callback);
    }

    @Implementation
    protected PeerConnection.PeerConnectionState nativeConnectionState() {
        return connection().state();
    }

    @Implementation
    protected void nativeClose() {
        connection().close();
    }

    private SimulatedPeerConnection connection() {
        long handle = ReflectionHelpers.getField(real, "nativePeerConnection");
        SimulatedPeerConnection connection = NativeEngine.find(handle, SimulatedPeerConnection.class);
        if (connection == null) throw new IllegalStateException("PeerConnection has been disposed.");
        return connection;
    }
}
