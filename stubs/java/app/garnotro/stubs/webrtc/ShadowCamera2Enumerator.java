/*
 * Stand-in for WebRTC's native media engine under Robolectric: the camera. Camera2 is supported
 * and there is exactly one camera, facing front, whose capturer starts and stops at once and
 * delivers no frames.
 */
package app.garnotro.stubs.webrtc;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;

/**
 * Gives tests one front camera named "1" without any camera hardware. Its capturer only tracks its
 * started, stopped and disposed state and reports the first two to the observer, where WebRTC's
 * capturer would deliver frames.
 */
@Implements(value = Camera2Enumerator.class, isInAndroidSdk = false)
public class ShadowCamera2Enumerator {
    private static final String FRONT = "1";

    @Implementation
    protected static boolean isSupported(Context context) {
        return true;
    }

    @Implementation
    protected String[] getDeviceNames() {
        return new String[] {FRONT};
    }

    @Implementation
    protected boolean isFrontFacing(String name) {
        return FRONT.equals(name);
    }

    @Implementation
    protected boolean isBackFacing(String name) {
        return false;
    }

    @Implementation
    protected CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        // The events handler is ignored, so no camera opening, closing or error events ever reach
        // it, unlike WebRTC's capturer.
        return Capturer.open(name);
    }

    /** The one front camera's capturer. */
    static final class Capturer implements CameraVideoCapturer {
        private CapturerObserver observer;
        private boolean capturing;
        private boolean disposed;

        static Capturer open(String name) {
            if (!FRONT.equals(name)) throw new IllegalArgumentException("Camera name " + name
                    + " does not match any known camera device.");
            return new Capturer();
        }

        @Override
        public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            if (disposed) throw new IllegalStateException("Capturer is disposed.");
            this.observer = observer;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (disposed || observer == null) throw new IllegalStateException("Capturer is not initialized.");
            if (capturing) return;
            capturing = true;
            observer.onCapturerStarted(true);
        }

        @Override
        public synchronized void stopCapture() {
            if (!capturing) return;
            capturing = false;
            observer.onCapturerStopped();
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {}

        @Override
        public synchronized void dispose() {
            stopCapture();
            disposed = true;
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            switchCamera(handler, null);
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler, String name) {
            if (handler != null) handler.onCameraSwitchError("There is only one camera.");
        }
    }
}
