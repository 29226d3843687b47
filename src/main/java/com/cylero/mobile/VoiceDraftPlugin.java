package com.cylero.mobile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.a1_2;
import com.getcapacitor.j0_2;
import com.getcapacitor.r0_2;
import com.getcapacitor.u0_2;
import com.getcapacitor.v0_2;

import g3.c_2;
import g3.d_2;

import java.util.ArrayList;

@g3.b_2(
  name = "VoiceDraft",
  permissions = {
    @c_2(
      alias = "microphone",
      strings = { android.Manifest.permission.RECORD_AUDIO }
    )
  }
)
public class VoiceDraftPlugin extends u0_2 {
  private SpeechRecognizer recognizer;
  private v0_2 pending;
  // Non-null while a microphone permission request is outstanding; start refuses a second attempt
  // meanwhile.
  private String permissionOwner;
  // Set by cancel and cleared only by start, so a cancel during the permission request or before
  // listen runs stops dictation from beginning.
  private boolean cancelled;

  // Releases the recognizer and settles the pending call with either text or an error.
  private void finish(String text, String error) {
    // The pending call is taken and cleared first, so a later finish, e.g. onError after cancel,
    // settles nothing twice.
    v0_2 call = pending;
    pending = null;

    if (recognizer != null) {
      recognizer.destroy();
      recognizer = null;
    }

    if (call == null) {
      return;
    }

    if (error != null) {
      call.r(error);
      return;
    }

    j0_2 result = new j0_2();
    result.m("text", text);
    call.y(result);
  }

  private void listen(v0_2 call) {
    getActivity().runOnUiThread(() -> {
      // Rechecked on the UI thread because two starts can both pass the check in start before
      // either sets pending.
      if (pending != null) {
        call.r("Dictation is already in progress.");
        return;
      }
      // cancel may run between start and this runnable. The on-device recognizer needs API 31.
      if (cancelled || Build.VERSION.SDK_INT < 31) {
        call.r("On-device dictation unavailable.");
        return;
      }

      // Set before creating the recognizer so a failure in the try block is reported through
      // finish.
      pending = call;

      try {
        recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(
          new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
              notifyListeners("ready", new j0_2());
            }

            @Override
            public void onEndOfSpeech() { }

            @Override
            public void onError(int errorCode) {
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
              // An empty match list resolves with an empty string, not an error.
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

  @a1_2
  public void start(v0_2 call) {
    cancelled = false;
    if (
      Build.VERSION.SDK_INT < 31 ||
      !SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())
    ) {
      call.r("On-device dictation is unavailable on this phone. Type your note instead.");
      return;
    }

    if (pending != null || permissionOwner != null) {
      call.r("Dictation is already in progress.");
      return;
    }

    if (getPermissionState("microphone") != r0_2.GRANTED) {
      permissionOwner = call.f();
      requestPermissionForAlias("microphone", call, "permissionResult");
      return;
    }

    listen(call);
  }

  @d_2
  private void permissionResult(v0_2 call) {
    // Answers after cancel cleared the owner, or for a different call, are refused.
    if (permissionOwner == null || !permissionOwner.equals(call.f())) {
      call.r("Dictation cancelled.");
      return;
    }

    permissionOwner = null;
    if (cancelled) {
      call.r("Dictation cancelled.");
    } else if (getPermissionState("microphone") != r0_2.GRANTED) {
      call.r("Microphone permission was not granted. Typing remains available.");
    } else {
      listen(call);
    }
  }

  @a1_2
  public void stop(v0_2 call) {
    getActivity().runOnUiThread(() -> {
      if (recognizer != null) {
        // Capture ends but the result still arrives through onResults, which calls finish.
        recognizer.stopListening();
      }
      call.x();
    });
  }

  @a1_2
  public void cancel(v0_2 call) {
    cancelled = true;
    permissionOwner = null;
    getActivity().runOnUiThread(() -> {
      if (recognizer != null) {
        recognizer.cancel();
      }
      finish(null, "Dictation cancelled. Nothing was saved.");
      call.x();
    });
  }

  @Override
  protected void handleOnPause() {
    // Checked here to skip posting when idle, and again inside because the recognizer may be gone
    // by then.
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
    if (recognizer != null) {
      recognizer.destroy();
    }
    recognizer = null;
    pending = null;
  }
}
