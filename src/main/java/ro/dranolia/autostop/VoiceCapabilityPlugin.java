/*
 * Reports voice support to the web layer as always available, without checking anything on the
 * device.
 */
package ro.dranolia.autostop;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VoiceCapability")
public class VoiceCapabilityPlugin extends Plugin {
  @PluginMethod
  public void available(PluginCall call) {
    JSObject value = new JSObject();
    value.put("supported", true);
    call.resolve(value);
  }
}
