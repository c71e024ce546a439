/*
 * Stand-in for WebRTC's native media engine under Robolectric: the table of native handles that
 * the shadows in this package give to the real org.webrtc classes, and the media tracks behind them.
 * Handles are never zero, because the Java side treats zero as "creation failed".
 */
package app.garnotro.stubs.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class NativeEngine {
    private static final AtomicLong NEXT = new AtomicLong(0x5EED0000L);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();

    private NativeEngine() {}

    /** A fresh handle for a native object that nothing looks up again (factories, sources). */
    static long handle() {
        return NEXT.incrementAndGet();
    }

    static long register(Object value) {
        long handle = handle();
        HANDLES.put(handle, value);
        return handle;
    }

    /** The object behind a handle, or null when there is none of that type. */
    static <T> T find(long handle, Class<T> type) {
        Object value = HANDLES.get(handle);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    static void release(long handle) {
        HANDLES.remove(handle);
    }

    /**
     * One media track, local or remote. Senders and receivers get handles of their own that map
     * to the same track, so every Java wrapper of it sees one id and one enabled flag.
     */
    static final class Track {
        final String id;
        final String kind;
        final long handle;
        volatile boolean enabled = true;

        Track(String id, String kind) {
            this.id = id;
            this.kind = kind;
            this.handle = register(this);
        }
    }
}
