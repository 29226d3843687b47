/*
 * Dismisses a call alert notification, found by the call id as its tag together with the one
 * shared notification id.
 */
package com.cylero.mobile;

import android.app.NotificationManager;
import android.content.Context;

public class CallAlert {
  // The id of every call alert, whose tag is the call id.
  static final int NOTIFICATION_ID = 1;

  // A null call id dismisses the untagged alert.
  public static void cancel(Context context, String callId) {
    context.getSystemService(NotificationManager.class).cancel(callId, NOTIFICATION_ID);
  }
}
