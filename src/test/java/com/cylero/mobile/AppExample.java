/*
 * Replays a script of page calls against a running MainActivity under Robolectric and prints each
 * outcome. Each line starts with Plugin.method and carries JSON options from its first brace;
 * addListener lines subscribe to the named event, and later events are printed as they arrive.
 * After every line it prints the next started activity and the preview cache contents, so the
 * output traces what each call did.
 */
package com.cylero.mobile;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: launches the app and does the web page's part, line by line of the file -Dcalls names.
@RunWith(RobolectricTestRunner.class)
public class AppExample {

  @Test
  public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    File previews = new File(activity.getCacheDir(), "message_previews");
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      String call = line.split(" ")[0];
      try {
        String[] names = call.split("\\.");
        // A line with no brace makes indexOf give -1, and substring then throws, so the catch
        // below prints it as an error.
        JSObject options = new JSObject(line.substring(line.indexOf('{')));
        if (names[1].equals("addListener")) {
          String event = options.getString("eventName");
          activity.addListener(names[0], event, data -> System.out.println(names[0] + " event " + event + " " + data));
          continue;
        }
        // An array so the lambda can set it; a call not settled when callPlugin returns is printed
        // as pending, and its later outcome prints when it comes.
        boolean[] settled = { false };
        activity.callPlugin(names[0], names[1], options, (result, error) -> {
          settled[0] = true;
          System.out.println(call + (error == null ? " resolved " + result : " rejected " + error));
        });
        if (!settled[0]) {
          System.out.println(call + " pending");
        }
      } catch (Exception exception) {
        System.out.println(call + " error " + exception);
      }
      // Runs after errors too; getNextStartedActivity takes the intent off the queue, so each
      // started activity is printed once.
      System.out.println("  started " + shadowOf(activity).getNextStartedActivity() + ", previews " + Arrays.toString(previews.list()));
    }
  }
}
