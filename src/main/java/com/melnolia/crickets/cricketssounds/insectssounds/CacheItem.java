package com.melnolia.crickets.cricketssounds.insectssounds;

/**
 * One entry of an AudioCacheMap: where the sound is kept, whether it is downloaded, its status and
 * its download progress.
 */
public class CacheItem {

  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public String path = "";
  public boolean downloaded;
  public Status status = Status.READY;
  public int progress;

  /**
   * A blank item: no path, not downloaded, READY. AudioCacheMap.getItem gives one for a URI it
   * does not hold.
   */
  public static CacheItem empty() { return new CacheItem(); }
}
