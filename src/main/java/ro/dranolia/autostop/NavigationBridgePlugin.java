/*
 * Connects the web layer to shared text and to external navigation apps. Plain-text shares from
 * the launch intent or later intents are either pushed to a navigationShare listener or kept as
 * one pending text, which pendingShare returns and clears. providers reports which map apps are
 * installed, and launch opens an allowlisted map URL, preferring the chosen provider's app.
 */
package ro.dranolia.autostop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NavigationBridge")
public class NavigationBridgePlugin extends Plugin {
  private String pendingText;

  @Override
  public void load() { receiveShare(getActivity().getIntent()); }

  @Override
  protected void handleOnNewIntent(Intent intent) { receiveShare(intent); }

  private void receiveShare(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction()) || !"text/plain".equals(intent.getType())) return;
    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    // Removing the extra keeps a later reread of this intent from delivering the same text again.
    intent.removeExtra(Intent.EXTRA_TEXT);
    // Blank text and text longer than 4096 characters are dropped.
    if (text == null || text.trim().isEmpty() || text.length() > 4096) return;
    JSObject value = new JSObject(); value.put("text", text);
    // With no listener yet, only the latest share is kept, and any earlier pending text is
    // overwritten.
    if (hasListeners("navigationShare")) { pendingText = null; notifyListeners("navigationShare", value); }
    else pendingText = text;
  }

  @PluginMethod
  public void pendingShare(PluginCall call) {
    JSObject value = new JSObject(); if (pendingText != null) value.put("text", pendingText); pendingText = null; call.resolve(value);
  }

  private boolean installed(String packageName) {
    try { getContext().getPackageManager().getPackageInfo(packageName, 0); return true; }
    catch (PackageManager.NameNotFoundException ignored) { return false; }
  }

  @PluginMethod
  public void providers(PluginCall call) {
    JSObject value = new JSObject();
    value.put("WAZE", installed("com.waze"));
    value.put("GOOGLE_MAPS", installed("com.google.android.apps.maps"));
    // Apple Maps is always reported as missing on Android.
    value.put("APPLE_MAPS", false);
    call.resolve(value);
  }

  @PluginMethod
  public void launch(PluginCall call) {
    String url = call.getString("url", "");
    String provider = call.getString("provider", "");
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    boolean valid = "https".equals(uri.getScheme()) && (
      ("WAZE".equals(provider) && "www.waze.com".equals(host) && "/ul".equals(uri.getPath()))
      || ("GOOGLE_MAPS".equals(provider) && "www.google.com".equals(host) && uri.getPath() != null && uri.getPath().startsWith("/maps/"))
      || ("APPLE_MAPS".equals(provider) && "maps.apple.com".equals(host))
    );
    if (!valid || url.length() > 2048) { call.reject("Navigation URL not allowed"); return; }
    getActivity().runOnUiThread(() -> {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      String packageName = null;
      if ("WAZE".equals(provider)) packageName = "com.waze";
      else if ("GOOGLE_MAPS".equals(provider)) packageName = "com.google.android.apps.maps";
      // Pins the intent to the provider's app only when it is installed; otherwise the system
      // chooses a handler.
      if (packageName != null && installed(packageName)) intent.setPackage(packageName);
      try { getActivity().startActivity(intent); call.resolve(); }
      catch (ActivityNotFoundException preferredMissing) {
        // Fall back to any app (e.g. a browser) that can open the link
        try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)); call.resolve(); }
        catch (ActivityNotFoundException none) { call.reject("No navigation app or browser available"); }
      }
    });
  }
}
