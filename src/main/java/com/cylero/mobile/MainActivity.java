/*
 * Starts the Capacitor bridge with the attachment and dictation plugins, registered before
 * super.onCreate so they are loaded with it.
 */
package com.cylero.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(MessageAttachmentPlugin.class);
    registerPlugin(VoiceDraftPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
