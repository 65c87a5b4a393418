/*
 * Drives DriveDetectionService with synthetic GPS fixes 10 s apart to check its drive reminder,
 * then runs the whole app against a local AppServer to check what presence it posts. The first
 * tests call onLocationChanged directly. The later ones bind presence through the DriverBackground
 * plugin and let the LocationManager deliver fixes. NativePresence holds its binding in static
 * state, so each test first stops it.
 */
package ro.dranolia.autostop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import example.app.AppServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DriveDetectionServiceTest extends AppTest {
  /** About 83 m of latitude: one fix every 10 s at this step is 30 km/h. */
  private static final double FAST = 0.00075;
  /**
   * About 1.1 m of latitude per 10 s fix, roughly 0.4 km/h.
   */
  private static final double SLOW = 0.00001;
  private DriveDetectionService service;
  private AppServer server;
  private long time;
  private double latitude = 44.43;

  @Before
  public void grantAndCreateService() {
    grantAll();
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    NativePresence.stop();
    service = Robolectric.buildService(DriveDetectionService.class).create().get();
    time = System.currentTimeMillis();
  }

  /** The next fix, 10 s after the last one and the given step of latitude further. */
  private Location fix(double step) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    time += 10_000;
    latitude += step;
    location.setTime(time);
    location.setLatitude(latitude);
    location.setLongitude(26.10);
    location.setAccuracy(10);
    return location;
  }

  private void drive(int fixes, double step) {
    for (int i = 0; i < fixes; i++) service.onLocationChanged(fix(step));
  }

  private Notification reminder() {
    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      if ("Pare că ești la drum.".equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
    }
    return null;
  }

  @Test
  public void remindsOnceAfterAMinuteOfFastFixesThenCoolsDown() {
    assertEquals("Locația Autostop este activă", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    assertTrue(DriverBackgroundState.heartbeatAt(service) > 0);
    // Six fast fixes span 50 s, which is not yet enough; the seventh comes 60 s after the first
    // and brings the reminder.
    drive(6, FAST);
    assertNull(reminder());
    drive(1, FAST);
    assertEquals("Vezi dacă cineva merge în direcția ta.", reminder().extras.getString(Notification.EXTRA_TEXT));
    ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    drive(20, FAST);
    assertNull(reminder());
  }

  @Test
  public void twoSlowFixesResetTheCandidateAndPassengersGetNoReminder() {
    // The two slow fixes drop the 30 s already gathered, so the five fast fixes after them span
    // only 40 s and raise nothing.
    drive(4, FAST);
    drive(2, SLOW);
    drive(5, FAST);
    assertNull(reminder());

    NativePresence.bind("autostop_session=s1", "PASSENGER");
    drive(20, FAST);
    NativePresence.stop();
    assertNull(reminder());
  }

  @After
  public void stopServer() {
    if (server != null) server.stop();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 200 times at 50 ms, about 10 s in all, then asserts once more so a timeout fails
    // the test.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /** A fresh accurate fix, delivered through the LocationManager to the running service 16 s after the last. */
  private void deliverFix() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    // Re-anchored to the wall clock, and fix adds 10 s, so the fix is stamped 10 s ahead of now;
    // fix(0) leaves the latitude where it was.
    time = System.currentTimeMillis();
    Location location = fix(0);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locationManager()).simulateLocation(location);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void bind(String session, String role) throws Exception {
    // The cookie is set on the origin the bridge loads, the one StartTest checks, because
    // bindPresence takes the session from it.
    CookieManager.getInstance().setCookie("https://rides.example", "autostop_session=" + session);
    assertTrue(call("DriverBackground", "bindPresence", "{role: '" + role + "'}").getBoolean("success"));
  }

  @Test
  public void aBoundDriverIsReadyAndPostsItsPosition() throws Exception {
    server = new AppServer("s1");
    start(new Intent(Intent.ACTION_MAIN));
    bind("s1", "DRIVER");
    deliverFix();
    // Presence is posted over HTTPS off the test thread, so the test waits on the server's maps
    // rather than settling loopers.
    await(() -> server.presence.containsKey("s1"));
    JSONObject presence = server.presence.get("s1");
    assertEquals("DRIVER_AVAILABLE", presence.getString("mode"));
    assertEquals(latitude, presence.getDouble("lat"), 1e-9);
    assertEquals(26.10, presence.getDouble("lng"), 1e-9);
    assertTrue(server.ready.containsKey("s1"));
  }

  @Test
  public void aPassengerPostsWithoutReadinessAndAnUnknownSessionStops() throws Exception {
    server = new AppServer("s2");
    start(new Intent(Intent.ACTION_MAIN));
    bind("s2", "PASSENGER");
    deliverFix();
    await(() -> server.presence.containsKey("s2"));
    assertEquals("PASSENGER_LOOKING", server.presence.get("s2").getString("mode"));
    assertFalse(server.ready.containsKey("s2"));

    // AppServer knows only s2, so the session nobody is turned away, after which the native side
    // ends the passenger binding.
    bind("nobody", "PASSENGER");
    deliverFix();
    await(() -> !NativePresence.passenger());
    // The request count is taken after the binding ended; one more fix and 300 ms of waiting must
    // leave it unchanged.
    int requests = server.requests.get();
    deliverFix();
    Thread.sleep(300);
    assertEquals(requests, server.requests.get());
  }
}
