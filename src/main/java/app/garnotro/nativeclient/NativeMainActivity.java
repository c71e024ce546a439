/*
 * The launcher: opens the full UI and finishes. Also holds the URL path-segment encoder the
 * native helpers use to build API paths.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class NativeMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        startActivity(new Intent(this, NativeFullUIActivity.class));
        finish();
    }

    /** UTF-8 path-segment encoding; a space becomes %20, not +. */
    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
