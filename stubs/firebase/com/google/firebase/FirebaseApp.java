// Stand-in for Firebase's FirebaseApp (Google's push service can't be had here): only getApps.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
  private static final FirebaseApp app = new FirebaseApp();

  /** One app when the app's resources hold the google-services id google_app_id, none otherwise. */
  public static List<FirebaseApp> getApps(Context context) {
    int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
    return id != 0 && !context.getString(id).isEmpty() ? Collections.singletonList(app) : Collections.emptyList();
  }
}
