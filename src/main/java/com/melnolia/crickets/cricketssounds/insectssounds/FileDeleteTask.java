package com.melnolia.crickets.cricketssounds.insectssounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its callback on the main thread whether every file
 * went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onResult(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for(String path : paths) {
      if(!new File(path).delete()) deleted = false;
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if(callback != null) callback.onResult(result);
  }
}
