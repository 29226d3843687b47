/*
 * Handles a broadcast by passing its "call_id" extra, which is null when absent, to
 * CallAlert.cancel.
 */
package com.cylero.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallAlertTimeoutReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    CallAlert.cancel(context, intent.getStringExtra("call_id"));
  }
}
