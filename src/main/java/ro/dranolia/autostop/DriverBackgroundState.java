/*
 * Gathers the shared state and checks used by the plugin and the service. Flags and times live in
 * one private SharedPreferences file. The service writes SERVICE_RUNNING and HEARTBEAT_AT through
 * markService, and the plugin reads them through serviceHealthy and heartbeatAt. The file also
 * holds OPT_IN and LAST_REMINDER_AT. The remaining methods check permissions, location providers
 * and the battery-optimisation exemption.
 */
package ro.dranolia.autostop;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

final class DriverBackgroundState {
    static final String PREFS = "driver_background_detection";
    static final String OPT_IN = "opt_in_enabled";
    static final String SERVICE_RUNNING = "service_running";
    static final String HEARTBEAT_AT = "heartbeat_at";
    static final String LAST_REMINDER_AT = "last_drive_reminder_at";
    /**
     * This is 120000 ms, four times the service's 30-second heartbeat.
     */
    static final long HEARTBEAT_MAX_AGE_MS = 2 * 60 * 1000;

    private DriverBackgroundState() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean foregroundPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    static boolean backgroundPermission(Context context) {
        // Before Android 10 this returns true whatever is granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    static boolean notificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    static boolean locationServicesEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        );
    }

    static boolean batteryOptimizationRestricted(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True when the app is not exempt from battery optimisation. A null manager counts as not
        // restricted.
        return manager != null && !manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    static long heartbeatAt(Context context) {
        return prefs(context).getLong(HEARTBEAT_AT, 0);
    }

    static boolean serviceHealthy(Context context, long now) {
        SharedPreferences prefs = prefs(context);
        long heartbeat = prefs.getLong(HEARTBEAT_AT, 0);
        // All three must hold: the in-process flag, the persisted flag and a heartbeat no older
        // than two minutes. A heartbeat 150 s old gives false even when both flags are true.
        return DriveDetectionService.isRunningInThisProcess()
            && prefs.getBoolean(SERVICE_RUNNING, false)
            && heartbeat > 0 && now - heartbeat <= HEARTBEAT_MAX_AGE_MS;
    }

    static void markService(Context context, boolean running) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(SERVICE_RUNNING, running);
        // Stopping writes false but keeps the last heartbeat time, which heartbeatAt still
        // reports.
        if (running) editor.putLong(HEARTBEAT_AT, System.currentTimeMillis());
        editor.apply();
    }
}
