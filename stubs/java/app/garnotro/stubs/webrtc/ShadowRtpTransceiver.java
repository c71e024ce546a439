/*
 * Stand-in for WebRTC's native media engine under Robolectric: the native half of RtpTransceiver
 * for the transceivers that PeerConnection.Observer.onTrack reports; its handle maps to the
 * remote track, and its receiver shares that handle.
 */
package app.garnotro.stubs.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

@Implements(value = RtpTransceiver.class, isInAndroidSdk = false)
public class ShadowRtpTransceiver {

    @Implementation
    protected static RtpReceiver nativeGetReceiver(long transceiver) {
        return NativeEngine.find(transceiver, NativeEngine.Track.class) == null ? null : new RtpReceiver(transceiver);
    }
}
