/*
 * Bridges Firebase push notifications to the web layer through a Capacitor plugin. load records
 * the plugin instance and creates the alert and call notification channels. enable asks for
 * notification permission when requested, fetches a Firebase token and stores it in private
 * preferences, and status reports a combined state built from Firebase availability, permission
 * and that token. Notification taps are held in static fields by rememberTap and handed to the web
 * side once, inside the next status result. Clearing the account wipes the token, the pending tap,
 * shown notifications and the Firebase token.
 */
package ro.dranolia.autostop;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(
  name = "NativePush",
  permissions = {@Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)}
)
public class NativePushPlugin extends Plugin {
  static final String CHANNEL_ID = "autostop_alerts_v1";
  static final String CALL_CHANNEL_ID = "autostop_calls_v1";
  // setOpenConversation stores only ids matching its pattern and stores an empty string otherwise.
  static volatile String openConversation = "";
  static volatile boolean appVisible = false;
  private static final String PREFS = "autostop_native_push";
  // Set by load so static callers can reach the live plugin; notifyChanged does nothing before
  // that.
  private static NativePushPlugin instance;
  private static String pendingUrl;
  private static String pendingRecipient;

  @Override
  public void load() {
    instance = this;
    ensureChannel(getContext());
    ensureCallChannel(getContext());
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static String account(Context context) {
    return prefs(context).getString("account", "");
  }

  static void saveToken(Context context, String token) {
    prefs(context).edit().putString("token", token == null ? "" : token).apply();
  }

  static void notifyChanged() {
    if (instance != null) instance.notifyListeners("changed", new JSObject());
  }

  // Requires both extras. Removing them keeps a re-delivered intent from recording the same tap
  // again, and listeners are then told to ask for status.
  static void rememberTap(Intent intent) {
    if (intent == null) return;
    String url = intent.getStringExtra("autostop_url");
    String recipient = intent.getStringExtra("autostop_recipient");
    if (url == null || recipient == null) return;
    pendingUrl = url;
    pendingRecipient = recipient;
    intent.removeExtra("autostop_url");
    intent.removeExtra("autostop_recipient");
    notifyChanged();
  }

  // Returns early when the channel already exists, so edits here to its name, sound or importance
  // never reach a channel already created on the device.
  static void ensureChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Alerte Autostop",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Mesaje, cereri de contact și oferte, cu sunet Autostop");
    // Plays the bundled autostop_alert raw resource through a resource URI built from the package
    // name.
    channel.setSound(
      Uri.parse("android.resource://" + context.getPackageName() + "/raw/autostop_alert"),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    manager.createNotificationChannel(channel);
  }

  static void ensureCallChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null || manager.getNotificationChannel(CALL_CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(
      CALL_CHANNEL_ID,
      "Apeluri Autostop",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Apeluri vocale primite în Autostop");
    // Uses the system default ringtone with ringtone usage and vibration, unlike the alert
    // channel's bundled sound.
    channel.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    );
    channel.enableVibration(true);
    manager.createNotificationChannel(channel);
  }

  private boolean firebaseReady() {
    return !FirebaseApp.getApps(getContext()).isEmpty();
  }

  private boolean permissionGranted() {
    // On Android 13 and later the runtime permission decides; earlier versions rely on whether the
    // user left notifications enabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
    }
    return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
  }

  private boolean soundEnabled() {
    // Before notification channels there is no per-channel sound setting to read, so sound is
    // assumed on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationManager manager = getContext().getSystemService(NotificationManager.class);
    NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL_ID);
    // Sound counts as off if the alert channel is missing, blocked, or has no sound set.
    return channel != null
      && channel.getImportance() != NotificationManager.IMPORTANCE_NONE
      && channel.getSound() != null;
  }

  private JSObject statusObject() {
    JSObject value = new JSObject();
    String token = prefs(getContext()).getString("token", "");
    boolean permission = permissionGranted();
    String state;
    // Checks run in order. No Firebase app gives UNSUPPORTED even when permission is granted, then
    // missing permission gives DENIED, then an empty stored token gives REGISTERING.
    if (!firebaseReady()) state = "UNSUPPORTED";
    else if (!permission) state = "DENIED";
    else if (token.isEmpty()) state = "REGISTERING";
    else state = "TOKEN";
    value.put("state", state);
    // The token is exposed only while notification permission is held.
    if (!token.isEmpty() && permission) value.put("token", token);
    value.put("environment", "production");
    value.put("permission", permission ? "authorized" : "denied");
    value.put("soundEnabled", permission && soundEnabled());
    value.put("lockScreenEnabled", permission);
    value.put("customSoundAvailable", true);
    value.put("persistentBanner", false);
    // A pending tap is reported once and then cleared, so a later status call returns no
    // navigation.
    if (pendingUrl != null && pendingRecipient != null) {
      JSObject navigation = new JSObject();
      navigation.put("url", pendingUrl);
      navigation.put("recipientId", pendingRecipient);
      value.put("navigation", navigation);
      pendingUrl = null;
      pendingRecipient = null;
    }
    return value;
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(statusObject());
  }

  @PluginMethod
  public void enable(PluginCall call) {
    if (!firebaseReady()) {
      call.resolve(statusObject());
      return;
    }
    // Without prompt, below Android 13, or when permission is already granted, no dialog is shown
    // and fetchToken decides from the current permission.
    boolean prompt = Boolean.TRUE.equals(call.getBoolean("prompt", false));
    if (!prompt || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || permissionGranted()) {
      fetchToken(call);
      return;
    }
    requestPermissionForAlias("notifications", call, "permissionResult");
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    // Runs whether or not the user granted permission; fetchToken then resolves with DENIED status
    // if it was refused.
    fetchToken(call);
  }

  private void fetchToken(PluginCall call) {
    if (!permissionGranted()) {
      call.resolve(statusObject());
      return;
    }
    // A failed fetch leaves the stored token unchanged and still resolves with the current status.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (task.isSuccessful()) saveToken(getContext(), task.getResult());
      call.resolve(statusObject());
    });
  }

  @PluginMethod
  public void setAccount(PluginCall call) {
    String account = call.getString("userId", "");
    prefs(getContext()).edit().putString("account", account == null ? "" : account).apply();
    // An empty or missing userId means sign-out: the saved token, pending tap and shown
    // notifications are cleared, and Firebase is asked to delete its token.
    if (account == null || account.isEmpty()) {
      saveToken(getContext(), "");
      pendingUrl = null;
      pendingRecipient = null;
      NotificationManagerCompat.from(getContext()).cancelAll();
      if (firebaseReady()) FirebaseMessaging.getInstance().deleteToken();
    }
    call.resolve();
  }

  @PluginMethod
  public void setOpenConversation(PluginCall call) {
    String value = call.getString("conversationId", "");
    // Accepts only up to 100 letters, digits, underscores or hyphens; anything else, including
    // null, clears the value.
    openConversation = value != null && value.matches("^[a-zA-Z0-9_-]{0,100}$") ? value : "";
    call.resolve();
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    // The new-task flag lets the settings screen start from a context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    call.resolve();
  }
}
