/*
 * Base for the Robolectric tests. Each test gets a freshly built and resumed MainActivity and its
 * bridge, and drives plugin methods by posting to the androidBridge JavaScript interface the same
 * JSON the page posts. Every helper ends in lastJs, which waits for the plugins' thread and then
 * for the main looper, so the reply is read whichever thread produced it.
 */
package in.norvalin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and calls the plugins as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Bridge bridge;
    /**
     * Pre-incremented in call, so the first call of a test sends callbackId "1". JUnit makes a new
     * instance for each test, so ids restart at every test.
     */
    private int callbackId;

    @Before
    public void startApp() {
        // The shadow WebView must report this package before setup runs, because the bridge and
        // its WebView are built inside MainActivity.onCreate.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup goes through create, start and resume, so every test begins with the app in front.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    /** Sends the page's call through the bridge and returns the JavaScript that answered it. */
    String call(String pluginId, String method, String options) throws InterruptedException {
        WebView web = bridge.getWebView();
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return lastJs();
    }

    /** The user answers the POST_NOTIFICATIONS prompt that a call raised. */
    String answerNotificationPrompt(boolean allow) throws InterruptedException {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
            asked.requestedPermissions);
        // Granting before the result is delivered lets later permission checks see the grant; on
        // deny the permission stays ungranted.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        return lastJs();
    }

    /** Lets the plugins' thread and then the main looper finish their work. */
    String lastJs() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens only when the bridge's executor reaches this task. await's result is
        // ignored, so a stuck thread only delays the test by ten seconds.
        bridge.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the most recent script is returned; any earlier script evaluated since the call is
        // not seen.
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }
}
