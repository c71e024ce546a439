/*
 * The one screen: a WebView on the service origin whose page reaches the native helpers through
 * the JavaScript interface GarnotroNative. It creates NativeLegacyState, NativeCalls and
 * NativeImageSave, hands each bridge call to them on the UI thread, and joins them to the
 * activity's lifecycle, results and the call-notification service.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Every WebView bridge call is passed to state, calls or images on the UI thread, so those helpers
 * are only ever used from that thread.
 */
public final class NativeFullUIActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private NativeLegacyState state;
    private NativeCalls calls;
    private NativeImageSave images;
    private WebView web;
    /** Token of the image-save bridge injected into the current page. */
    private volatile String bridgeToken = "";
    /** Looks for incoming calls every 3 s while the activity is resumed. */
    private final Runnable incoming = new Runnable() {
        @Override
        public void run() {
            calls.checkIncoming();
            // Reschedules itself, so checks repeat every 3 s until onPause or onDestroy removes
            // the callback. onResume posts the first run right away.
            handler.postDelayed(this, 3_000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        state = new NativeLegacyState(this);
        calls = new NativeCalls(this, state.api(), new NativeCalls.Listener() {
            @Override
            public void onError(String message) {
                // Errors and state messages both appear as short toasts, so the page gets no
                // separate signal for either.
                Toast.makeText(NativeFullUIActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onState(String message) {
                Toast.makeText(NativeFullUIActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
        images = new NativeImageSave(this, new NativeImageSave.Host() {
            @Override
            public boolean current(String token, String owner) {
                // An image-save call counts only if it carries the token injected into the current
                // page and its owner is still the active one. Before the first page finishes,
                // bridgeToken is "", so every call is rejected.
                return !bridgeToken.isEmpty() && bridgeToken.equals(token) && state.activeOwner(owner);
            }

            @Override
            public void result(String id, String phase, String message) {
                // May be reached off the UI thread, and the WebView must be used on that thread.
                // JSONObject.quote turns each value into an escaped JavaScript string literal, so
                // a message with quotes cannot break the call.
                runOnUiThread(() -> web.evaluateJavascript("window.garnotroImageSaveResult("
                        + JSONObject.quote(id) + "," + JSONObject.quote(phase) + ","
                        + JSONObject.quote(message) + ")", null));
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page gets a new token, which makes any token handed to an earlier
                // page stop matching in current().
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                // Builds 64 hex characters from 32 bytes. The & 0xff keeps negative bytes to two
                // digits: byte -1 becomes "ff", not "ffffffff".
                for (byte value : bytes) token.append(String.format("%02x", value & 0xff));
                bridgeToken = token.toString();
                images.inject(view, bridgeToken);
            }
        });
        // Added before loadUrl so the first page already sees GarnotroNative.
        web.addJavascriptInterface(new Bridge(), "GarnotroNative");
        String origin = state.api().origin();
        // The load waits for the remembered cookie. The cookie is set for the origin first so the
        // first request carries it; with a null cookie the page loads without one.
        state.readRememberedCookie(cookie -> {
            if (cookie != null) CookieManager.getInstance().setCookie(origin, cookie);
            web.loadUrl(origin);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeCallNotificationService.visible(true);
        calls.activityVisible(true);
        // Visibility is reported before the first incoming check, which runs straight away instead
        // of after 3 s.
        handler.post(incoming);
    }

    @Override
    protected void onPause() {
        // Polling is removed first, so no incoming check runs while the activity is paused.
        handler.removeCallbacks(incoming);
        NativeCallNotificationService.visible(false);
        calls.activityVisible(false);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // images handles its own request codes and returns false for any other code, which then
        // goes to the default handling.
        if (!images.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        calls.onRequestPermissionsResult(requestCode, permissions, results);
    }

    @Override
    protected void onDestroy() {
        // Polling stops and images and calls close before the api is passed to retainForBackground
        // and state is closed.
        handler.removeCallbacks(incoming);
        images.close();
        calls.close();
        NativeCallNotificationService.retainForBackground(state.api());
        state.close();
        web.destroy();
        super.onDestroy();
    }

    /** Runs the call on the UI thread and returns its result. */
    private <T> T onUi(Callable<T> call) {
        // Bridge methods are called on a WebView thread, which blocks here until the UI thread has
        // run the call. Called on the UI thread itself, runOnUiThread runs the task at once, so
        // get() does not wait forever.
        FutureTask<T> task = new FutureTask<>(call);
        runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception error) {
            // A failure inside the call or an interrupt is rethrown as IllegalStateException, so
            // it reaches the bridge caller instead of a null or false result.
            throw new IllegalStateException(error);
        }
    }

    private void onUi(Runnable action) {
        // Adapts a Runnable to the Callable form by returning null.
        onUi(() -> {
            action.run();
            return null;
        });
    }

    /** The page's side: each method hands one call on. */
    final class Bridge {
        private void enroll() {
            // Handed to adopt and restore as the step to run next, so notification enrolment is
            // tied to taking a session.
            state.enrollNotifications();
        }

        @JavascriptInterface public void expect(String owner) { onUi(() -> state.expect(owner)); }
        @JavascriptInterface public boolean needsBrowserTransfer(String owner) { return onUi(() -> state.needsBrowserTransfer(owner)); }
        @JavascriptInterface public void adoptBrowserGrant(String grant, String scope, String owner) { onUi(() -> state.adoptBrowserGrant(grant, scope, owner, this::enroll)); }
        @JavascriptInterface public void adopt(String grant, String owner) { onUi(() -> state.adopt(grant, owner, this::enroll)); }
        @JavascriptInterface public void restoreRemembered(String owner) { onUi(() -> state.restoreRemembered(owner, this::enroll)); }
        @JavascriptInterface public boolean activeOwner(String owner) { return onUi(() -> state.activeOwner(owner)); }
        /**
         * Logs out and then clears the call-notification service in the same UI-thread step.
         */
        @JavascriptInterface public void logout() { onUi(() -> { state.logout(); NativeCallNotificationService.clear(NativeFullUIActivity.this); }); }
        @JavascriptInterface public String pendingDescription() { return onUi(() -> state.pendingDescription()); }
        @JavascriptInterface public void refreshPending() { onUi(() -> state.refreshPending()); }
        @JavascriptInterface public void retryPending() { onUi(() -> state.retryPending()); }
        @JavascriptInterface public String draft(String owner, String conversation) { return onUi(() -> state.draft(owner, conversation)); }
        @JavascriptInterface public void retryNotifications() { onUi(() -> state.retryNotifications()); }
        @JavascriptInterface public void startCall(String conversation, String peer, String peerName, String kind) { onUi(() -> calls.start(conversation, peer, peerName, kind)); }
        @JavascriptInterface public boolean showActiveCall() { return onUi(() -> calls.showActive()); }
        @JavascriptInterface public void recordCallDiagnostic() { onUi(() -> calls.recordCurrentDiagnostic()); }
        /**
         * Token and owner pass through unchanged; images checks them through Host.current before
         * acting.
         */
        @JavascriptInterface public boolean imageSaveBegin(String token, String owner, String transfer) { return onUi(() -> images.begin(token, owner, transfer)); }
        @JavascriptInterface public String imageSaveAppend(String token, String owner, String transfer, long offset, String data) { return onUi(() -> images.append(token, owner, transfer, offset, data)); }
        @JavascriptInterface public boolean imageSaveCommit(String token, String owner, String transfer) { return onUi(() -> images.commit(token, owner, transfer)); }
        @JavascriptInterface public boolean imageSaveRequest(String token, String owner, String request) { return onUi(() -> images.request(token, owner, request)); }
        @JavascriptInterface public boolean imageSaveOpen(String token, String owner, String transfer) { return onUi(() -> images.openSaved(token, owner, transfer)); }
        @JavascriptInterface public void imageSaveCancel(String id) { onUi(() -> images.cancel(id)); }
    }
}
