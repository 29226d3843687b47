package com.cylero.mobile;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.a1_2;
import com.getcapacitor.u0_2;
import com.getcapacitor.v0_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@g3.b_2(name = "MessageAttachment")
public class MessageAttachmentPlugin extends u0_2 {
  // Removes cached previews; without "all", only those older than one hour.
  private void clean(boolean all) {
    File[] files = new File(getContext().getCacheDir(), "message_previews").listFiles();

    if (files != null) {
      for (File file : files) {
        if (file.isFile() && (all || file.lastModified() < System.currentTimeMillis() - 3600000L)) {
          file.delete();
        }
      }
    }
  }

  @Override
  public void load() {
    clean(false);
  }

  @a1_2
  public void clear(v0_2 call) {
    clean(true);
    call.x();
  }

  @a1_2
  public void open(v0_2 call) {
    try {
      String encoded = call.p("dataBase64", "");
      // Characters outside the allowed set become underscores, so the name can hold no path
      // separator.
      String name = call.p("name", "attachment").replaceAll("[^a-zA-Z0-9._ -]", "_");
      String type = call.p("mimeType", "application/octet-stream");

      // Checked before decoding so an oversized string is rejected without allocating the bytes. 8
      // MiB encodes to 11,184,812 base64 characters, so 11,200,000 leaves slight room for line
      // breaks.
      if (encoded.length() > 11200000) {
        throw new IllegalArgumentException();
      }

      byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
      // Cap of 8 MiB (8,388,608 bytes) on the decoded attachment.
      if (bytes.length > 8388608) {
        throw new IllegalArgumentException();
      }

      File directory = new File(getContext().getCacheDir(), "message_previews");
      if (!directory.exists() && !directory.mkdir()) {
        throw new IOException();
      }

      // Only the newest preview is kept; earlier files go before the new one is written.
      File[] previous = directory.listFiles();
      if (previous != null) {
        for (File file : previous) {
          if (file.isFile()) {
            file.delete();
          }
        }
      }

      File file = new File(directory, System.currentTimeMillis() + "_" + name);

      try (FileOutputStream output = new FileOutputStream(file)) {
        output.write(bytes);
      }

      Uri uri = FileProvider.h(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        file
      );

      // The read grant lets the chosen viewer open the content URI without storage access of its
      // own.
      Intent view = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      getActivity().startActivity(Intent.createChooser(view, "Open message attachment"));
      call.x();
    } catch (Exception exception) {
      call.r(
        "Unable to open this attachment. Install a compatible document viewer or try again."
      );
    }
  }
}
