/*
 * Hosts the Capacitor web page with four native plugins and feeds NativePushPlugin its static
 * state: each intent that reaches onNewIntent goes to rememberTap, and appVisible follows resume
 * and pause.
 */
package ro.dranolia.autostop;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registration comes before super.onCreate, which starts the bridge that loads these plugins.
    registerPlugin(DriverBackgroundPlugin.class);
    registerPlugin(NativePushPlugin.class);
    registerPlugin(NavigationBridgePlugin.class);
    registerPlugin(VoiceCapabilityPlugin.class);
    super.onCreate(savedInstanceState);
  }

  // BridgeActivity also hands the starting intent here once the bridge is up.
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    NativePushPlugin.rememberTap(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    NativePushPlugin.appVisible = true;
  }

  @Override
  public void onPause() {
    super.onPause();
    NativePushPlugin.appVisible = false;
  }
}
