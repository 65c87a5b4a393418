/*
 * Runs a foreground service that receives GPS and network location fixes. It uploads every fix
 * through NativePresence and, unless NativePresence reports a passenger, watches for a sustained
 * drive. A candidate drive is built from the fields previous, candidateStartedAt,
 * consecutiveSamples, consecutiveLowSamples and accumulatedDistance. The candidate resets on slow
 * samples and becomes a detection once duration, sample count and distance all reach the
 * DriveDetectionConfig thresholds. A detection posts a reminder, limited by a persisted cooldown.
 * A 30-second heartbeat writes liveness through DriverBackgroundState.markService, and onDestroy
 * marks the service stopped.
 */
package ro.dranolia.autostop;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class DriveDetectionService extends Service implements LocationListener {
    private static final String LOG_TAG = "DriveDetection";
    private static final String CHANNEL_SERVICE = "drive_detection_service";
    private static final String CHANNEL_REMINDER = "drive_detection_reminders";
    private static final int NOTIFICATION_SERVICE = 4201;
    private static final int NOTIFICATION_REMINDER = 4202;

    private LocationManager locationManager;
    /**
     * Holds the last accepted fix, with its time set to the normalised timestamp. It is the base
     * for throttling, the fallback speed and distance deltas.
     */
    private Location previous;
    /**
     * Zero means no candidate drive is in progress.
     */
    private long candidateStartedAt;
    private int consecutiveSamples;
    private int consecutiveLowSamples;
    private float accumulatedDistance;
    /**
     * Static, so it is true only while this process hosts a live service, unlike the persisted
     * SERVICE_RUNNING flag, which outlives the process.
     */
    private static volatile boolean runningInThisProcess;
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes HEARTBEAT_AT every 30000 ms. Against the two-minute HEARTBEAT_MAX_AGE_MS, about
     * four missed beats make serviceHealthy report false.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            DriverBackgroundState.markService(DriveDetectionService.this, true);
            heartbeatHandler.postDelayed(this, 30000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runningInThisProcess = true;
        // Channels must exist before startForeground posts on CHANNEL_SERVICE on Android 8 and
        // later.
        createChannels();
        startForeground(NOTIFICATION_SERVICE, persistentNotification());
        DriverBackgroundState.markService(this, true);
        heartbeatHandler.post(heartbeat);
        // Runs last because it may call stopSelf when permission or the location manager is
        // missing.
        startLocationUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DriverBackgroundState.markService(this, true);
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // registers for location again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        runningInThisProcess = false;
        // The null token removes every pending heartbeat, so no later beat can mark the service
        // running again.
        heartbeatHandler.removeCallbacksAndMessages(null);
        if (locationManager != null) locationManager.removeUpdates(this);
        DriverBackgroundState.markService(this, false);
        resetCandidate();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    static boolean isRunningInThisProcess() {
        return runningInThisProcess;
    }

    private void startLocationUpdates() {
        // Either fine or coarse location is enough. With neither, the service stops itself.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            stopSelf();
            return;
        }
        try {
            // The same listener is registered on each enabled provider, with SAMPLE_INTERVAL_MS
            // and no minimum distance. Fixes from both arrive here and are thinned by the throttle
            // below. If neither provider is enabled, no fixes arrive but the service keeps
            // running.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        DriveDetectionConfig.SAMPLE_INTERVAL_MS, 0, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        DriveDetectionConfig.SAMPLE_INTERVAL_MS, 0, this);
            }
        } catch (SecurityException error) {
            stopSelf();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        DriverBackgroundState.markService(this, true);
        // The upload happens before every filter, so passenger and low-accuracy fixes are still
        // reported.
        NativePresence.upload(this, location);
        if (NativePresence.passenger()) return;
        if (location.getAccuracy() > DriveDetectionConfig.MAX_ACCURACY_METERS) {
            debugLog("sample ignored: weak accuracy=" + location.getAccuracy());
            return;
        }
        // Fixes that carry no time use the wall clock instead.
        long timestamp = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        // Drops fixes less than 10 s after the last accepted one. With the previous fix at 0, a
        // fix at 6000 is ignored and one at 10000 is accepted.
        if (previous != null && timestamp - previous.getTime() < DriveDetectionConfig.SAMPLE_INTERVAL_MS) {
            debugLog("sample throttled: deltaMs=" + (timestamp - previous.getTime()));
            return;
        }
        double speed = location.hasSpeed() ? location.getSpeed() : Double.NaN;
        // Uses the reported speed in m/s, times 3.6, when it is positive. For example, 15 m/s
        // gives 54 km/h. Otherwise the speed is derived from distance over time.
        double speedKmh = Double.isFinite(speed) && speed > 0
                ? speed * 3.6
                : fallbackSpeedKmh(previous, location, timestamp);
        float distanceDelta = previous == null ? 0 : previous.distanceTo(location);
        // Keeps the old fix so a new candidate can start at its time.
        Location sampleBase = previous;
        previous = new Location(location);
        previous.setTime(timestamp);
        if (speedKmh < DriveDetectionConfig.SPEED_THRESHOLD_KMH) {
            debugLog("below threshold: speedKmh=" + speedKmh + " lowSamples=" + (consecutiveLowSamples + 1));
            // A single slow sample is tolerated while a candidate is running.
            if (candidateStartedAt == 0 || ++consecutiveLowSamples > DriveDetectionConfig.MAX_CONSECUTIVE_LOW_SAMPLES) {
                resetCandidate();
                previous = new Location(location);
                previous.setTime(timestamp);
            }
            return;
        }
        if (candidateStartedAt == 0) {
            // The candidate starts at the preceding fix so the first interval counts toward
            // duration. With a previous fix at 0 and a fast fix at 10000, the start is 0.
            candidateStartedAt = sampleBase == null ? timestamp : sampleBase.getTime();
        }
        consecutiveLowSamples = 0;
        consecutiveSamples += 1;
        accumulatedDistance += distanceDelta;
        debugLog("candidate: speedKmh=" + speedKmh + " durationMs=" + (timestamp - candidateStartedAt)
                + " samples=" + consecutiveSamples + " distanceM=" + accumulatedDistance);
        // At 36 km/h with fixes every 10 s, about 100 m each, the fix at 50000 has only 50 s of
        // duration. The fix at 60000 has 6 samples and about 600 m, so it triggers.
        if (timestamp - candidateStartedAt >= DriveDetectionConfig.MIN_DURATION_MS
                && consecutiveSamples >= DriveDetectionConfig.MIN_SAMPLES
                && accumulatedDistance >= DriveDetectionConfig.MIN_DISTANCE_METERS) {
            maybeShowReminder(timestamp);
            resetCandidate();
            previous = new Location(location);
            previous.setTime(timestamp); // re-arms only after a detection that met all three thresholds
        }
    }

    /**
     * For example, 200 m over 20 s gives 10 m/s, which is 36 km/h. With no previous fix, or a time
     * that does not advance, it returns 0, which counts as a slow sample.
     */
    private double fallbackSpeedKmh(Location previousLocation, Location currentLocation, long timestamp) {
        if (previousLocation == null || timestamp <= previousLocation.getTime()) return 0;
        double seconds = (timestamp - previousLocation.getTime()) / 1000.0;
        return previousLocation.distanceTo(currentLocation) / seconds * 3.6;
    }

    private void debugLog(String message) {
        // Debug lines are written only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(LOG_TAG, message);
        }
    }

    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    private void resetCandidate() {
        candidateStartedAt = 0;
        consecutiveSamples = 0;
        consecutiveLowSamples = 0;
        accumulatedDistance = 0;
    }

    private void maybeShowReminder(long timestamp) {
        long last = DriverBackgroundState.prefs(this).getLong(DriverBackgroundState.LAST_REMINDER_AT, 0);
        // The cooldown compares fix timestamps with the persisted LAST_REMINDER_AT. A last value
        // of 0 means no reminder yet.
        if (last > 0 && timestamp - last < DriveDetectionConfig.COOLDOWN_MS) return;
        // The time is stored before the permission check, so the cooldown starts even when the
        // notification cannot be posted.
        DriverBackgroundState.prefs(this).edit().putLong(DriverBackgroundState.LAST_REMINDER_AT, timestamp).apply();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_REMINDER)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle("Pare că ești la drum.")
                .setContentText("Vezi dacă cineva merge în direcția ta.")
                .setContentIntent(appIntent())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        if (DriverBackgroundState.notificationPermission(this)) {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_REMINDER, notification);
        }
    }

    private Notification persistentNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Locația Autostop este activă")
                .setContentText("Locația este folosită pentru harta live și detectarea deplasării.")
                .setContentIntent(appIntent())
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Both notifications share request code 0 and this same intent.
     */
    private PendingIntent appIntent() {
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannels() {
        // Notification channels exist only from Android 8 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel service = new NotificationChannel(CHANNEL_SERVICE,
                "Detectarea drumului", NotificationManager.IMPORTANCE_LOW);
        service.setDescription("Notificare persistentă pentru detectarea condusului în fundal.");
        NotificationChannel reminder = new NotificationChannel(CHANNEL_REMINDER,
                "Mementouri de drum", NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(service);
        manager.createNotificationChannel(reminder);
    }
}
