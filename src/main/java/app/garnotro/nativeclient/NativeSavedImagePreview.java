/*
 * Shows a verified copy of a saved image (GIF, or AVIF that BitmapFactory cannot read) in the
 * saved-image dialog. start decodes the file with ImageDecoder on a background thread, then on the
 * UI thread shows the drawable, starts it when it is animated and runs ready; a failed decode, or
 * current turning false, runs failed instead. close stops the image and deletes the file.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class NativeSavedImagePreview extends ImageView {
    private final Activity activity;
    /** The preview's own copy; close deletes it. */
    private final File file;
    private final BooleanSupplier current;
    private final Runnable ready;
    private final Runnable failed;
    private final AtomicBoolean started = new AtomicBoolean();
    /** Set once by close; a decode that finishes afterwards only drops its drawable. */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * mime is the type already checked against the file's bytes; ImageDecoder finds the type
     * itself, so it is not needed here.
     */
    NativeSavedImagePreview(Activity activity, File file, String mime, BooleanSupplier current,
                            Runnable ready, Runnable failed) {
        super(activity);
        this.activity = activity;
        this.file = file;
        this.current = current;
        this.ready = ready;
        this.failed = failed;
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(0xFF10151A);
        setContentDescription("已保存图片的兼容预览");
        setMinimumHeight(Math.min(
                activity.getResources().getDisplayMetrics().heightPixels * 2 / 3, 1_200));
    }

    /** Starts the decode once; later calls and calls after close do nothing. */
    void start() {
        if (closed.get() || !started.compareAndSet(false, true)) return;
        Thread decoder = new Thread(() -> {
            Drawable drawable = null;
            try {
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
            } catch (Exception | OutOfMemoryError ignored) {
            }
            Drawable decoded = drawable;
            activity.runOnUiThread(() -> show(decoded));
        }, "saved-image-preview");
        decoder.setDaemon(true);
        decoder.start();
    }

    /** UI thread: shows a decoded drawable, or reports failure when it is null or stale. */
    private void show(Drawable drawable) {
        if (closed.get()) return;
        if (drawable == null || !current.getAsBoolean()) {
            failed.run();
            return;
        }
        setImageDrawable(drawable);
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
        ready.run();
    }

    /** Stops and drops the image and deletes the file, once. */
    void close() {
        if (!closed.compareAndSet(false, true)) return;
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) ((Animatable) drawable).stop();
        setImageDrawable(null);
        file.delete();
    }
}
