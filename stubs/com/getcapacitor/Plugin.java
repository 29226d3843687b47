// Stand-in for Capacitor's Plugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {
  BridgeActivity bridge;

  public Context getContext() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge;
  }

  public void load() {}

  protected void handleOnPause() {}

  protected void handleOnDestroy() {}

  String getName() {
    return getClass().getAnnotation(CapacitorPlugin.class).name();
  }

  protected void notifyListeners(String eventName, JSObject data) {
    bridge.sendEvent(getName() + "." + eventName, data);
  }

  private String[] permissionStrings(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) {
        return permission.strings();
      }
    }
    return new String[0];
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissionStrings(alias)) {
      // Any ungranted permission gives PROMPT here, never DENIED or PROMPT_WITH_RATIONALE as in
      // Capacitor.
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.PROMPT;
      }
    }
    return PermissionState.GRANTED;
  }

  // The answer goes to the @PermissionCallback method callbackName.
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    bridge.requestPermissions(permissionStrings(alias), () -> {
      try {
        Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
        callback.setAccessible(true);
        callback.invoke(this, call);
      } catch (ReflectiveOperationException exception) {
        throw new IllegalStateException(exception);
      }
    });
  }
}
