/*
 * Checks the NativePush plugin together with AutostopMessagingService, which is built apart from
 * the activity. Pushes are delivered by calling onMessageReceived with a RemoteMessage built from
 * string pairs. Shown notifications are read from the shadowed NotificationManager by tag and id:
 * an alert uses its notificationId as tag with id 1, and a call uses call: plus its callId with id
 * 2. Pausing the activity clears NativePushPlugin.appVisible, which decides whether the open
 * conversation is alerted.
 */
package ro.dranolia.autostop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class NativePushTest extends AppTest {
  private AutostopMessagingService service;
  private ShadowNotificationManager notifications;

  @Before
  public void startApp() {
    start(new Intent(Intent.ACTION_MAIN));
    service = Robolectric.buildService(AutostopMessagingService.class).create().get();
    notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /** Grants the notification permission and signs account u1 in. */
  private void signIn() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    call("NativePush", "setAccount", "{userId: 'u1'}");
  }

  private JSONObject status() throws Exception {
    return call("NativePush", "status", "{}").getJSONObject("data");
  }

  /** Delivers a data message as the push service does; pairs are key, value, key, value. */
  private void receive(String... pairs) {
    Bundle data = new Bundle();
    // An odd number of arguments makes the last key read past the end and throw.
    for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
    service.onMessageReceived(new RemoteMessage(data));
  }

  private void alert(String url, String notificationId, String body) {
    receive("recipientId", "u1", "title", "Mesaj nou", "body", body, "url", url, "notificationId", notificationId);
  }

  @Test
  public void enableRegistersATokenThatStatusKeeps() throws Exception {
    signIn();
    // The permission was already granted by signIn, so enable reports state TOKEN with a token
    // even though prompt is false.
    JSONObject enabled = call("NativePush", "enable", "{prompt: false}").getJSONObject("data");
    assertEquals("TOKEN", enabled.getString("state"));
    assertFalse(enabled.getString("token").isEmpty());
    assertEquals(enabled.getString("token"), status().getString("token"));
  }

  @Test
  public void withoutPermissionStatusIsDeniedAndHidesTheToken() throws Exception {
    // The token arrives but the notification permission was never granted, so status reports
    // DENIED and leaves the token out.
    service.onNewToken("t1");
    JSONObject status = status();
    assertEquals("DENIED", status.getString("state"));
    assertFalse(status.has("token"));
  }

  @Test
  public void aNewTokenReachesTheChangedListener() throws Exception {
    // Listener events are sent under the id of the addListener call, which is how the reply is
    // matched to it.
    String listener = post("NativePush", "addListener", "{eventName: 'changed'}");
    service.onNewToken("t2");
    settle();
    assertEquals(listener, reply().getString("callbackId"));
  }

  @Test
  public void signingOutDropsTokenTapAndNotifications() throws Exception {
    signIn();
    call("NativePush", "enable", "{prompt: false}");
    alert("/chats/c9", "n1", "Salut");
    // Hands the alert's tap intent to the activity, so a pending tap exists before signing out.
    controller.newIntent(shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent());
    // An empty userId signs the account out; afterwards the tap and the shown alert are gone and
    // status has no token state.
    call("NativePush", "setAccount", "{userId: ''}");
    JSONObject status = status();
    assertEquals("REGISTERING", status.getString("state"));
    assertFalse(status.has("navigation"));
    assertEquals(0, notifications.size());
  }

  @Test
  public void anAlertForTheAccountIsShownAndReplacedByItsId() throws Exception {
    signIn();
    alert("/chats/c9", "n1", "Salut");
    // The same notificationId replaces the earlier alert instead of adding one.
    alert("/chats/c9", "n1", "Salut din nou");
    assertEquals(1, notifications.size());
    Notification shown = notifications.getNotification("n1", 1);
    assertEquals("Mesaj nou", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Salut din nou", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat_autostop, shown.getSmallIcon().getResId());
    assertEquals("autostop_alerts_v1", shown.getChannelId());
    // A message for another recipient is dropped, so the count stays at one.
    receive("recipientId", "u2", "url", "/chats/c9", "notificationId", "n2");
    assertEquals(1, notifications.size());
  }

  @Test
  public void theOpenConversationGetsNoAlertWhileTheAppIsVisible() throws Exception {
    signIn();
    call("NativePush", "setOpenConversation", "{conversationId: 'c1'}");
    alert("/chats/c1", "n3", "Salut");
    assertEquals(0, notifications.size());
    // Pausing clears appVisible, so the same alert for the open conversation is now shown.
    controller.pause();
    alert("/chats/c1", "n3", "Salut");
    assertEquals(1, notifications.size());
  }

  @Test
  public void aCallRingsUntilItsCallEnd() throws Exception {
    signIn();
    // A callId with a space is rejected and rings nothing.
    receive("recipientId", "u1", "type", "call", "callId", "k 1");
    assertEquals(0, notifications.size());
    receive("recipientId", "u1", "type", "call", "callId", "k1");
    assertEquals("autostop_calls_v1", notifications.getNotification("call:k1", 2).getChannelId());
    receive("recipientId", "u1", "type", "call_end", "callId", "k1");
    // call_end cancels the ringing notification under the same tag.
    assertNull(notifications.getNotification("call:k1", 2));
  }

  @Test
  public void tappingAnAlertHandsItsTargetToTheNextStatusOnce() throws Exception {
    signIn();
    alert("/chats/c9", "n1", "Salut");
    // Sending the content intent starts MainActivity; newIntent then delivers it as Android would
    // to the running activity, where rememberTap keeps it.
    notifications.getNotification("n1", 1).contentIntent.send();
    Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    controller.newIntent(tap);
    JSONObject navigation = status().getJSONObject("navigation");
    assertEquals("/chats/c9", navigation.getString("url"));
    assertEquals("u1", navigation.getString("recipientId"));
    // Reading the tap consumes it, so the next status has none.
    assertFalse(status().has("navigation"));
  }
}
