/*
 * Stand-in for WebRTC's native media engine under Robolectric: the native half of
 * MediaStreamTrack (id, kind, enabled state). Sinks and dispose work on the Java side alone.
 */
package app.garnotro.stubs.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.MediaStreamTrack;

@Implements(value = MediaStreamTrack.class, isInAndroidSdk = false)
public class ShadowMediaStreamTrack {

    @Implementation
    protected static String nativeGetId(long track) {
        return track(track).id;
    }

    @Implementation
    protected static String nativeGetKind(long track) {
        return track(track).kind;
    }

    @Implementation
    protected static boolean nativeGetEnabled(long track) {
        return track(track).enabled;
    }

    @Implementation
    protected static boolean nativeSetEnabled(long track, boolean enabled) {
        track(track).enabled = enabled;
        return true;
    }

    @Implementation
    protected static MediaStreamTrack.State nativeGetState(long track) {
        track(track);
        return MediaStreamTrack.State.LIVE;
    }

    private static NativeEngine.Track track(long handle) {
        NativeEngine.Track track = NativeEngine.find(handle, NativeEngine.Track.class);
        if (track == null) throw new IllegalStateException("No native track " + handle);
        return track;
    }
}
