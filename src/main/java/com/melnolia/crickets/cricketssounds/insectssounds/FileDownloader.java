/*
 * Downloads one file per request on the base service's worker thread. It sends DOWNLOADING, then
 * refuses a response other than 200 or a MIME type listed in UNACCEPTABLE_MIME_TYPES, then copies
 * the body to TO_PATH while sending throttled PROGRESS. It ends with DOWNLOADED or ERROR through
 * finish, which drops the result if onDestroy has already sent CANCELLED for the request. The
 * stopped flag, set by onDestroy, is checked between reads so that a stop breaks off the copy.
 */
package com.melnolia.crickets.cricketssounds.insectssounds;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import static com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheService.*;

/**
 * Fetches FROM_URI over HTTP into TO_PATH for AudioCacheService. Each broadcast carries the
 * extras of the request, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
 * go back to the service.
 */
public class FileDownloader extends CacheTaskService {

  private static final String ACTION_DOWNLOADING =
          "com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.DOWNLOADING";
  private static final String ACTION_PROGRESS =
          "com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.PROGRESS";
  private static final String ACTION_DOWNLOADED =
          "com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.DOWNLOADED";
  private static final String ACTION_ERROR =
          "com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.ERROR";
  private static final String ACTION_CANCELLED =
          "com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.CANCELLED";

  /**
   * PROGRESS is sent at most this often.
   */
  private static final long PROGRESS_INTERVAL_MS = 250;

  public FileDownloader() {
    super("FileDownloader", 0);
  }

  @Override
  Intent cancelled(Intent request) {
    return new Intent(ACTION_CANCELLED).putExtras(request);
  }

  @Override
  void run(Intent request) {
    String uriString = request.getStringExtra(EXTRA_FROM_URI);
    File file = new File(request.getStringExtra(EXTRA_TO_PATH));
    // DOWNLOADING goes through send, not finish, so it does not end the request and still goes out
    // even if the request is cancelled later.
    send(new Intent(ACTION_DOWNLOADING).putExtras(request));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uriString).openConnection();
      String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
      if(accept != null) connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      if(code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + ": " + uriString);
      String type = connection.getContentType();
      // Only the media type counts, so "Audio/MPEG; charset=x" becomes "audio/mpeg" and must match
      // an entry of the refused list exactly.
      String mimeType = (type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT));
      ArrayList<String> unacceptable =
              request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if(unacceptable != null && unacceptable.contains(mimeType)) {
        throw new IOException("Refused " + mimeType + ": " + uriString);
      }
      // getContentLength gives -1 when the length is unknown, and that becomes a total of 0.
      long totalBytes = Math.max(connection.getContentLength(), 0);
      long progressBytes = 0;
      // Starting at 0 makes the first chunk send PROGRESS; after that, another is sent only once
      // 250 ms have passed since the last one.
      long lastProgressTime = 0;
      try(InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[16384];
        // A read of 0 or -1 bytes also ends the copy, just as a stop does.
        for(int count; !stopped && (count = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, count);
          progressBytes += count;
          long now = System.currentTimeMillis();
          if(now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
            lastProgressTime = now;
            send(new Intent(ACTION_PROGRESS).putExtras(request)
                    .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                    .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
          }
        }
      }
      if(stopped) {
        // The service was stopped and has sent CANCELLED; the part that came is dropped.
        file.delete();
        // There is no finish here, because onDestroy has already sent CANCELLED and removed the
        // request.
        return;
      }
      finish(request, new Intent(ACTION_DOWNLOADED).putExtras(request));
    } catch(IOException e) {
      // Any error, a refusal included, removes the partial file before ERROR is sent with the
      // exception text.
      file.delete();
      finish(request, new Intent(ACTION_ERROR).putExtras(request)
              .putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
    } finally {
      if(connection != null) connection.disconnect();
    }
  }
}
