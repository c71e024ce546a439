/*
 * Stand-in for WebRTC's native media engine under Robolectric: the native half of
 * PeerConnectionFactory. It creates the factory, simulated peer connections, sources and tracks;
 * initialization, the audio device module and the codec factories work on their Java side alone.
 */
package app.garnotro.stubs.webrtc;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SSLCertificateVerifier;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

/**
 * Factories, sources, peer connections and tracks come back as bare handles. The context, options
 * and every module or codec factory argument are ignored, so no audio device or codec exists
 * behind them.
 */
@Implements(value = PeerConnectionFactory.class, isInAndroidSdk = false)
public class ShadowPeerConnectionFactory {

    @Implementation
    protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(Context context,
            PeerConnectionFactory.Options options, long audioDeviceModule, long audioEncoderFactory,
            long audioDecoderFactory, VideoEncoderFactory videoEncoderFactory,
            VideoDecoderFactory videoDecoderFactory, long audioProcessing, long fecControllerFactory,
            long networkControllerFactory, long networkStatePredictorFactory, long neteqFactory) {
        return ReflectionHelpers.callConstructor(PeerConnectionFactory.class,
                ClassParameter.from(long.class, NativeEngine.handle()));
    }

    @Implementation
    protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration configuration,
            MediaConstraints constraints, long observer, SSLCertificateVerifier verifier) {
        PeerConnection.Observer callbacks = NativeEngine.find(observer, PeerConnection.Observer.class);
        if (callbacks == null || configuration == null) return 0;
        NativeEngine.release(observer);
        return NativeEngine.register(new SimulatedPeerConnection(callbacks, configuration));
    }

    @Implementation
    protected static long nativeCreateAudioSource(long factory, MediaConstraints constraints) {
        // A source has a handle but no object, so the tracks built on it ignore it and carry no
        // media.
        return NativeEngine.handle();
    }

    @Implementation
    protected static long nativeCreateVideoSource(long factory, boolean screencast, boolean alignTimestamps) {
        return NativeEngine.handle();
    }

    @Implementation
    protected static long nativeCreateAudioTrack(long factory, String id, long source) {
        return new NativeEngine.Track(id, MediaStreamTrack.AUDIO_TRACK_KIND).handle;
    }

    @Implementation
    protected static long nativeCreateVideoTrack(long factory, String id, long source) {
        return new NativeEngine.Track(id, MediaStreamTrack.VIDEO_TRACK_KIND).handle;
    }
}
