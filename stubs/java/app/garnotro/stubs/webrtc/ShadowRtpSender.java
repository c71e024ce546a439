/*
 * Stand-in for WebRTC's native media engine under Robolectric: the native half of RtpSender,
 * whose handle (from PeerConnection.addTrack) maps to the track it sends.
 */
package app.garnotro.stubs.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.RtpSender;

@Implements(value = RtpSender.class, isInAndroidSdk = false)
public class ShadowRtpSender {

    @Implementation
    protected static long nativeGetTrack(long sender) {
        NativeEngine.Track track = NativeEngine.find(sender, NativeEngine.Track.class);
        return track == null ? 0 : track.handle;
    }

    @Implementation
    protected static String nativeGetMediaType(long sender) {
        NativeEngine.Track track = NativeEngine.find(sender, NativeEngine.Track.class);
        return track == null ? "" : track.kind;
    }
}
