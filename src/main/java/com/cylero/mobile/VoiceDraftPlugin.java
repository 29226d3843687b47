/*
 * Provides one-shot on-device dictation on Android 12 and newer. start checks support and
 * concurrency and may request microphone access. The permission result then leads to listen, which
 * starts a recognizer on the UI thread. Recognizer results and errors, cancel and pause all settle
 * through finish. finish is the single place that clears the pending call and destroys the
 * recognizer. The fields shared by these paths allow only one session or permission prompt at a
 * time.
 */
package com.cylero.mobile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
  name = "VoiceDraft",
  permissions = {
    @Permission(
      alias = "microphone",
      strings = { android.Manifest.permission.RECORD_AUDIO }
    )
  }
)
public class VoiceDraftPlugin extends Plugin {
  // Exists only between listen and finish.
  private SpeechRecognizer recognizer;
  // The start call waiting for a transcript.
  private PluginCall pending;
  // Callback id of the start call waiting on the microphone prompt; while set, new starts are
  // refused.
  private String permissionOwner;
  // Set by cancel and reset by start; checked after the prompt and in listen so a cancel during
  // the prompt stops listening from starting.
  private boolean cancelled;

  // Releases the recognizer and settles the pending call with either text or an error.
  private void finish(String text, String error) {
    // Clearing pending first makes a second finish, such as onError after cancel, leave the
    // already settled call alone.
    PluginCall call = pending;
    pending = null;

    if (recognizer != null) {
      recognizer.destroy();
      recognizer = null;
    }

    if (call == null) {
      return;
    }

    if (error != null) {
      call.reject(error);
      return;
    }

    JSObject result = new JSObject();
    result.put("text", text);
    call.resolve(result);
  }

  private void listen(PluginCall call) {
    // SpeechRecognizer must be created and driven on the main thread, and the shared fields are
    // read here too.
    getActivity().runOnUiThread(() -> {
      if (pending != null) {
        call.reject("Dictation is already in progress.");
        return;
      }
      // Repeated because cancel may land between the permission grant and this runnable.
      if (cancelled || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        call.reject("On-device dictation unavailable.");
        return;
      }

      // Set before creation so the catch below can reject this call through finish.
      pending = call;

      try {
        recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(
          new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
              notifyListeners("ready", new JSObject());
            }

            @Override
            public void onEndOfSpeech() { }

            @Override
            public void onError(int errorCode) {
              // Error code 7, for example, gives "On-device dictation stopped (7)." followed by
              // the advice.
              finish(
                null,
                "On-device dictation stopped (" +
                errorCode +
                "). Review or type your note; nothing was saved."
              );
            }

            @Override
            public void onResults(Bundle results) {
              ArrayList<String> matches = results.getStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION
              );
              // The first match is the top candidate; no matches resolve with empty text rather
              // than an error.
              finish(
                matches == null || matches.isEmpty() ? "" : matches.get(0),
                null
              );
            }

            @Override
            public void onPartialResults(Bundle partialResults) { }

            @Override
            public void onEvent(int eventType, Bundle params) { }

            @Override
            public void onBeginningOfSpeech() { }

            @Override
            public void onRmsChanged(float rmsdB) { }

            @Override
            public void onBufferReceived(byte[] buffer) { }
          }
        );

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
          RecognizerIntent.EXTRA_LANGUAGE_MODEL,
          RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        );
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        // Partial results are off, matching the empty onPartialResults handler.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        recognizer.startListening(intent);
      } catch (Exception exception) {
        finish(
          null,
          "On-device dictation could not start. Type your note instead."
        );
      }
    });
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Lets an earlier cancel stop blocking a new session.
    cancelled = false;
    if (
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      !SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())
    ) {
      call.reject("On-device dictation is unavailable on this phone. Type your note instead.");
      return;
    }

    if (pending != null || permissionOwner != null) {
      call.reject("Dictation is already in progress.");
      return;
    }

    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      // Recorded so permissionResult can tell whether the prompt still belongs to a live start;
      // cancel clears it.
      permissionOwner = call.getCallbackId();
      requestPermissionForAlias("microphone", call, "permissionResult");
      return;
    }

    listen(call);
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    // The owner is gone after cancel or differs, so this prompt result is not acted on.
    if (permissionOwner == null || !permissionOwner.equals(call.getCallbackId())) {
      call.reject("Dictation cancelled.");
      return;
    }

    permissionOwner = null;
    if (cancelled) {
      call.reject("Dictation cancelled.");
    } else if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("Microphone permission was not granted. Typing remains available.");
    } else {
      listen(call);
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // stopListening only ends capture; the start call settles later via onResults or onError,
    // while stop resolves at once.
    getActivity().runOnUiThread(() -> {
      if (recognizer != null) {
        recognizer.stopListening();
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    // Set before posting so a permission result or a queued listen sees the cancel.
    cancelled = true;
    permissionOwner = null;
    getActivity().runOnUiThread(() -> {
      if (recognizer != null) {
        recognizer.cancel();
      }
      finish(null, "Dictation cancelled. Nothing was saved.");
      call.resolve();
    });
  }

  @Override
  protected void handleOnPause() {
    // Checked again inside because finish may clear the recognizer before the runnable runs.
    if (recognizer != null) {
      getActivity().runOnUiThread(() -> {
        if (recognizer != null) {
          recognizer.cancel();
        }
        finish(null, "Dictation interrupted. Nothing was saved.");
      });
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Unlike finish, this drops any pending start call without settling it.
    if (recognizer != null) {
      recognizer.destroy();
    }
    recognizer = null;
    pending = null;
  }
}
