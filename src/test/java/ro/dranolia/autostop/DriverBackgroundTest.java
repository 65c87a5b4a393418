/*
 * Calls the DriverBackground plugin through the bridge of a running MainActivity and checks
 * presence binding, the starting and stopping of DriveDetectionService, the permission prompt and
 * the settings shortcut. GPS is switched on before each test, so readiness reports location
 * services as on unless a test turns them off.
 */
package ro.dranolia.autostop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

public class DriverBackgroundTest extends AppTest {
  private ShadowApplication application;

  @Before
  public void startApp() {
    start(new Intent(Intent.ACTION_MAIN));
    application = shadowOf(activity.getApplication());
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  /** configureAndStart resolves readiness after its 750 ms wait for the service. */
  private JSONObject configureAndStart() throws Exception {
    // The reply arrives only after the plugin's wait, so what call returns here is not the
    // readiness and is not used.
    call("DriverBackground", "configureAndStart", "{}");
    // A second of shadowed time passes the 750 ms wait; reply then reads the readiness it resolved
    // with.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return reply().getJSONObject("data");
  }

  @Test
  public void bindsPresenceOnlyWithTheSessionCookieOnTheServerPage() throws Exception {
    // With no session cookie on the page's origin, binding is refused.
    assertEquals("Autentifică-te din nou.", call("DriverBackground", "bindPresence", "{role: 'DRIVER'}").getJSONObject("error").getString("message"));
    CookieManager.getInstance().setCookie("https://rides.example", "autostop_session=s1");
    assertTrue(call("DriverBackground", "bindPresence", "{role: 'DRIVER'}").getBoolean("success"));
    // The role is checked too: ADMIN fails even with the cookie in place.
    assertEquals("Context invalid.", call("DriverBackground", "bindPresence", "{role: 'ADMIN'}").getJSONObject("error").getString("message"));
    assertTrue(call("DriverBackground", "stopPresence", "{}").getBoolean("success"));
  }

  @Test
  public void configureAndStartStartsTheServiceAndStopEndsIt() throws Exception {
    grantAll();
    JSONObject readiness = configureAndStart();
    assertTrue(readiness.getBoolean("optInEnabled"));
    assertTrue(readiness.getBoolean("locationServicesEnabled"));
    // Robolectric records the start instead of running the service, so its class name is what can
    // be checked.
    assertEquals(DriveDetectionService.class.getName(), application.getNextStartedService().getComponent().getClassName());
    assertFalse(call("DriverBackground", "stop", "{}").getJSONObject("data").getBoolean("optInEnabled"));
    assertEquals(DriveDetectionService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    // getReadiness reads the opt-in that stop switched off, not only stop's own reply.
    assertFalse(call("DriverBackground", "getReadiness", "{}").getJSONObject("data").getBoolean("optInEnabled"));
  }

  @Test
  public void aDeniedLocationPromptOrLocationOffResolvesWithoutStarting() throws Exception {
    // No permission is granted yet, so the plugin prompts instead of answering.
    call("DriverBackground", "configureAndStart", "{}");
    ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, prompt.requestedPermissions[0]);
    // Denies both requested permissions, fine location first and a second one after it.
    activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    settle();
    JSONObject readiness = reply().getJSONObject("data");
    assertFalse(readiness.getBoolean("foregroundPermission"));
    assertFalse(readiness.getBoolean("optInEnabled"));

    grantAll();
    shadowOf(locationManager()).setLocationEnabled(false);
    assertFalse(configureAndStart().getBoolean("locationServicesEnabled"));
    // With location off, readiness resolves false and no service was started.
    assertNull(application.getNextStartedService());
  }

  @Test
  public void openSettingsOpensTheBatteryOptimisationSettings() throws Exception {
    call("DriverBackground", "openSettings", "{target: 'battery'}");
    // The battery target leads to the system's list of battery optimisation settings.
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, application.getNextStartedActivity().getAction());
  }
}
