package com.melnolia.crickets.cricketssounds.insectssounds;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

import static com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheService.*;

/**
 * Records a finished download in a cache file that is no longer current: in AUDIO_CACHE_FILENAME
 * it marks KEY downloaded at PATH and writes the file back. The map registered under that name is
 * used when there is one, so that it and the file agree; otherwise the file is read. It broadcasts
 * SAVED or ERROR with the extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * AudioCacheService starts it with startForegroundService.
 */
public class AudioCacheUpdater extends CacheTaskService {

  private static final String ACTION_SAVED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.broadcast.SAVED";
  private static final String ACTION_ERROR =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.broadcast.ERROR";
  private static final String ACTION_CANCELLED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.broadcast.CANCELLED";

  private static final int NOTIFICATION_ID = 3;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater", NOTIFICATION_ID);
  }

  @Override
  Intent cancelled(Intent request) {
    return new Intent(ACTION_CANCELLED).putExtras(request);
  }

  @Override
  void run(Intent request) {
    String fileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = request.getStringExtra(EXTRA_KEY);
    String action = ACTION_ERROR;
    try {
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      if(map == null) {
        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.read(openFileInput(fileName));
      }
      map.setPath(key, request.getStringExtra(EXTRA_PATH));
      map.setDownloaded(key, true);
      map.write(openFileOutput(fileName, MODE_PRIVATE));
      action = ACTION_SAVED;
    } catch(IOException | JSONException | IllegalArgumentException e) {
      // The action stays ERROR.
    }
    finish(request, new Intent(action).putExtras(request));
  }
}
