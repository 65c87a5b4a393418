/*
 * Sends throttled background location updates for a bound session to the server on one worker
 * thread. bind stores the cookie and role, upload filters and snapshots a fix under the class
 * lock, and the worker posts it. A driver must first pass local health and permission checks and
 * get a 200 from the readiness endpoint. A generation counter, bumped by every stop, lets queued
 * or running work notice that the session changed, and a 401 or 403 reply ends the session.
 */
package ro.dranolia.autostop;

import android.content.Context;
import android.location.Location;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NativePresence {
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Random per process, so the readiness report identifies this app run rather than a stored
   * device id.
   */
  private static final String device = UUID.randomUUID().toString();
  private static String cookie, role;
  private static long generation, lastAttempt;
  private static boolean busy;

  static synchronized void bind(String sessionCookie, String sessionRole) { stop(); cookie = sessionCookie; role = sessionRole; }
  /**
   * Bumping generation invalidates pending tasks, and busy is reset here because their finally
   * blocks then leave it alone.
   */
  static synchronized void stop() { generation += 1; cookie = null; role = null; busy = false; lastAttempt = 0; }
  static synchronized boolean passenger() { return "PASSENGER".equals(role); }

  static void upload(Context context, Location location) {
    final String sessionCookie, sessionRole; final long current;
    synchronized (NativePresence.class) {
      final long now = System.currentTimeMillis();
      // Drops the fix unless all of these hold: a session is bound, no upload is running, and at
      // least 15000 ms have passed since the last attempt (one at 0 blocks 10000 but allows
      // 15000). Accuracy must also be known and at most 100, and the fix time must be within 60000
      // ms of now.
      if (cookie == null || busy || now - lastAttempt < 15000 || !location.hasAccuracy() || location.getAccuracy() > 100 || Math.abs(now - location.getTime()) > 60000 || !DriverBackgroundState.backgroundPermission(context)) return;
      sessionCookie = cookie; sessionRole = role; current = generation; busy = true; lastAttempt = now;
    }
    // Copied so the worker reads stable values even if the caller changes its object afterwards.
    final Location snapshot = new Location(location);
    executor.execute(() -> {
      try {
        if ("DRIVER".equals(sessionRole)) {
          if (!DriverBackgroundState.serviceHealthy(context, System.currentTimeMillis()) || !DriverBackgroundState.notificationPermission(context) || post("/api/driver/background-readiness", new JSONObject().put("status", "READY").put("deviceId", device), sessionCookie, current) != 200) return;
        }
        post("/api/live-map", new JSONObject().put("mode", "DRIVER".equals(sessionRole) ? "DRIVER_AVAILABLE" : "PASSENGER_LOOKING").put("background", true).put("observedAt", snapshot.getTime()).put("lat", snapshot.getLatitude()).put("lng", snapshot.getLongitude()).put("accuracy", snapshot.getAccuracy()), sessionCookie, current);
      } catch (Exception ignored) { } finally {
        // Only the same generation clears busy; after stop or a rebind, the flag belongs to the
        // new session.
        synchronized (NativePresence.class) { if (current == generation) busy = false; }
      }
    });
  }

  private static int post(String path, JSONObject body, String sessionCookie, long current) throws Exception {
    // Returns 0 without sending if the session changed, which the driver path treats as not 200
    // and stops.
    synchronized (NativePresence.class) { if (current != generation) return 0; }
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://app.example" + path).openConnection();
    try {
      connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("Cookie", sessionCookie); connection.setRequestProperty("Origin", "https://app.example"); connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      int status = connection.getResponseCode();
      // Rejected credentials end the session, but only if no newer bind happened meanwhile; stop
      // re-enters the class lock already held.
      if (status == 401 || status == 403) { synchronized (NativePresence.class) { if (current == generation) stop(); } }
      return status;
    } finally { connection.disconnect(); }
  }
}
