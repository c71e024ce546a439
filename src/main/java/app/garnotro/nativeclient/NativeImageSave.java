/*
 * Receives an image from a WebView page as base64 blocks and stages it in a cache file while
 * hashing it. It then lets the user pick a destination through the system create-document picker,
 * copies the file there and re-verifies it, and can later reopen the saved copy in a preview
 * dialog. Each job moves through the phases receiving, checking, ready, choosing and writing, and
 * ends in finish. finish drops the job, deletes its staging file and reports a phase and message
 * to Host. Every step rechecks currency (not closed, same mapped instance, same epoch, Host still
 * accepts token and owner), so cancelAll can invalidate in-flight work just by bumping epoch.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class NativeImageSave implements AutoCloseable {
    /**
     * Request code that onActivityResult matches to recognise results from this class's picker.
     */
    private static final int REQUEST = 8310;
    /**
     * Largest decoded block append accepts. Its base64 length is the 43,688-character limit in
     * append: ceil(32766 / 3) * 4 = 10922 * 4.
     */
    private static final int BLOCK = 32766;
    /**
     * 2^53 - 1, the largest integer a JavaScript number holds exactly.
     */
    private static final long JS_SAFE_INTEGER = 9_007_199_254_740_991L;

    private final Activity activity;
    private final Host host;
    /**
     * Background lane that runs prepare, write and openSaved off the UI thread; close shuts it
     * down.
     */
    private final NativeWorkLane io = new NativeWorkLane("anminxin-image-save", 1);
    /**
     * Insertion order matters: pumpChooser walks jobs in this order, so pickers open in the order
     * transfers began.
     */
    private final LinkedHashMap<String, Job> jobs = new LinkedHashMap<>();
    /**
     * Verified destinations keyed by transfer id. They outlive their Job so openSaved can reopen
     * them, and cancel or cancelAll drop them.
     */
    private final Map<String, Saved> saved = new HashMap<>();
    /**
     * Job whose picker is open; while non-null, pumpChooser opens no other picker.
     */
    private Job chooser;
    /**
     * Shown preview dialog and its transfer id, read and written only inside UI-thread callbacks,
     * so cancel can close the preview for one id.
     */
    private AlertDialog preview;
    private String previewId = "";
    /**
     * Generation stamped onto every Job and Saved; cancelAll increments it so older work fails its
     * currency checks.
     */
    private long epoch;
    /**
     * Volatile because lane threads read it outside the lock.
     */
    private volatile boolean closed;

    /**
     * current decides whether a token/owner pair may still act; result receives phase updates and
     * user-facing messages.
     */
    public interface Host {
        boolean current(String token, String owner);
        void result(String id, String phase, String message);
    }

    public NativeImageSave(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Reads the whole asset, then replaces the quoted placeholder (quotes included) with the
     * JSON-quoted token so it becomes a valid JavaScript string literal. An IOException skips
     * injection silently.
     */
    public void inject(WebView view, String token) {
        try (InputStream input = activity.getAssets().open("image-save-bridge.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int size; (size = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, size);
            }
            view.evaluateJavascript(output
                    .toString(StandardCharsets.UTF_8.name())
                    .replace("\"__AMX_IMAGE_SAVE_TOKEN__\"", JSONObject.quote(token)), null);
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns null for stale callers, unknown keys, duplicate ids or invalid fields, and throws on
     * malformed JSON or I/O errors. Callers treat both outcomes as failure. Only the inline path
     * allows the extra "data" key.
     */
    private Job create(String token, String owner, JSONObject item, boolean inline)
            throws Exception {
        if (closed || !host.current(token, owner)) return null;
        HashSet<String> keys = new HashSet<>(Arrays.asList(
                "id", "name", "mime", "size", "hash"
        ));
        if (inline) keys.add("data");
        Iterator<String> names = item.keys();
        while (names.hasNext()) {
            if (!keys.contains(names.next())) return null;
        }
        Job job = new Job();
        job.id = item.getString("id");
        job.name = item.getString("name");
        job.mime = canonicalMime(item.getString("mime"));
        job.hash = item.getString("hash");
        job.size = item.getLong("size");
        // id must be 36 lowercase hex or dash characters, hash 64 lowercase hex (a SHA-256
        // digest), and size a whole number from 1 up to 2^53 - 1. The getDouble comparison rejects
        // 2.5, which getLong would truncate to 2.
        if (jobs.containsKey(job.id) || !job.id.matches("[a-f0-9-]{36}")
                || !job.hash.matches("[a-f0-9]{64}") || !job.mime.matches("image/[a-z0-9][a-z0-9.+-]*")
                || job.size < 1L || job.size > JS_SAFE_INTEGER
                || item.getDouble("size") != job.size || job.name.length() < 1) return null;
        // Staging directory, shared with openSavedCompatibility, created on first use.
        File root = new File(activity.getCacheDir(), "image-save-stream")
                .getCanonicalFile();
        if (!root.isDirectory() && !root.mkdir()) throw new IOException();
        if (root.getUsableSpace() < 1L) throw new IOException("手机可用空间不足");
        job.file = File.createTempFile("save-", ".part", root);
        // Backslash, slash and control characters become underscores, because the name is later
        // offered as the picker's suggested title.
        job.name = job.name.replaceAll("[\\\\/\\p{Cntrl}]", "_");
        job.token = token;
        job.owner = owner;
        job.epoch = epoch;
        // The digest accumulates each accepted block in append; seal compares its result with
        // hash.
        job.digest = MessageDigest.getInstance("SHA-256");
        jobs.put(job.id, job);
        return job;
    }

    /**
     * Streaming entry point. It only registers the job; blocks then arrive through append and
     * finish with commit.
     */
    public synchronized boolean begin(String token, String owner, String transferJson) {
        if (transferJson == null) return false;
        try {
            return create(token, owner, new JSONObject(transferJson), false) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the new received total as a decimal string, or "rejected". Offset must equal
     * received, so blocks arrive strictly in order. A repeated or out-of-order block is rejected
     * by the first check without failing the job, while errors inside the try fail and finish it.
     */
    public synchronized String append(String token, String owner, String transfer, long offset,
                                      String data) {
        Job job = jobs.get(transfer);
        if (job == null || !current(job) || !job.token.equals(token)
                || !job.owner.equals(owner) || !job.id.equals(transfer)
                || !job.phase.equals("receiving") || job.received != offset
                || data == null || data.isEmpty() || data.length() > 43_688) return "rejected";
        try {
            byte[] block = Base64.decode(data, Base64.NO_WRAP);
            // Re-encoding and comparing rejects non-canonical base64 such as embedded whitespace.
            // The last test keeps received from passing size.
            if (block.length < 1 || block.length > BLOCK
                    || !Base64.encodeToString(block, Base64.NO_WRAP).equals(data)
                    || block.length > job.size - job.received) throw new IOException();
            if (job.file.getParentFile().getUsableSpace() < block.length) {
                throw new IOException("手机可用空间不足");
            }
            // Opened in append mode so each block extends the staging file.
            try (OutputStream output = new FileOutputStream(job.file, true)) {
                output.write(block);
            }
            job.digest.update(block);
            job.received += block.length;
            return Long.toString(job.received);
        } catch (Exception error) {
            // Any failure ends the job; spaceMessage chooses between the low-space message and the
            // generic retry message.
            job.phase = "failed";
            finish(job, "failed", spaceMessage(error,
                    "图片传输未完成，原图片已保留，请重试。"));
            return "rejected";
        }
    }

    /**
     * Called after the last block; only a job still receiving can be sealed.
     */
    public synchronized boolean commit(String token, String owner, String transfer) {
        Job job = jobs.get(transfer);
        if (job == null || !current(job) || !job.token.equals(token)
                || !job.owner.equals(owner) || !job.id.equals(transfer)
                || !job.phase.equals("receiving")) return false;
        return seal(job);
    }

    /**
     * Succeeds only when every byte arrived and the hash matches; the job is then queued for
     * prepare. If the lane rejects the task, the default not-started message is reported. Returns
     * true only when prepare was queued.
     */
    private boolean seal(Job job) {
        String message = "保存尚未开始，请重试。";
        if (job.received != job.size
                || !hex(job.digest.digest()).equals(job.hash)) {
            job.phase = "failed";
            message = "图片完整性检查未通过，未保存，请重新打开后重试。";
        } else {
            job.phase = "checking";
            try {
                io.execute(() -> prepare(job));
                return true;
            } catch (RejectedExecutionException ignored) {
            }
        }
        finish(job, "failed", message);
        return false;
    }

    /**
     * Inline path: the whole image arrives in one JSON object and is fed through append in
     * BLOCK-sized pieces, so both paths share the same checks, hashing and file writes.
     */
    public synchronized boolean request(String token, String owner, String requestJson) {
        if (requestJson == null) return false;
        try {
            JSONObject request = new JSONObject(requestJson);
            long size = request.getLong("size");
            String data = request.getString("data");
            // Checks the padded base64 length before any decoding; for size 4, (4 + 2) / 3 * 4 = 8
            // characters.
            if (size < 1L || data.length() != ((size + 2) / 3) * 4) return false;
            // Decoded before the job exists, so data that fails to decode leaves nothing behind.
            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
            Job job = create(token, owner, request, true);
            if (job == null) return false;
            if (bytes.length != size
                    || !Base64.encodeToString(bytes, Base64.NO_WRAP).equals(data)) {
                // Removes the just-created job and its file without reporting a result.
                cancel(job.id);
                return false;
            }
            for (int offset = 0; offset < bytes.length; offset += BLOCK) {
                String block = Base64.encodeToString(Arrays.copyOfRange(bytes, offset,
                        Math.min(bytes.length, offset + BLOCK)), Base64.NO_WRAP);
                // append must echo the end offset. For 40,000 bytes the first call returns "32766"
                // and the second "40000".
                if (!append(token, owner, job.id, offset, block)
                        .equals(Integer.toString(Math.min(bytes.length, offset + BLOCK)))) {
                    return false;
                }
            }
            return seal(job);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Identity comparison makes a removed or replaced job stale even if a new job reuses its id.
     */
    private synchronized boolean current(Job job) {
        return !closed && jobs.get(job.id) == job && job.epoch == epoch
                && host.current(job.token, job.owner);
    }

    /**
     * Runs on the lane after seal. It rechecks the staged length and the content type reported for
     * the file; an empty report skips the type test. Under the lock it marks the job ready only if
     * still current, then asks the UI thread to open a picker.
     */
    private void prepare(Job job) {
        try {
            if (!current(job)) return;
            if (job.file.length() != job.size) throw new IOException();
            String actual = NativeSelectedImageFileProvider.actualImageMime(job.file);
            if (!actual.isEmpty() && !job.mime.equals(canonicalMime(actual))) {
                throw new IOException("图片格式与文件内容不符，未保存，请重新打开原图后重试。");
            }
            synchronized (this) {
                if (!current(job)) return;
                job.phase = "ready";
            }
            activity.runOnUiThread(this::pumpChooser);
        } catch (Exception error) {
            String message = error.getMessage();
            // Only the format-mismatch message reaches the user unchanged; every other error
            // becomes the generic integrity message.
            if (message == null || !message.startsWith("图片格式")) {
                message = "图片完整性检查未通过，未保存，请重新打开后重试。";
            }
            finish(job, "failed", message);
        }
    }

    /**
     * Opens at most one picker. Stale jobs are skipped, but the walk stops at the first current
     * job still receiving or checking, so a later ready job cannot overtake an earlier one.
     */
    private synchronized void pumpChooser() {
        if (closed || chooser != null) return;
        for (Job job : jobs.values()) {
            if (!current(job)) continue;
            if (job.phase.equals("receiving") || job.phase.equals("checking")) return;
            if (!job.phase.equals("ready")) continue;
            chooser = job;
            job.phase = "choosing";
            try {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(job.mime)
                        .putExtra(Intent.EXTRA_TITLE, job.name);
                activity.startActivityForResult(intent, REQUEST);
                host.result(job.id, "choosing", "请在系统窗口选择保存位置");
            } catch (RuntimeException error) {
                // Clearing chooser first lets finish, which pumps again, move on to the next ready
                // job.
                chooser = null;
                finish(job, "failed", "此设备暂未提供保存图片入口，请稍后重试。");
            }
            return;
        }
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere. chooser is
     * taken and cleared under the lock so the next pump can proceed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) return false;
        Job job;
        synchronized (this) {
            job = chooser;
            chooser = null;
        }
        if (job == null) return true;
        // A job cancelled while the picker was open only loses its staging file; nothing is
        // reported.
        if (!current(job)) {
            cleanup(job);
            activity.runOnUiThread(this::pumpChooser);
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            finish(job, "cancelled", "已取消保存，原图片仍保留。");
            return true;
        }
        Uri destination = data.getData();
        synchronized (this) {
            // "writing" is neither awaited nor ready in pumpChooser, so the next picker may open
            // while this copy runs.
            job.phase = "writing";
        }
        try {
            io.execute(() -> write(job, destination));
        } catch (RejectedExecutionException error) {
            finish(job, "failed", "保存未开始，请稍后重试。");
        }
        activity.runOnUiThread(this::pumpChooser);
        return true;
    }

    /**
     * Copies the staging file into the destination, then rereads the destination through verify.
     * Only after that does it record a Saved entry, and only if the job is still current. finish
     * then deletes the staging file, while the Saved entry survives for openSaved.
     */
    private void write(Job job, Uri destination) {
        boolean written = false;
        try {
            if (!current(job) || job.file == null) throw new IOException();
            long copied = 0;
            try (InputStream input = new FileInputStream(job.file);
                 OutputStream output = activity.getContentResolver()
                         .openOutputStream(destination, "w")) {
                if (output == null) throw new IOException();
                byte[] buffer = new byte[32 * 1024];
                for (int size; (size = input.read(buffer)) != -1; ) {
                    // Stops the copy if the job went stale or the staging file yields more than
                    // size bytes.
                    if (!current(job) || size > job.size - copied) throw new IOException();
                    output.write(buffer, 0, size);
                    copied += size;
                }
                output.flush();
            }
            // Both streams are closed, so the destination may already hold the data.
            written = true;
            // After this point any failure reports the written-but-unverified message rather than
            // the not-saved one.
            if (copied != job.size) throw new IOException();
            verify(destination, job.size, job.hash, () -> current(job));
            synchronized (this) {
                if (!current(job)) return;
                Saved ready = new Saved();
                ready.id = job.id;
                ready.token = job.token;
                ready.owner = job.owner;
                ready.hash = job.hash;
                ready.mime = job.mime;
                ready.size = job.size;
                ready.epoch = job.epoch;
                ready.uri = destination;
                saved.put(ready.id, ready);
            }
            finish(job, "saved", "已保存到所选位置，可直接打开已保存图片。");
        } catch (Exception error) {
            finish(job, "failed", written
                    ? "文件已写入，但保存结果尚未核实，请在系统文件管理中检查。"
                    : "图片未能完整保存，请重新选择位置后重试。");
        }
    }

    /**
     * Streams the destination through SHA-256 and throws if the supplier turns false, more than
     * expectedSize bytes arrive, or the final length or hash differs.
     */
    private void verify(Uri destination, long expectedSize, String expectedHash,
                        BooleanSupplier current) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long verified = 0;
        try (InputStream input = activity.getContentResolver().openInputStream(destination)) {
            if (input == null) throw new IOException();
            byte[] buffer = new byte[32 * 1024];
            for (int size; (size = input.read(buffer)) != -1; ) {
                if (!current.getAsBoolean() || size > expectedSize - verified) {
                    throw new IOException();
                }
                digest.update(buffer, 0, size);
                verified += size;
            }
        }
        if (verified != expectedSize || !hex(digest.digest()).equals(expectedHash)) {
            throw new IOException();
        }
    }

    /**
     * Returns true once the open is queued; the outcome arrives later through Host.result as
     * "opened" or "open-failed".
     */
    public synchronized boolean openSaved(String token, String owner, String transfer) {
        Saved item = saved.get(transfer);
        if (closed || item == null || !item.id.equals(transfer)
                || !item.token.equals(token) || !item.owner.equals(owner)
                || item.epoch != epoch
                || !host.current(token, owner)) return false;
        try {
            io.execute(() -> openSaved(item));
            return true;
        } catch (RejectedExecutionException error) {
            return false;
        }
    }

    private synchronized boolean savedCurrent(Saved item) {
        return !closed && saved.get(item.id) == item && item.epoch == epoch
                && host.current(item.token, item.owner);
    }

    /**
     * Re-verifies the destination against the stored hash before decoding, so a file changed since
     * saving is never shown. GIF always uses the compatibility path, and AVIF uses it when the
     * bounds decode fails or reports another type.
     */
    private void openSaved(Saved item) {
        Bitmap bitmap = null;
        try {
            if (!savedCurrent(item)) return;
            verify(item.uri, item.size, item.hash, () -> savedCurrent(item));
            if ("image/gif".equals(item.mime)) {
                openSavedCompatibility(item);
                return;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = activity.getContentResolver()
                    .openInputStream(item.uri)) {
                if (input == null) throw new IOException();
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || !item.mime.equals(canonicalMime(bounds.outMimeType))) {
                if ("image/avif".equals(item.mime)) {
                    openSavedCompatibility(item);
                    return;
                }
                throw new IOException();
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // Doubles the sample size until both sides fit 1,024. For 4000x3000: 2 gives
            // 2000x1500, 4 gives 1000x750, so 4 is used.
            while (bounds.outWidth / decode.inSampleSize > 1_024
                    || bounds.outHeight / decode.inSampleSize > 1_024) {
                decode.inSampleSize *= 2;
            }
            try (InputStream input = activity.getContentResolver()
                    .openInputStream(item.uri)) {
                if (input == null) throw new IOException();
                bitmap = BitmapFactory.decodeStream(input, null, decode);
            }
            if (bitmap == null) throw new IOException();
            // An unreadable EXIF block leaves the image in its stored orientation.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try (InputStream input = activity.getContentResolver().openInputStream(item.uri)) {
                if (input != null) {
                    orientation = new ExifInterface(input).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                }
            } catch (IOException ignored) {
            }
            if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.setRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.setScale(1, -1);
                        break;
                    // Transpose is a 90-degree rotation followed by a horizontal mirror;
                    // transverse does the same with -90 degrees.
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                }
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The source is recycled only when a distinct bitmap came back.
                if (oriented != bitmap) {
                    bitmap.recycle();
                    bitmap = oriented;
                }
            }
            // From here the UI-thread lambda owns the bitmap and recycles it when stale, on
            // failure, or when the dialog is dismissed.
            Bitmap ready = bitmap;
            activity.runOnUiThread(() -> {
                if (!savedCurrent(item) || activity.isFinishing()) {
                    ready.recycle();
                    return;
                }
                try {
                    // The identity check in the dismiss listener below keeps an older dialog's
                    // dismissal from clearing the reference to this newer preview.
                    if (preview != null) preview.dismiss();
                    ImageView image = new ImageView(activity);
                    image.setImageBitmap(ready);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setBackgroundColor(0xFF10151A);
                    image.setContentDescription("已保存图片的兼容预览");
                    // Minimum height is the smaller of two thirds of the screen and 1,200 px; a
                    // 2,400 px screen gives 1,600, so 1,200.
                    image.setMinimumHeight(Math.min(
                            activity.getResources().getDisplayMetrics().heightPixels * 2 / 3,
                            1_200));
                    AlertDialog dialog = NativeDialogs.builder(activity, null)
                            .setTitle("已保存图片")
                            .setView(image)
                            .setPositiveButton("关闭", null)
                            .create();
                    preview = dialog;
                    previewId = item.id;
                    dialog.setOnDismissListener(ignored -> {
                        if (preview == dialog) {
                            preview = null;
                            previewId = "";
                        }
                        image.setImageDrawable(null);
                        ready.recycle();
                    });
                    dialog.show();
                    host.result(item.id, "opened", "已从保存位置核验并打开图片。");
                } catch (RuntimeException error) {
                    if (!ready.isRecycled()) ready.recycle();
                    host.result(item.id, "open-failed",
                            "图片打开未完成，请回到聊天图片查看。");
                }
            });
        } catch (Exception error) {
            // Frees a decoded bitmap and reports failure only if the entry is still current.
            if (bitmap != null) bitmap.recycle();
            activity.runOnUiThread(() -> {
                if (savedCurrent(item)) {
                    host.result(item.id, "open-failed",
                            "无法读取已保存图片，请回到聊天图片查看，或从相册的本地 Download 分组打开。");
                }
            });
        }
    }

    /**
     * Copies the destination into a cache file while hashing it, then checks length, hash and
     * reported type on that copy, so the preview shows exactly the verified bytes. Any failure
     * before the UI hand-off deletes the copy and rethrows to openSaved's catch.
     */
    private void openSavedCompatibility(Saved item) throws Exception {
        File root = new File(activity.getCacheDir(), "image-save-stream").getCanonicalFile();
        if (!root.isDirectory() && !root.mkdir()) throw new IOException();
        File temporary = File.createTempFile("preview-", ".image", root);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (InputStream input = activity.getContentResolver()
                    .openInputStream(item.uri);
                 OutputStream output = new FileOutputStream(temporary)) {
                if (input == null) throw new IOException();
                byte[] buffer = new byte[32 * 1024];
                for (int size; (size = input.read(buffer)) != -1; ) {
                    if (!savedCurrent(item) || size > item.size - copied) {
                        throw new IOException();
                    }
                    output.write(buffer, 0, size);
                    digest.update(buffer, 0, size);
                    copied += size;
                }
            }
            if (!savedCurrent(item) || copied != item.size
                    || !hex(digest.digest()).equals(item.hash)
                    || !item.mime.equals(canonicalMime(
                    NativeSelectedImageFileProvider.actualImageMime(temporary)))) {
                throw new IOException();
            }
            activity.runOnUiThread(() -> {
                if (!savedCurrent(item) || activity.isFinishing()) {
                    temporary.delete();
                    return;
                }
                NativeSavedImagePreview content = null;
                try {
                    if (preview != null) preview.dismiss();
                    // Ensures one final report: whichever comes first of the ready callback, the
                    // failure callback or dismissal wins.
                    AtomicBoolean finished = new AtomicBoolean();
                    // Holder that lets the failure callback dismiss a dialog created after the
                    // callback itself.
                    AlertDialog[] dialogReference = new AlertDialog[] { null };
                    content = new NativeSavedImagePreview(activity, temporary, item.mime,
                            () -> savedCurrent(item), () -> {
                        if (savedCurrent(item) && finished.compareAndSet(false, true)) {
                            host.result(item.id, "opened", "已从保存位置核验并打开图片。");
                        }
                    }, () -> {
                        if (savedCurrent(item) && finished.compareAndSet(false, true)) {
                            host.result(item.id, "open-failed",
                                    "图片打开未完成，请回到聊天图片查看。");
                        }
                        AlertDialog opened = dialogReference[0];
                        if (opened != null) opened.dismiss();
                    });
                    NativeSavedImagePreview animated = content;
                    AlertDialog dialog = NativeDialogs.builder(activity, null)
                            .setTitle("已保存图片")
                            .setView(content)
                            .setPositiveButton("关闭", null)
                            .create();
                    dialogReference[0] = dialog;
                    preview = dialog;
                    previewId = item.id;
                    dialog.setOnDismissListener(ignored -> {
                        if (preview == dialog) {
                            preview = null;
                            previewId = "";
                        }
                        animated.close();
                        if (savedCurrent(item) && finished.compareAndSet(false, true)) {
                            host.result(item.id, "open-failed",
                                    "图片打开未完成，请回到聊天图片查看。");
                        }
                    });
                    dialog.show();
                    content.start();
                } catch (RuntimeException error) {
                    // Once a preview exists it is closed instead of the temporary file being
                    // deleted here.
                    if (content != null) content.close();
                    else temporary.delete();
                    if (savedCurrent(item)) {
                        host.result(item.id, "open-failed",
                                "图片打开未完成，请回到聊天图片查看。");
                    }
                }
            });
        } catch (Throwable error) {
            temporary.delete();
            throw error;
        }
    }

    /**
     * Lowercases the type and folds common aliases. null becomes "", which fails the image/
     * pattern in create and every comparison with a real type.
     */
    private static String canonicalMime(String mime) {
        if (mime == null) return "";
        String value = mime.toLowerCase(Locale.ROOT);
        if (value.equals("image/jpg") || value.equals("image/pjpeg")) return "image/jpeg";
        if (value.equals("image/heic")) return "image/heif";
        if (value.equals("image/x-png")) return "image/png";
        if (value.equals("image/x-ms-bmp")) return "image/bmp";
        return value;
    }

    /**
     * Lowercase two-digit hex per byte, matching the form create requires for hash.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Recognises the low-space marker thrown by create and append; any other error keeps the
     * fallback.
     */
    private static String spaceMessage(Exception error, String fallback) {
        if (error.getMessage() != null && error.getMessage().contains("手机可用空间不足")) {
            return "手机可用空间不足，原图片已保留，腾出空间后可重试。";
        }
        return fallback;
    }

    /**
     * Nulling file makes repeat calls no-ops, and write treats a null file as a failure.
     */
    private static void cleanup(Job job) {
        if (job != null && job.file != null) {
            job.file.delete();
            job.file = null;
        }
    }

    /**
     * Runs on the UI thread. notify is read before removal because removal alone would make
     * current false. Only the same instance is removed, and the next picker is pumped afterwards.
     */
    private void finish(Job job, String phase, String message) {
        activity.runOnUiThread(() -> {
            boolean notify;
            synchronized (this) {
                notify = current(job);
                if (jobs.get(job.id) == job) jobs.remove(job.id);
                cleanup(job);
            }
            if (notify && host.current(job.token, job.owner)) host.result(job.id, phase, message);
            pumpChooser();
        });
    }

    /**
     * Drops the job and any Saved entry silently and closes that id's preview if it is showing.
     */
    public synchronized void cancel(String id) {
        Job job = jobs.remove(id);
        cleanup(job);
        if (saved.remove(id) != null) {
            activity.runOnUiThread(() -> {
                if (preview != null && id.equals(previewId)) {
                    preview.dismiss();
                    preview = null;
                    previewId = "";
                }
            });
        }
        activity.runOnUiThread(this::pumpChooser);
    }

    /**
     * Incrementing epoch makes queued lane tasks, open pickers and pending callbacks fail their
     * currency checks. An open picker's chooser stays set until onActivityResult clears it.
     */
    public synchronized void cancelAll() {
        for (Job job : jobs.values()) cleanup(job);
        jobs.clear();
        saved.clear();
        epoch++;
        activity.runOnUiThread(() -> {
            if (preview != null) {
                preview.dismiss();
                preview = null;
                previewId = "";
            }
        });
    }

    @Override
    public void close() {
        // closed is set first so running lane tasks fail their next check before shutdownNow
        // interrupts the lane.
        closed = true;
        cancelAll();
        io.shutdownNow();
    }

    /**
     * Per-transfer state. received counts bytes appended, phase is read and written under the
     * instance lock, and file is null once cleaned up.
     */
    private static final class Job {
        String id;
        String name;
        String mime;
        String hash;
        String token;
        String owner;
        long size;
        long received;
        long epoch;
        String phase = "receiving";
        File file;
        MessageDigest digest;
    }

    /**
     * Snapshot of a verified save, holding what openSaved needs to re-verify and display the
     * destination.
     */
    private static final class Saved {
        String id;
        String token;
        String owner;
        String hash;
        String mime;
        long size;
        long epoch;
        Uri uri;
    }
}
