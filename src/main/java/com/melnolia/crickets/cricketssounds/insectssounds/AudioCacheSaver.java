package com.melnolia.crickets.cricketssounds.insectssounds;

import android.content.Intent;

import java.io.IOException;

import static com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheService.*;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, and broadcasts SAVED or ERROR with FILENAME. AudioCacheService starts it with
 * startForegroundService.
 */
public class AudioCacheSaver extends CacheTaskService {

  private static final String ACTION_SAVED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheSaver.broadcast.SAVED";
  private static final String ACTION_ERROR =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheSaver.broadcast.ERROR";
  private static final String ACTION_CANCELLED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheSaver.broadcast.CANCELLED";

  private static final int NOTIFICATION_ID = 2;

  public AudioCacheSaver() {
    super("AudioCacheSaver", NOTIFICATION_ID);
  }

  @Override
  Intent cancelled(Intent request) {
    return new Intent(ACTION_CANCELLED).putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
  }

  @Override
  void run(Intent request) {
    String fileName = request.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    String action = ACTION_ERROR;
    if(map != null) {
      try {
        map.write(openFileOutput(fileName, MODE_PRIVATE));
        // The file is there again, so a notfound_ mark left by a merge no longer holds.
        getSharedPreferences(PREFERENCES_FILE_KEY, MODE_PRIVATE).edit()
                .remove(STORAGE_NOTFOUND_OVERRIDE + fileName).apply();
        action = ACTION_SAVED;
      } catch(IOException e) {
        // The action stays ERROR.
      }
    }
    finish(request, new Intent(action).putExtra(EXTRA_FILENAME, fileName));
  }
}
