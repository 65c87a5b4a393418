/*
 * Base for the Robolectric tests: start builds and resumes MainActivity with a given intent, and
 * post or call then send plugin calls into the bridge as JSON messages, as the page's script does.
 * Replies come back as JavaScript that the bridge evaluates in the shadowed WebView, so reply
 * parses the last such script and call matches it to its callback id. Plugin calls run on
 * Capacitor's own thread and answer through the main looper, so settle must run before any reply
 * is read.
 */
package ro.dranolia.autostop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and calls its plugins as the page does, through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public abstract class AppTest {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  /**
   * Counts up within one test instance, so ids start at 1 in each test; call relies on them being
   * unique to tell its reply from an earlier one.
   */
  private int callbackId;

  protected void start(Intent intent) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.0";
    // Robolectric has no current WebView package unless one is set, and the bridge reads it while
    // starting.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup runs create, start and resume, so MainActivity.onResume has already set appVisible
    // when this returns.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
  }

  /** Grants location, background location and notifications, as a user who allowed them all. */
  protected static void grantAll() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
  }

  protected static LocationManager locationManager() {
    return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
  }

  protected WebView webView() {
    return activity.getBridge().getWebView();
  }

  /** Posts a plugin call as the page's Capacitor runtime does and returns its callback id. */
  protected String post(String pluginId, String methodName, String options) throws Exception {
    String id = String.valueOf(++callbackId);
    // The page's Capacitor runtime posts its JSON messages to this interface, which is registered
    // on the WebView under that name.
    MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", new JSONObject(options)).toString());
    settle();
    return id;
  }

  /** Posts a plugin call and returns its reply, or null while none came. */
  protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
    String id = post(pluginId, methodName, options);
    JSONObject reply = reply();
    // While a call is still pending, an older reply is still the last script; comparing callback
    // ids turns that into null instead.
    return reply != null && id.equals(reply.getString("callbackId")) ? reply : null;
  }

  /** The last message that the native side sent to the page. */
  protected JSONObject reply() throws Exception {
    String script = shadowOf(webView()).getLastEvaluatedJavascript();
    // Keeps the text between the first '(' and the last ')' of the evaluated call: for f({"a":1})
    // that is {"a":1}.
    return script == null ? null : new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  /** Lets Capacitor's plugin thread and the main looper run what they hold. */
  protected void settle() throws InterruptedException {
    // Each round drains the bridge's executor and then the main looper, so three rounds cover work
    // that hops between them up to three times.
    for (int round = 0; round < 3; round++) {
      CountDownLatch latch = new CountDownLatch(1);
      activity.getBridge().execute(latch::countDown);
      // The await result is ignored, so a task that takes more than 5 s does not fail here but
      // leaves its reply missing.
      latch.await(5, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Robolectric has no WebView provider, so the real controller can't be had. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }
}
