/*
 * Starts MainActivity and checks that the bridge came up with all four plugins on the server page
 * and that VoiceCapability answers as supported.
 */
package ro.dranolia.autostop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void startsTheBridgeWithTheFourPluginsOnTheServerPage() {
    start(new Intent(Intent.ACTION_MAIN));
    for (String plugin : new String[] {"DriverBackground", "NativePush", "NavigationBridge", "VoiceCapability"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    // The bridge's WebView loaded this origin, the one whose cookies the other tests set.
    assertEquals("https://rides.example", shadowOf(webView()).getLastLoadedUrl());
  }

  @Test
  public void voiceCapabilityIsSupported() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    JSONObject reply = call("VoiceCapability", "available", "{}");
    assertTrue(reply.getBoolean("success"));
    assertTrue(reply.getJSONObject("data").getBoolean("supported"));
  }
}
