/*
 * Writes a base64 attachment from the web layer into a cache subdirectory and offers it to other
 * apps through a chooser. The app reads it with a FileProvider content URI and a read grant. Each
 * open first deletes the top-level files left by earlier opens. Loading the plugin removes files
 * older than one hour, and clear removes them all.
 */
package com.cylero.mobile;

import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "MessageAttachment")
public class MessageAttachmentPlugin extends Plugin {
  // Removes cached previews; without "all", only those older than one hour.
  private void clean(boolean all) {
    // listFiles returns null when the directory does not exist yet, hence the null check below.
    File[] files = new File(getContext().getCacheDir(), "message_previews").listFiles();

    if (files != null) {
      for (File file : files) {
        if (
          file.isFile() &&
          (all || file.lastModified() < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS)
        ) {
          file.delete();
        }
      }
    }
  }

  @Override
  public void load() {
    clean(false);
  }

  @PluginMethod
  public void clear(PluginCall call) {
    clean(true);
    call.resolve();
  }

  @PluginMethod
  public void open(PluginCall call) {
    try {
      String encoded = call.getString("dataBase64", "");
      // Slashes and other unlisted characters become underscores, so the name cannot point into
      // another directory; "a/b?.pdf" becomes "a_b_.pdf".
      String name = call.getString("name", "attachment").replaceAll("[^a-zA-Z0-9._ -]", "_");
      String type = call.getString("mimeType", "application/octet-stream");

      // Checked before decoding so oversized input is never decoded; 11,200,000 base64 characters
      // decode to at most 8,400,000 bytes, just above the 8 MiB cap below.
      if (encoded.length() > 11200000) {
        throw new IllegalArgumentException();
      }

      // Malformed base64 throws IllegalArgumentException, which the catch turns into a rejection.
      byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
      if (bytes.length > 8388608) {
        throw new IllegalArgumentException();
      }

      File directory = new File(getContext().getCacheDir(), "message_previews");
      // mkdir creates only this last level, which is enough because the cache directory already
      // exists.
      if (!directory.exists() && !directory.mkdir()) {
        throw new IOException();
      }

      // Earlier previews are removed so that only the newest top-level file stays; subdirectories
      // are left alone.
      File[] previous = directory.listFiles();
      if (previous != null) {
        for (File file : previous) {
          if (file.isFile()) {
            file.delete();
          }
        }
      }

      // The millisecond prefix keeps two attachments with the same name apart.
      File file = new File(directory, System.currentTimeMillis() + "_" + name);

      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(bytes);
      }

      // The authority must match a provider declared as package name plus ".fileprovider"; a file
      // outside its configured paths makes this throw, which ends in rejection.
      Uri uri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        file
      );

      // The read grant lets the chosen viewer open the content URI without any storage permission
      // of its own.
      Intent view = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      getActivity().startActivity(Intent.createChooser(view, "Open message attachment"));
      call.resolve();
    } catch (Exception exception) {
      // Every failure gives this same message, and the exception itself is dropped.
      call.reject(
        "Unable to open this attachment. Install a compatible document viewer or try again."
      );
    }
  }
}
