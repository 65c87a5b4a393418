/*
 * Turns Firebase data messages into local notifications and passes refreshed push tokens to
 * NativePushPlugin. Every message is dropped unless its recipientId equals
 * NativePushPlugin.account. A "call" message posts a ringing full-screen notification under tag
 * "call:<callId>" with id 2, and a "call_end" message cancels that same tag and id. Any other type
 * becomes a chat-style notification tagged by its notificationId with id 1. Each notification
 * opens MainActivity with the extras autostop_url and autostop_recipient.
 */
package ro.dranolia.autostop;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.util.Map;

public class AutostopMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) {
    NativePushPlugin.saveToken(this, token);
    NativePushPlugin.notifyChanged();
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String recipientId = data.get("recipientId");
    // A missing recipientId, or one for a different account, ends handling. If account returns
    // null, equals is false, so nothing is shown.
    if (recipientId == null || !recipientId.equals(NativePushPlugin.account(this))) return;
    String type = data.get("type");
    if ("call".equals(type)) {
      showIncomingCall(data, recipientId);
      return;
    }
    if ("call_end".equals(type)) {
      String callId = data.get("callId");
      // The tag "call:" + callId and id 2 must match the pair posted in showIncomingCall, or the
      // ringing notification would stay up.
      if (callId != null) NotificationManagerCompat.from(this).cancel("call:" + callId, 2);
      return;
    }
    String url = data.get("url");
    String notificationId = data.get("notificationId");
    // Both values are required: url becomes the tap destination, and notificationId becomes the
    // notification tag and the PendingIntent request code.
    if (url == null || notificationId == null) return;
    String openConversation = NativePushPlugin.openConversation;
    // Skips the notification while the app is visible on that same chat. For example,
    // openConversation "abc" suppresses url "/chats/abc". An empty openConversation never
    // suppresses.
    if (NativePushPlugin.appVisible
        && !openConversation.isEmpty()
        && url.equals("/chats/" + openConversation)) return;
    // Android 13+ gates local display behind the notification permission; without it,
    // drop quietly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
    NativePushPlugin.ensureChannel(this);
    Intent launch =
        new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("autostop_url", url)
            .putExtra("autostop_recipient", recipientId);
    // PendingIntent matching ignores extras, so each notificationId gets its own request code to
    // keep its url. If two hashes collide, FLAG_UPDATE_CURRENT gives the shared intent the newer
    // extras.
    PendingIntent pending =
        PendingIntent.getActivity(
            this,
            notificationId.hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, NativePushPlugin.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_autostop)
            .setContentTitle(
                data.get("title") == null ? "Autostop" : data.get("title"))
            .setContentText(
                data.get("body") == null
                    ? "Ai o notificare nouă în Autostop."
                    : data.get("body"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/autostop_alert"))
            .setAutoCancel(true)
            .setContentIntent(pending);
    String threadId = data.get("threadId");
    // Notifications that carry the same threadId are grouped together.
    if (threadId != null) builder.setGroup(threadId);
    // Reusing a notificationId replaces the earlier notification instead of adding a second one.
    NotificationManagerCompat.from(this).notify(notificationId, 1, builder.build());
  }

  private void showIncomingCall(Map<String, String> data, String recipientId) {
    String callId = data.get("callId");
    // callId must be 1 to 100 letters, digits, underscores or hyphens, because it is built into
    // the notification tag and used as the request code.
    if (callId == null || !callId.matches("^[a-zA-Z0-9_-]{1,100}$")) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
    long timeoutMs;
    try {
      // The timeout is the time left until expiresAt, with a floor of 5000 ms. An expiresAt 30 s
      // ahead gives 30000, and one already past gives 5000. If expiresAt is missing or unparsable,
      // Instant.parse throws and the timeout falls back to 60000.
      timeoutMs = Math.max(5000, Instant.parse(data.get("expiresAt")).toEpochMilli() - System.currentTimeMillis());
    } catch (Exception error) {
      timeoutMs = 60000;
    }
    NativePushPlugin.ensureCallChannel(this);
    Intent launch =
        new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("autostop_url", "/")
            .putExtra("autostop_recipient", recipientId);
    PendingIntent pending =
        PendingIntent.getActivity(
            this,
            callId.hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // One PendingIntent serves the tap, the full-screen launch and the answer action, so each of
    // them opens the app the same way.
    Notification notification =
        new NotificationCompat.Builder(this, NativePushPlugin.CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_autostop)
            .setContentTitle("Apel Autostop")
            .setContentText("Ai un apel vocal. Deschide aplicația ca să răspunzi.")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(timeoutMs)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .addAction(0, "Răspunde", pending)
            .build();
    // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened, for
    // example by a "call_end" message or the timeout.
    notification.flags |= Notification.FLAG_INSISTENT;
    NotificationManagerCompat.from(this).notify("call:" + callId, 2, notification);
  }
}
