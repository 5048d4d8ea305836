package com.melnolia.crickets.cricketssounds.insectssounds;

import android.app.PendingIntent;

/**
 * The cache methods that AudioCacheService offers a client that binds to it. Every method works on
 * the service's current map.
 */
public interface AudioCacheApi {

  /**
   * Told of every status change of an entry of the current map.
   */
  interface StatusListener {
    void onStatusChanged(String uriString, CacheItem.Status status);
  }

  CacheItem getItem(String uriString);

  boolean contains(String uriString);

  boolean isDownloaded(String uriString);

  String getPath(String uriString);

  String getFileName(String uriString);

  String getCacheFolder();

  void setStatus(String uriString, CacheItem.Status status);

  void setProgress(String uriString, int value);

  void setProgress(String uriString, int value, CacheItem.Status status);

  void setDownloaded(String uriString, boolean exists);

  boolean download(String uriString, boolean overwrite, boolean autoPlay,
                   PendingIntent autoPlayIntent);

  boolean download(String uriString);

  boolean delete(String uriFileKey);
}
