/*
 * Starts MainActivity with share or main intents and checks the NavigationBridge plugin: text
 * shared at start waits in pendingShare, text shared later goes to navigationShare listeners, and
 * launch opens only allowed navigation links, in the installed app.
 */
package ro.dranolia.autostop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

public class NavigationBridgeTest extends AppTest {
  private static Intent share(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  private JSONObject pendingShare() throws Exception {
    return call("NavigationBridge", "pendingShare", "{}").getJSONObject("data");
  }

  @Test
  public void textSharedAtStartIsPendingOnce() throws Exception {
    start(share("Cluj → Sibiu, mâine la 8"));
    assertEquals("Cluj → Sibiu, mâine la 8", pendingShare().getString("text"));
    // pendingShare hands the text out once, so the second read finds none.
    assertFalse(pendingShare().has("text"));
  }

  @Test
  public void textSharedToTheRunningAppReachesTheListener() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    String listener = post("NavigationBridge", "addListener", "{eventName: 'navigationShare'}");
    // Delivers the share to the running activity as Android does, and the event carries the
    // listener's callback id.
    controller.newIntent(share("Brașov"));
    settle();
    JSONObject event = reply();
    assertEquals(listener, event.getString("callbackId"));
    assertEquals("Brașov", event.getJSONObject("data").getString("text"));
  }

  @Test
  public void blankOrOverlongTextIsDropped() throws Exception {
    start(share("   "));
    assertFalse(pendingShare().has("text"));
    // 4097 characters is over the limit, so this text is dropped just as the blank one was.
    controller.newIntent(share("x".repeat(4097)));
    assertFalse(pendingShare().has("text"));
  }

  @Test
  public void providersReportInstalledAppsAndLaunchPinsTheInstalledOne() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    PackageInfo waze = new PackageInfo();
    waze.packageName = "com.waze";
    // Only Waze is installed, so it alone reports true.
    shadowOf(activity.getPackageManager()).installPackage(waze);
    JSONObject providers = call("NavigationBridge", "providers", "{}").getJSONObject("data");
    assertTrue(providers.getBoolean("WAZE"));
    assertFalse(providers.getBoolean("GOOGLE_MAPS"));
    assertFalse(providers.getBoolean("APPLE_MAPS"));

    String url = "https://www.waze.com/ul?ll=44.43,26.10";
    assertTrue(call("NavigationBridge", "launch", "{provider: 'WAZE', url: '" + url + "'}").getBoolean("success"));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse(url), opened.getData());
    assertEquals("com.waze", opened.getPackage());

    call("NavigationBridge", "launch", "{provider: 'GOOGLE_MAPS', url: 'https://www.google.com/maps/dir/?api=1'}");
    // Google Maps is not installed, so the link opens with no package set and Android chooses the
    // app.
    assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
  }

  @Test
  public void linksOutsideTheAllowlistAreRejected() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    // One link over http, one on another host and one on another path of the right host: each is
    // refused.
    for (String url : new String[] {"http://www.waze.com/ul?ll=1,2", "https://waze.example/ul?ll=1,2", "https://www.waze.com/live-map"}) {
      JSONObject reply = call("NavigationBridge", "launch", "{provider: 'WAZE', url: '" + url + "'}");
      assertEquals("Navigation URL not allowed", reply.getJSONObject("error").getString("message"));
    }
    // None of the three refused links started an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
