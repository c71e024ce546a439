/*
 * Exercises image saving through the page bridge. Setup signs in, fires onPageFinished and pulls
 * the 64-hex bridge token out of the injected script. send() mimics the page: it begins a save
 * with id, name, MIME type, size and SHA-256, appends base64 blocks at their offsets, then
 * commits. Results arrive as calls to window.garnotroImageSaveResult, which the tests wait for. A
 * successful save also needs the document picker answered, after which the written bytes are
 * compared and the image is reopened. The failure test expects a wrong hash, a mismatched type, a
 * foreign token and bad inline data all to leave the stream cache empty.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Image saving from the page, through the GarnotroNative bridge of the running app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeImageSaveTest {
    /** A 1x1 GIF89a. */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0,
            2, 2, 0x44, 1, 0, 0x3B};
    @Rule
    public final TestApp app = new TestApp();
    private String token;

    @Before
    public void start() throws Exception {
        app.launch();
        app.signIn("alice");
        // Calling onPageFinished by hand triggers the script injection that carries the token.
        shadowOf(app.web).getWebViewClient().onPageFinished(app.web, app.server.origin());
        Matcher injected = Pattern.compile("const token = \"([0-9a-f]{64})\"")
                .matcher(shadowOf(app.web).getLastEvaluatedJavascript());
        assertTrue(injected.find());
        token = injected.group(1);
    }

    private static byte[] png() {
        // A real 3x2 red bitmap compressed to PNG gives bytes that decode as a PNG.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // & 0xff maps signed bytes to 0..255 so each prints as exactly two lowercase hex digits.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }

    /** What the page's script does: begin, blocks in order, commit. */
    private String send(byte[] data, String mime, String hash, int block) throws Exception {
        String id = UUID.randomUUID().toString();
        // The name "a/b" contains a slash; the picker title later shows it as "a_b".
        assertTrue(app.bridge.imageSaveBegin(token, "alice", new JSONObject().put("id", id).put("name", "a/b")
                .put("mime", mime).put("size", data.length).put("hash", hash).toString()));
        // Each append returns the new end offset as a string. For example, 35 bytes in blocks of 7
        // return 7, 14, 21, 28 and 35.
        for (int offset = 0; offset < data.length; offset += block) {
            int end = Math.min(data.length, offset + block);
            assertEquals(Integer.toString(end), app.bridge.imageSaveAppend(token, "alice", id, offset,
                    Base64.encodeToString(Arrays.copyOfRange(data, offset, end), Base64.NO_WRAP)));
        }
        // Once all blocks are in, appending again at offset 0 is rejected.
        assertEquals("rejected", app.bridge.imageSaveAppend(token, "alice", id, 0, "AAAA"));
        app.bridge.imageSaveCommit(token, "alice", id);
        return id;
    }

    private void awaitResult(String id, String phase, String message) {
        // Only a prefix is matched, so any arguments after the message are not checked.
        String expected = "window.garnotroImageSaveResult(\"" + id + "\",\"" + phase + "\",\"" + message;
        TestApp.await(() -> shadowOf(app.web).getLastEvaluatedJavascript().startsWith(expected));
    }

    private void saveAndReopen(byte[] data, String mime) throws Exception {
        // The small block size forces several appends even for the 35-byte GIF.
        String id = send(data, mime, sha256(data), 7);
        ShadowActivity shadow = shadowOf(app.activity);
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        // The save must open an ACTION_CREATE_DOCUMENT picker. The test answers it with a file URI
        // in the cache directory.
        TestApp.await(() -> (picker[0] = shadow.getNextStartedActivityForResult()) != null
                && Intent.ACTION_CREATE_DOCUMENT.equals(picker[0].intent.getAction()));
        assertEquals("a_b", picker[0].intent.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(app.activity.getCacheDir(), "picked-" + id);
        shadow.receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        awaitResult(id, "saved", "已保存到所选位置");
        // The file at the picked place must hold exactly the bytes that were sent.
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));

        // Reopening must succeed from the saved place and show an alert dialog.
        assertTrue(app.bridge.imageSaveOpen(token, "alice", id));
        awaitResult(id, "opened", "已从保存位置核验并打开图片");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aPngIsSavedToThePickedPlaceAndReopened() throws Exception {
        saveAndReopen(png(), "image/png");
    }

    @Test
    public void aGifIsSavedAndReopenedInThePreview() throws Exception {
        saveAndReopen(GIF, "image/gif");
        // For GIFs, the dialog's view is a NativeSavedImagePreview.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof NativeSavedImagePreview);
    }

    @Test
    public void aWrongHashAMismatchedTypeOrUndecodableDataIsNotSaved() throws Exception {
        byte[] image = png();
        // The PNG is sent with the GIF's hash, in one large block, so only the integrity check can
        // fail.
        String corrupt = send(image, "image/png", sha256(GIF), 32766);
        awaitResult(corrupt, "failed", "图片完整性检查未通过");
        // A failed save leaves nothing behind in image-save-stream.
        assertEquals(0, new File(app.activity.getCacheDir(), "image-save-stream").listFiles().length);

        // Here the hash is right but the declared type is GIF, so the content check must fail.
        String mislabelled = send(image, "image/gif", sha256(image), 32766);
        awaitResult(mislabelled, "failed", "图片格式与文件内容不符");
        assertEquals(0, new File(app.activity.getCacheDir(), "image-save-stream").listFiles().length);
        // A token other than the injected one makes begin return false.
        assertFalse(app.bridge.imageSaveBegin("other-token", "alice", new JSONObject().put("id",
                UUID.randomUUID().toString()).put("name", "x").put("mime", "image/png").put("size", 1)
                .put("hash", sha256(image)).toString()));

        // An inline request whose data has the right length for 6 bytes but misplaced padding.
        assertFalse(app.bridge.imageSaveRequest(token, "alice", new JSONObject().put("id", UUID.randomUUID()
                .toString()).put("name", "x").put("mime", "image/png").put("size", 6)
                .put("hash", sha256(image)).put("data", "A=======").toString()));
        // The rejected inline request also writes nothing to the stream cache.
        assertEquals(0, new File(app.activity.getCacheDir(), "image-save-stream").listFiles().length);
    }
}
