// Stand-in for Capacitor's PluginCall.
package com.getcapacitor;

import java.util.function.BiConsumer;

public class PluginCall {
  private static int lastId;
  /**
   * Counts up from 1 across the JVM here, whereas in Capacitor the page supplies the id.
   */
  private final String callbackId = String.valueOf(++lastId);
  private final JSObject data;
  // Takes the result, or null and the error, to the page.
  private final BiConsumer<JSObject, String> page;

  PluginCall(JSObject data, BiConsumer<JSObject, String> page) {
    this.data = data;
    this.page = page;
  }

  public String getCallbackId() {
    return callbackId;
  }

  public String getString(String name, String defaultValue) {
    return data.opt(name) instanceof String ? data.optString(name) : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    page.accept(result, null);
  }

  public void reject(String message) {
    page.accept(null, message);
  }
}
