/*
 * The start: Robolectric stands in for Android as the host. It starts the stand-in chat service
 * on 127.0.0.1, points the garnotro.origin setting at it, launches NativeMainActivity as the
 * launcher would, follows its intent to NativeFullUIActivity and prints what the screen did.
 */
package app.garnotro.nativeclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.garnotro.stubs.ChatServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ChatServiceStub service = ChatServiceStub.start();
        System.setProperty("garnotro.origin", service.origin());
        NativeMainActivity launcher = Robolectric.buildActivity(NativeMainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher finished: " + launcher.isFinishing() + ", opened "
                + next.getComponent().getShortClassName());
        NativeFullUIActivity screen = Robolectric.buildActivity(NativeFullUIActivity.class, next).setup().get();
        WebView web = (WebView) shadowOf(screen).getContentView();
        for (int i = 0; i < 500 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(service.origin().replace("http://", "https://"));
        System.out.println("session cookie set: " + (cookie != null));
        service.close();
    }
}
