/*
 * Drives the plugins through the bridge as the page would, and checks the outcomes in the order
 * they were recorded. Each test gets a fresh MainActivity, its preview cache folder and an
 * outcomes list that call appends to as calls settle. Permission prompts are answered by hand with
 * answer, and speech is played through the latest shadow recognizer. Tests compare the whole
 * outcomes list, so both the order and the count of resolutions and rejections matter.
 */
package com.cylero.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * JUnit makes a new instance per test, so each test starts with its own activity and freshly
   * loaded plugins.
   */
  private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = app.get();
  private final File previews = new File(activity.getCacheDir(), "message_previews");
  // Each outcome, an error by its first sentence.
  private final List<String> outcomes = new ArrayList<>();

  private void call(String plugin, String method, String options) throws Exception {
    // An outcome is added only when the call settles, so a call still waiting adds nothing until
    // it is answered.
    activity.callPlugin(plugin, method, new JSObject(options), (result, error) ->
      outcomes.add(method + " " + (error == null ? result : error.split("\\.")[0]))
    );
  }

  private void dictation(String method) throws Exception {
    call("VoiceDraft", method, "{}");
  }

  private ShadowSpeechRecognizer recognizer() {
    // Only the most recently created recognizer can be driven through this.
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  // The user answers the prompt.
  private void answer(boolean granted) {
    if (granted) {
      shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }
    // The next started activity is the permission request, and receiving its result reaches
    // onRequestPermissionsResult with that request's code.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 0, null);
  }

  private void hear(String... matches) {
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(matches)));
    // Matches are given best first; the tests expect only the first to become the text.
    recognizer().triggerOnResults(results);
  }

  @Test
  public void openAndClear() throws Exception {
    // Bad base64 and the oversized payload below must both reject with the same message and start
    // nothing.
    call("MessageAttachment", "open", "{dataBase64: 'not base64!'}");
    // 8 MiB and a byte, decoded.
    call("MessageAttachment", "open", "{dataBase64: '" + "A".repeat(11184812) + "'}");
    assertEquals(null, shadowOf(activity).getNextStartedActivity());

    // Only one preview remains after the next open, so this earlier file is gone by then.
    call("MessageAttachment", "open", "{dataBase64: 'b2xk'}");
    call("MessageAttachment", "open", "{dataBase64: 'aGk=', name: '../a?.pdf', mimeType: 'application/pdf'}");
    String[] names = previews.list();
    // The varying leading digits are stripped; the rest is an underscore and the name with '/' and
    // '?' turned to '_', so "../a?.pdf" becomes ".._a_.pdf".
    assertEquals("1 _.._a_.pdf", names.length + " " + names[0].replaceAll("^\\d+", ""));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // toUri leaves out ACTION_VIEW alone; 0x1 is FLAG_GRANT_READ_URI_PERMISSION.
    assertEquals(
      "content://com.cylero.mobile.fileprovider/message_previews/" + names[0] +
      "#Intent;type=application/pdf;launchFlags=0x1;end",
      view.toUri(0)
    );
    // Reading through the content URI checks that the provider serves the decoded bytes of the
    // second open.
    assertEquals("hi", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));

    call("MessageAttachment", "clear", "{}");
    // Clear empties the folder but keeps it, since list() gives an array and not null.
    assertEquals(0, previews.list().length);
    String rejected = "open Unable to open this attachment";
    assertEquals(List.of(rejected, rejected, "open {}", "open {}", "clear {}"), outcomes);
  }

  @Test
  public void startDeletesPreviewsOlderThanAnHour() throws Exception {
    previews.mkdir();
    new File(previews, "old").createNewFile();
    // 3601000 ms is an hour and one second, just past the limit, while "new" keeps the current
    // time.
    new File(previews, "old").setLastModified(System.currentTimeMillis() - 3601000);
    new File(previews, "new").createNewFile();

    // Setting up another activity loads the plugins again, and that start is what prunes the
    // folder.
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(List.of("new"), List.of(previews.list()));
  }

  @Test
  public void dictationRejections() throws Exception {
    dictation("start");
    answer(false);
    // This start waits on a second prompt; cancel resolves at once, but the start is rejected as
    // cancelled only when that prompt is answered, so cancel is recorded first.
    dictation("start");
    dictation("cancel");
    answer(true);
    dictation("start");
    // A second start while the first is listening is rejected at once and leaves the first
    // running.
    dictation("start");
    // ERROR_NO_MATCH is 7, the number the first start's rejection shows in brackets.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    dictation("start");

    assertEquals(List.of(
      "start Microphone permission was not granted",
      "cancel {}",
      "start Dictation cancelled",
      "start Dictation is already in progress",
      "start On-device dictation stopped (7)",
      "start On-device dictation is unavailable on this phone"
    ), outcomes);
  }

  @Test
  public void dictateStopCancelAndLeave() throws Exception {
    // The ready event arrives with empty data and is recorded as "ready {}".
    activity.addListener("VoiceDraft", "ready", data -> outcomes.add("ready " + data));
    dictation("start");
    answer(true);
    recognizer().triggerOnReadyForSpeech(new Bundle());
    hear("buy milk", "by milk");
    dictation("start");
    // Stop resolves at once; the start resolves only when the results below arrive.
    dictation("stop");
    // No matches give an empty text, not a rejection.
    hear();
    dictation("start");
    // A listening start is rejected before cancel resolves, the reverse of the order seen during a
    // prompt.
    dictation("cancel");
    dictation("start");
    // Leaving the app rejects a start as interrupted; only one such rejection is expected across
    // pause and destroy.
    app.pause();
    dictation("start");
    app.destroy();

    assertEquals(List.of(
      "ready {}", "start {\"text\":\"buy milk\"}", "stop {}", "start {\"text\":\"\"}",
      "start Dictation cancelled", "cancel {}", "start Dictation interrupted"
    ), outcomes);
    // Destroying the activity also destroys the latest recognizer.
    assertEquals(true, recognizer().isDestroyed());
  }

  @Test
  public void callAlertTimeOut() {
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // Three alerts under one id, told apart by tag, with null as the untagged one.
    for (String callId : new String[] { "a", "b", null }) {
      manager.notify(callId, CallAlert.NOTIFICATION_ID, new Notification());
    }

    activity.sendBroadcast(new Intent(activity, CallAlertTimeoutReceiver.class).putExtra("call_id", "a"));
    // Without a call_id extra the untagged alert is the one dismissed, since only "b" is left
    // after both.
    activity.sendBroadcast(new Intent(activity, CallAlertTimeoutReceiver.class));
    // Robolectric delivers the broadcasts only when the main looper runs.
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(1, shadowOf(manager).size());
    assertEquals("b", shadowOf(manager).getActiveNotifications()[0].getTag());
  }
}
