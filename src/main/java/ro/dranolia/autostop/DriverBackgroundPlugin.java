/*
 * Exposes background drive detection to the Capacitor web layer. configureAndStart walks a chain
 * of steps: foreground location, then notifications on Android 13 and later, then background
 * location on Android 10 and later, then the service start. Each permission callback checks the
 * result again and, on denial, resolves with the readiness snapshot instead of rejecting.
 * startService persists the opt-in and starts DriveDetectionService, while stop clears both.
 * bindPresence passes the session cookie and role to NativePresence, and readiness gathers state
 * from DriverBackgroundState.
 */
package ro.dranolia.autostop;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "DriverBackground",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        ),
        @Permission(alias = "backgroundLocation", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class DriverBackgroundPlugin extends Plugin {
    @PluginMethod
    public void bindPresence(PluginCall call) {
        // WebView methods such as getUrl must be called on the UI thread.
        getActivity().runOnUiThread(() -> {
            String origin = getBridge().getWebView().getUrl();
            String role = call.getString("role", "");
            // Rejects unless the current page is https on the expected host and role is DRIVER or
            // PASSENGER. A null URL also rejects.
            if (origin == null
                || !"rides.example".equals(Uri.parse(origin).getHost())
                || !"https".equals(Uri.parse(origin).getScheme())
                || (!"DRIVER".equals(role) && !"PASSENGER".equals(role))) {
                call.reject("Context invalid.");
                return;
            }
            String cookies = CookieManager.getInstance().getCookie("https://rides.example");
            String token = null;
            if (cookies != null) {
                // Splits the cookie header on ";". The last entry starting with
                // "autostop_session=" wins, and the whole "name=value" text is kept as the token.
                for (String cookie : cookies.split(";")) {
                    if (cookie.trim().startsWith("autostop_session=")) token = cookie.trim();
                }
            }
            if (token == null) {
                call.reject("Autentifică-te din nou.");
                return;
            }
            NativePresence.bind(token, role);
            call.resolve();
        });
    }

    @PluginMethod
    public void stopPresence(PluginCall call) {
        // Unlike stop, this leaves the service and the opt-in flag untouched.
        NativePresence.stop();
        call.resolve();
    }

    @PluginMethod
    public void getReadiness(PluginCall call) {
        call.resolve(readiness());
    }

    @PluginMethod
    public void configureAndStart(PluginCall call) {
        // Foreground location must be granted before background location is requested.
        if (!DriverBackgroundState.foregroundPermission(getContext())) {
            requestPermissionForAlias("location", call, "foregroundPermissionResult");
            return;
        }
        requestNotificationThenBackground(call);
    }

    @PermissionCallback
    private void foregroundPermissionResult(PluginCall call) {
        // Resolving with readiness, rather than rejecting, lets the web side show which
        // requirement is still missing.
        if (!DriverBackgroundState.foregroundPermission(getContext())) {
            call.resolve(readiness());
            return;
        }
        requestNotificationThenBackground(call);
    }

    private void requestNotificationThenBackground(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The notification permission is requested only from Android 13.
            requestPermissionForAlias("notifications", call, "notificationPermissionResult");
            return;
        }
        requestBackgroundThenStart(call);
    }

    @PermissionCallback
    private void notificationPermissionResult(PluginCall call) {
        if (!DriverBackgroundState.notificationPermission(getContext())) {
            call.resolve(readiness());
            return;
        }
        requestBackgroundThenStart(call);
    }

    private void requestBackgroundThenStart(PluginCall call) {
        // Background location is a separate permission only from Android 10. Before that,
        // backgroundPermission is already true and the step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !DriverBackgroundState.backgroundPermission(getContext())) {
            requestPermissionForAlias("backgroundLocation", call, "backgroundPermissionResult");
            return;
        }
        startService(call);
    }

    @PermissionCallback
    private void backgroundPermissionResult(PluginCall call) {
        if (!DriverBackgroundState.backgroundPermission(getContext())) {
            call.resolve(readiness());
            return;
        }
        startService(call);
    }

    private void startService(PluginCall call) {
        // With location services off, nothing is persisted and the service is not started.
        if (!DriverBackgroundState.locationServicesEnabled(getContext())) {
            call.resolve(readiness());
            return;
        }
        DriverBackgroundState.prefs(getContext()).edit().putBoolean(DriverBackgroundState.OPT_IN, true).apply();
        Intent intent = new Intent(getContext(), DriveDetectionService.class);
        // A service started this way must call startForeground quickly, and DriveDetectionService
        // does so in onCreate.
        ContextCompat.startForegroundService(getContext(), intent);
        // The 750 ms delay lets the service's onCreate set the static flag and the heartbeat that
        // serviceRunning depends on before the snapshot is taken.
        new Handler(Looper.getMainLooper()).postDelayed(() -> call.resolve(readiness()), 750);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        NativePresence.stop();
        DriverBackgroundState.prefs(getContext()).edit().putBoolean(DriverBackgroundState.OPT_IN, false).apply();
        getContext().stopService(new Intent(getContext(), DriveDetectionService.class));
        call.resolve(readiness());
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // Any target other than "location" or "battery" opens the app's details page.
        String target = call.getString("target", "app");
        Intent intent;
        if ("location".equals(target)) {
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else if ("battery".equals(target)) {
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    private JSObject readiness() {
        long now = System.currentTimeMillis();
        JSObject result = new JSObject();
        result.put("supported", true);
        result.put("platform", "android");
        result.put("foregroundPermission", DriverBackgroundState.foregroundPermission(getContext()));
        result.put("backgroundPermission", DriverBackgroundState.backgroundPermission(getContext()));
        result.put("notificationPermission", DriverBackgroundState.notificationPermission(getContext()));
        result.put("locationServicesEnabled", DriverBackgroundState.locationServicesEnabled(getContext()));
        result.put("serviceRunning", DriverBackgroundState.serviceHealthy(getContext(), now));
        result.put(
            "optInEnabled",
            DriverBackgroundState.prefs(getContext()).getBoolean(DriverBackgroundState.OPT_IN, false)
        );
        long heartbeatAt = DriverBackgroundState.heartbeatAt(getContext());
        // A stored 0 means no heartbeat was ever recorded, so it is reported as null.
        if (heartbeatAt > 0) result.put("heartbeatAt", heartbeatAt);
        else result.put("heartbeatAt", JSObject.NULL);
        result.put("batteryOptimizationRestricted", DriverBackgroundState.batteryOptimizationRestricted(getContext()));
        return result;
    }
}
