package com.melnolia.crickets.cricketssounds.insectssounds;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheService.*;

/**
 * Reads the app's private file FILENAME into the map registered under that name, registering a new
 * one when there is none, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * MERGE_AND_DELETE flag it was started with. A name that AudioCacheService marked notfound_ is
 * not found.
 */
public class AudioCacheLoader extends CacheTaskService {

  private static final String ACTION_LOADED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.LOADED";
  private static final String ACTION_FILE_NOT_FOUND =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String ACTION_ERROR =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.ERROR";
  private static final String ACTION_CANCELLED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.CANCELLED";

  public AudioCacheLoader() {
    super("AudioCacheLoader", 0);
  }

  private static Intent report(String action, Intent request) {
    return new Intent(action)
            .putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME))
            .putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
  }

  @Override
  Intent cancelled(Intent request) {
    return report(ACTION_CANCELLED, request);
  }

  @Override
  void run(Intent request) {
    String fileName = request.getStringExtra(EXTRA_FILENAME);
    String action = ACTION_FILE_NOT_FOUND;
    boolean markedNotFound = getSharedPreferences(PREFERENCES_FILE_KEY, MODE_PRIVATE)
            .getBoolean(STORAGE_NOTFOUND_OVERRIDE + fileName, false);
    if(!markedNotFound) {
      try {
        AudioCacheMap registered = AudioCacheService.getCache(fileName);
        AudioCacheMap map = (registered != null ? registered
                : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        map.read(openFileInput(fileName));
        // A new map is registered only once the file has been read into it.
        if(registered == null) AudioCacheService.putCache(fileName, map);
        action = ACTION_LOADED;
      } catch(FileNotFoundException e) {
        action = ACTION_FILE_NOT_FOUND;
      } catch(IOException | JSONException | IllegalArgumentException e) {
        action = ACTION_ERROR;
      }
    }
    finish(request, report(action, request));
  }
}
