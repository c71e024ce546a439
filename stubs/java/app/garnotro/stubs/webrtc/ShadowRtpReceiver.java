/*
 * Stand-in for WebRTC's native media engine under Robolectric: the native half of RtpReceiver,
 * whose handle maps to the remote track it receives.
 */
package app.garnotro.stubs.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.RtpReceiver;

@Implements(value = RtpReceiver.class, isInAndroidSdk = false)
public class ShadowRtpReceiver {

    @Implementation
    protected static long nativeGetTrack(long receiver) {
        NativeEngine.Track track = NativeEngine.find(receiver, NativeEngine.Track.class);
        return track == null ? 0 : track.handle;
    }
}
