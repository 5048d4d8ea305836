package com.melnolia.crickets.cricketssounds.insectssounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The base of the services that do the cache's background work: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Requests are done one at a time on a worker thread, and
 * each ends with one local broadcast: its result, or the service's CANCELLED when the service is
 * stopped before the request is done.
 */
abstract class CacheTaskService extends IntentService {

  private final Set<Intent> unfinished = Collections.synchronizedSet(new LinkedHashSet<Intent>());
  private final int notificationId;
  volatile boolean stopped;

  /**
   * A service that is started with startForegroundService gives the id of its notification, and
   * calls startForeground at once; others give 0.
   */
  CacheTaskService(String name, int notificationId) {
    super(name);
    this.notificationId = notificationId;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(notificationId != 0) {
      // The channel is the one that AudioCacheService makes.
      startForeground(notificationId, new NotificationCompat.Builder(this,
              AudioCacheService.NOTIFICATION_CHANNEL_ID)
              .setSmallIcon(android.R.drawable.stat_notify_sync)
              .setOnlyAlertOnce(true)
              .build());
    }
    if(intent != null) unfinished.add(intent);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected final void onHandleIntent(Intent request) {
    if(request != null && !stopped) run(request);
  }

  /**
   * Does one request and ends it with finish.
   */
  abstract void run(Intent request);

  /**
   * The broadcast for a request that the stop of the service cancelled.
   */
  abstract Intent cancelled(Intent request);

  /**
   * This sends the result of a request unless the request was cancelled first.
   */
  final void finish(Intent request, Intent result) {
    if(unfinished.remove(request)) send(result);
  }

  final void send(Intent broadcast) {
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
    ArrayList<Intent> requests;
    synchronized(unfinished) {
      requests = new ArrayList<>(unfinished);
      unfinished.clear();
    }
    for(Intent request : requests) send(cancelled(request));
  }
}
