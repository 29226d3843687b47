// Stand-in for Capacitor's BridgeActivity; the page's side is callPlugin and addListener.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final Map<String, Consumer<JSObject>> listeners = new HashMap<>();
  private final List<Runnable> permissionAnswers = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    try {
      Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
      plugin.bridge = this;
      plugins.put(plugin.getName(), plugin);
    } catch (ReflectiveOperationException exception) {
      throw new IllegalStateException(exception);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    plugins.values().forEach(Plugin::load);
  }

  public void callPlugin(String plugin, String method, JSObject options, BiConsumer<JSObject, String> page)
    throws ReflectiveOperationException {
    Plugin target = plugins.get(plugin);
    Method called = target == null ? null : target.getClass().getMethod(method, PluginCall.class);
    if (called == null || !called.isAnnotationPresent(PluginMethod.class)) {
      throw new NoSuchMethodException(plugin + "." + method);
    }
    // Runs the plugin method at once on the caller's thread, whereas Capacitor posts plugin calls
    // to a background thread.
    called.invoke(target, new PluginCall(options, page));
  }

  public void addListener(String plugin, String event, Consumer<JSObject> listener) {
    listeners.merge(plugin + "." + event, listener, Consumer::andThen);
  }

  void sendEvent(String key, JSObject data) {
    listeners.getOrDefault(key, ignored -> {}).accept(data);
  }

  void requestPermissions(String[] permissions, Runnable answer) {
    permissionAnswers.add(answer);
    requestPermissions(permissions, permissionAnswers.size() - 1);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    permissionAnswers.get(requestCode).run();
  }

  @Override
  protected void onPause() {
    super.onPause();
    plugins.values().forEach(Plugin::handleOnPause);
  }

  @Override
  protected void onDestroy() {
    plugins.values().forEach(Plugin::handleOnDestroy);
    super.onDestroy();
  }
}
