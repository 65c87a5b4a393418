// Stand-in for Firebase Cloud Messaging's client (Google's push service can't be had here): this
// installation's registration token, made on first use and kept until deleteToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging instance = new FirebaseMessaging();
  private String token;

  public static FirebaseMessaging getInstance() {
    return instance;
  }

  public synchronized Task<String> getToken() {
    if (token == null) token = UUID.randomUUID().toString().replace("-", "");
    // The task is already complete here, while Firebase's may complete later.
    return Tasks.forResult(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return Tasks.forResult(null);
  }
}
