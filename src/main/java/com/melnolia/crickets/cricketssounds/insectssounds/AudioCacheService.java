/*
 * Keeps an in-memory audio download cache for each backing file name and drives downloads,
 * deletions, saves and loads by starting helper services. It then updates its state from their
 * local broadcasts. The current map is held in cache, and other maps live in the static caches
 * table under their file names. A download marks its item QUEUED, raises one shared foreground
 * notification, starts FileDownloader, and records the URI in pendingDownloads.
 * FileDownloaderReceiver and AudioCacheUpdaterReceiver update items, re-broadcast results and
 * lower activeDownloadCount. At zero they save the current map if it changed since the last
 * acknowledged save, then leave the foreground. onCreate must register the receivers before any
 * helper replies can be handled, and onDestroy unregisters them before the final save.
 */
package com.melnolia.crickets.cricketssounds.insectssounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A foreground service that manages multiple file download and storage caches
 * and provides interfaces for caching operations.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Command actions read by onStartCommand; each of them, and any unknown action, ends with
   * START_NOT_STICKY.
   */
  private static final String ACTION_START =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.action.START";
  private static final String ACTION_SAVE_CACHE =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_SET_ITEM =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.action.SET_ITEM";
  private static final String ACTION_DOWNLOAD =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.action.DOWNLOAD";
  private static final String ACTION_DELETE =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.action.DELETE";
  /**
   * Not handled by onStartCommand; it is the action of the intent sent to AudioCacheUpdater when a
   * finished download was tagged with a cache other than the current one.
   */
  private static final String ACTION_SET_DOWNLOADED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.action.SET_DOWNLOADED";

  /**
   * Actions of the local broadcasts this service sends through localBroadcastManager; each
   * broadcast carries category DEFAULT.
   */
  private static final String ACTION_STATUS_CHANGE =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.broadcast.STATUS_CHANGE";
  private static final String ACTION_ALREADY_IN_CACHE =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.broadcast.ALREADY_IN_CACHE";
  private static final String ACTION_DOWNLOADED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.broadcast.DOWNLOADED";
  private static final String ACTION_DOWNLOADING =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.broadcast.DOWNLOADING";
  private static final String ACTION_DELETED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.broadcast.DELETED";
  private static final String ACTION_ERROR =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.broadcast.ERROR";
  private static final String ACTION_LOADED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.broadcast.LOADED";
  private static final String ACTION_CANCELLED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.broadcast.CANCELLED";
  private static final String ACTION_SAVED =
          "com.melnolia.crickets.cricketssounds.insectssounds.AudioCache.broadcast.SAVED";

  /**
   * Extra keys used in command intents, helper-service intents and broadcasts. EXTRA_FROM_URI and
   * EXTRA_KEY carry an item's URI key, and EXTRA_TO_PATH and EXTRA_PATH carry its local file path.
   */
  private static final String EXTRA_STATUS =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.STATUS";
  private static final String EXTRA_FILE =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.FILE";
  static final String EXTRA_FROM_URI =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.FROM_URI";
  static final String EXTRA_TO_PATH =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.TO_PATH";
  static final String EXTRA_FILENAME =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.FILENAME";
  static final String EXTRA_ERROR_MESSAGE =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.ERROR_MESSAGE";
  static final String EXTRA_ACCEPT_HEADER =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.ACCEPT_HEADER";
  private static final String EXTRA_AUTOPLAY =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.AUTOPLAY";
  static final String EXTRA_AUDIO_CACHE_FILENAME =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_TIMESTAMP =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.TIMESTAMP";
  private static final String EXTRA_AUTOPLAY_INTENT =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.AUTOPLAY_INTENT";
  private static final String EXTRA_OVERWRITE =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.OVERWRITE";
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_ONLY_IF_CHANGED =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.ONLY_IF_CHANGED";
  static final String EXTRA_PROGRESS_BYTES =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.PROGRESS_BYTES";
  static final String EXTRA_TOTAL_BYTES =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.TOTAL_BYTES";
  static final String EXTRA_KEY =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.KEY";
  static final String EXTRA_PATH =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.PATH";
  /**
   * When set on a loader broadcast, the loaded file is merged into the current map, deleted from
   * storage and marked not found, instead of becoming the current cache.
   */
  static final String EXTRA_MERGE_AND_DELETE =
          "com.melnolia.crickets.cricketssounds.insectssounds.extra.MERGE_AND_DELETE";

  /**
   * SharedPreferences file written by markNotFound, which stores true under
   * STORAGE_NOTFOUND_OVERRIDE followed by the cache file name.
   */
  static final String PREFERENCES_FILE_KEY = "AudioCacheService";
  static final String STORAGE_NOTFOUND_OVERRIDE = "notfound_";
  /**
   * Used both for the notification builder and for the channel created in onCreate on Android 8.0
   * and later, so the two must stay equal.
   */
  static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

  /**
   * While this is empty, saveCurrentCache and a SAVE_CACHE without a name start no save, because
   * startSaving ignores empty names.
   */
  String currentFileName = ""; // The cache currently being used (can be an empty string); this
  // is the file name to use as the backing store.

  private static final int DEFAULT_CACHE_SIZE = 1024;

  /**
   * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * URIs with a started download; set back to null whenever its last entry is removed, so every
   * reader checks for null first.
   */
  private Set<String> pendingDownloads;

  /**
   * Updated by statusBroadcaster on each status change and on a finished load. Example: a save
   * starts at 1000, a change comes at 1500, and SAVED arrives at 2000, so lastSaveTime becomes
   * 1000, which is below 1500, and the map still counts as unsaved.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime; // When the running save started; its SAVED makes this lastSaveTime.
  private String savingFileName; // Null or empty if not currently being saved; otherwise
  // the file name being saved.
  private String loadingFileName; // Null or empty if not currently being loaded; otherwise
  // the file name being loaded.
  private String queuedFileName = ""; // Null or empty if no load is queued; otherwise the
  // file name to load after the current save completes.
  private int activeDownloadCount;

  /**
   * Created and registered in onCreate only if still null, then unregistered and nulled in
   * onDestroy.
   */
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Built once and reused, so progress updates and new downloads all change the same notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Static, so the maps outlive a single service instance; created lazily in putCache as a
   * ConcurrentHashMap and keyed by backing file name.
   */
  private static Map<String, AudioCacheMap> caches;

  private AudioCacheApi.StatusListener statusListener;

  /*
   * Your service is considered to be an important part of the user experience,
   * and as such, must always display a notification so that the user know that
   * it is running. A foreground service must provide a notification for the
   * status bar, which is placed under the Ongoing heading, which means that the
   * notification cannot be dismissed unless the service is either stopped or
   * removed from the foreground.
   */
  private void showForegroundNotification(Notification notify) {
    // Each call counts one more active download; startForeground with the same id replaces the
    // existing notification, so concurrent downloads share one notification.
    activeDownloadCount++;
    startForeground(R.id.audio_download_notification, notify);
  }

  static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

  /**
   * The current map is saved only when a status change came after the start of the last
   * acknowledged save. This runs when active downloads drop to zero and in onDestroy.
   */
  private void saveCurrentCache() {
    if(hasUnsavedChanges()) {
      // Saves under currentFileName, so when that is empty startSaving does nothing.
      startSaving(currentFileName, cache);
    }
  }

  /**
   * Saves the current map under the given name without checking for changes; only a save already
   * running for the same name blocks it.
   */
  final void saveCache(String fileName) {
    startSaving(fileName, cache);
  }

  /**
   * Makes the map for fileName current. If no map is registered under that name, a blank map is
   * created, registered and filled by starting a load. Otherwise the registered map gets this
   * service's listeners, takes a merge of the outgoing map when asked and when the two are
   * different objects, and becomes current.
   */
  final void switchCache(String fileName, boolean merge) {
    AudioCacheMap newCache = getCache(fileName);
    if(newCache == null) {
      // Create a new, blank cache and load the file into it
      cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
      cache.statusListener = statusBroadcaster;
      putCache(fileName, cache);
      // The blank map is already current and registered before the load starts, so downloads
      // started meanwhile are recorded in it.
      startLoading(fileName);
    } else {
      newCache.deleteListener = deleteListener;
      newCache.statusListener = statusBroadcaster;
      // Comparing identities avoids merging a map into itself, which happens when LOADED hands
      // back the same map that was created here.
      if(merge && cache != null && newCache != cache) newCache.merge(cache);
      cache = newCache;
    }
    // Updated in both branches; later downloads tag their intents with this name, and
    // FileDownloaderReceiver treats broadcasts with the same tag as belonging to the current
    // cache.
    currentFileName = fileName;
  }

  /**
   * Tells listeners which cache file finished loading, or was merged when the load was a
   * merge-and-delete.
   */
  final void broadcastLoaded(String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastCancelled(String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sends ERROR with an empty EXTRA_FILE and no message, so listeners cannot tell which item
   * failed; used when no message or no item is known.
   */
  final void broadcastError() {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * ERROR broadcast naming the item or cache file and giving a readable message.
   */
  final void broadcastErrorMessage(String fileName, String message) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastIntent.putExtra(EXTRA_FILE, fileName);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Null-safe: a null set or a null name counts as not pending.
   */
  final boolean isPendingDownload(String fileName) {
    return (pendingDownloads != null && fileName != null
        && pendingDownloads.contains(fileName));
  }
  /**
   * Attached to each map this service makes current. A successful deletion is reported as DELETED
   * with key and path, and a failed one as ERROR with a message naming the path.
   */
  private AudioCacheMap.DeleteListener deleteListener =
          new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String key, String path, boolean deleted) {
              if(deleted) {
                broadcastDeleted(key, path);
              } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          };

  /**
   * Declared after deleteListener, so that field is already set when this initializer runs; placed
   * earlier it would receive null. The status listener is attached only in onCreate.
   */
  AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

  final void broadcastDeleted(String uriString, String filePath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_DELETED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FROM_URI, uriString);
    broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sent for a download that finished or was recorded by AudioCacheUpdater, pairing the URI with
   * its local file.
   */
  final void broadcastDownloaded(String uriString, String filePath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_DOWNLOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FROM_URI, uriString);
    broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sent instead of DOWNLOADED when download finds a finished file already on disk, so no
   * notification or downloader is started.
   */
  private void broadcastAlreadyInCache(String uriString, String filePath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ALREADY_IN_CACHE);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FROM_URI, uriString);
    broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * These AudioCacheApi methods delegate to the current map. After onDestroy sets cache to null,
   * setters do nothing and getters return an empty item, false or an empty string.
   */
  public final void setProgress(String uriString, int value) {
    if(cache != null) cache.setProgress(uriString, value);
  }

  public final void setProgress(String uriString, int value, CacheItem.Status status) {
    if(cache != null) cache.setProgress(uriString, value, status);
  }

  public final void setStatus(String uriString, CacheItem.Status status) {
    if(cache != null) cache.setStatus(uriString, status);
  }

  public final void setDownloaded(String uriString, boolean exists) {
    if(cache != null) cache.setDownloaded(uriString, exists);
  }

  public final CacheItem getItem(String uriString) {
    if(cache != null) return cache.getItem(uriString);
    return CacheItem.empty();
  }

  public final boolean contains(String uriString) {
    if(cache != null) return cache.contains(uriString);
    return false;
  }

  public final boolean isDownloaded(String uriString) {
    if(cache != null) return cache.isDownloaded(uriString);
    return false;
  }

  public final String getPath(String uriString) {
    if(cache != null) return cache.getPath(uriString);
    return "";
  }

  public final String getFileName(String uriString) {
    if(cache != null) return cache.getFileName(uriString);
    return "";
  }

  public final String getCacheFolder() {
    if(cache != null) return cache.getFolder();
    return "";
  }

  /**
   * Returns true when the URI is already pending, when its file is already on disk, or when a
   * download was started. It returns false for a null cache, a null or empty URI, or no
   * connection.
   */
  public final boolean download(final String uriString, boolean overwrite, boolean autoPlay,
                         PendingIntent autoPlayIntent) {
    // Skip duplicate downloads
    if(isPendingDownload(uriString)) return true;
    if(cache == null || uriString == null || uriString.length() <= 0) {
      return false;
    }

    // If the file is already downloaded, report it as ready.
    if(!overwrite && cache.isDownloaded(uriString)) {
      final String localPath = cache.getPath(uriString);
      File existing = new File(localPath);
      // An item recorded as downloaded whose file is gone falls through and is downloaded again.
      if(existing.exists()) {
        // No need to cache or download again.
        cache.setStatus(uriString, CacheItem.Status.READY);
        broadcastAlreadyInCache(uriString, localPath);
        return true;
      }
    }
    // Offline requests return false before any status change or notification, so
    // activeDownloadCount stays balanced.
    if(!ConnectivityChecker.isConnected()) return false;
    // The notification is shown only for a download that starts, since only its end lowers the
    // count again.
    showForegroundNotification(getNotificationBuilder().setContentText("").build());

    // Create a queued entry and start downloading the file.
    cache.setStatus(uriString, CacheItem.Status.QUEUED);
    // The cache folder is created before the path is assigned; the mkdirs result is not checked,
    // and a failure would surface later as a downloader error.
    File folder = new File(cache.getFolder());
    folder.mkdirs();
    // The new path is stored on the item first, and the downloader gets the stored value read back
    // from the map.
    String localPath = cache.createPath(uriString);
    cache.setPath(uriString, localPath);
    Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
    download.putExtra(EXTRA_FROM_URI, uriString);
    download.putExtra(EXTRA_TO_PATH, cache.getPath(uriString));
    download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
    download.putExtra(EXTRA_AUTOPLAY, autoPlay);
    // The tag is what later lets FileDownloaderReceiver tell whether the result belongs to the
    // current cache, even after switchCache has changed currentFileName.
    download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
    download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
    if(autoPlayIntent != null) download.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
    download.putExtra(EXTRA_OVERWRITE, false);
    ArrayList<String> unacceptable = new ArrayList<>();
    unacceptable.add("text/html"); // This could be a media error page
    download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

    // The URI is marked pending after the downloader is started; a duplicate request arriving
    // later returns at the isPendingDownload check.
    startService(download);
    addPendingDownload(uriString);
    return true;
  }

  /**
   * Plain download: reuses an existing file, with no autoplay.
   */
  public final boolean download(final String uriString) {
    return download(uriString, false, false, null);
  }

  /**
   * Returns false for a missing cache, an empty key, no connection, or an item not marked
   * downloaded. Otherwise it returns true, even when the stored path is empty and nothing changes.
   */
  public final boolean delete(final String uriFileKey) {
    if(cache == null || uriFileKey == null || uriFileKey.length() <= 0 ||
            !ConnectivityChecker.isConnected() || !cache.isDownloaded(uriFileKey)) {
      return false;
    }
    final String localPath = cache.getPath(uriFileKey);
    if(localPath != null && localPath.length() > 0) {
      File existing = new File(localPath);
      if(existing.exists()) {
        // The file is deleted on a FileDeleteTask, so the item's state and the DELETED or ERROR
        // broadcast follow later in the callback, not before this method returns.
        FileDeleteTask deleter =
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onResult(boolean result) {
                    if(result) {
                      // On success the item is marked not downloaded and set back to READY, so a
                      // later download fetches it again.
                      cache.setDownloaded(uriFileKey, false);
                      cache.setStatus(uriFileKey, CacheItem.Status.READY);
                      broadcastDeleted(uriFileKey, localPath);
                    } else {
                      broadcastErrorMessage(uriFileKey,
                              getString(R.string.unable_to_delete_file, localPath));
                    }
                  }
                });
        deleter.execute(new String[]{localPath});
      } else {
        // A file already missing is treated as deleted without a broadcast: only the item's flags
        // are reset.
        cache.setDownloaded(uriFileKey, false);
        cache.setStatus(uriFileKey, CacheItem.Status.READY);
      }
    }
    return true;
  }

  /**
   * Creates the set lazily because removal code sets it to null once it is empty.
   */
  private void addPendingDownload(String uriString) {
    if(pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uriString);
  }

  /**
   * The saver intent carries only the file name, so the map is registered in caches under that
   * name before the saver starts.
   */
  private void startSaving(String fileName, AudioCacheMap cache) {
    // A request for the name already being saved is dropped. A different name replaces
    // savingFileName, so replies for the earlier save no longer match and are ignored by the saver
    // receiver.
    if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
      Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      putCache(fileName, cache);
      saver.putExtra(EXTRA_FILENAME, fileName);
      savingFileName = fileName;
      // The start time, not the finish time, becomes lastSaveTime, so changes made while the save
      // runs still count as unsaved.
      saveStartTime = System.currentTimeMillis();
      // Started as a foreground service through ContextCompat, which picks the call matching the
      // platform version.
      ContextCompat.startForegroundService(this, saver);
    }
  }

  /**
   * Ignores empty names and a name already being loaded; starting the load also clears
   * queuedFileName when it names the same file.
   */
  final void startLoading(String fileName) {
    if(fileName != null && fileName.length() > 0) {
      if(!fileName.equals(loadingFileName)) {
        Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loader.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(loader);
        if(fileName.equals(queuedFileName)) queuedFileName = "";
      }
    }
  }

  /**
   * A null map removes the entry for that name; empty names are ignored.
   */
  public static void putCache(String fileName, AudioCacheMap cacheMap) {
    if(fileName != null && fileName.length() > 0) {
      if(caches == null) caches = new ConcurrentHashMap<>();
      if(caches != null) {
        if(cacheMap != null) caches.put(fileName, cacheMap);
        else caches.remove(fileName);
      }
    }
  }

  /**
   * Returns null for a null or empty name, before the first putCache, or when nothing is
   * registered.
   */
  public static AudioCacheMap getCache(String fileName) {
    return (fileName != null && fileName.length() > 0 && caches != null
            ? caches.get(fileName): null);
  }

  /**
   * Records that the given cache file no longer exists by storing a true flag in the service's
   * private preferences; apply writes it asynchronously.
   */
  private static void markNotFound(Context context, String fileName) {
    if(fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(
              PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if(ed != null) {
          ed.putBoolean(STORAGE_NOTFOUND_OVERRIDE + fileName, true);
          ed.apply();
        }
      }
    }
  }

  /**
   * Handles the five downloader broadcasts. A broadcast counts if its tag equals currentFileName
   * or if the current map already holds the URI; otherwise it is ignored, except that DOWNLOADED
   * is still forwarded to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      String cacheKeyString =
              intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      final boolean isCurrentCache = (cacheKeyString != null &&
              cacheKeyString.equals(currentFileName));

      // Re-adding to pendingDownloads is harmless for a URI already there, because it is a set.
      if("com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.DOWNLOADING"
              .equals(action)) {
        String uriString = intent.getStringExtra(EXTRA_FROM_URI);
        if(uriString != null && uriString.length() > 0
                && (isCurrentCache || cache.contains(uriString))) {
          cache.setStatus(uriString, CacheItem.Status.DOWNLOADING);
          addPendingDownload(uriString);
          broadcastDownloading(uriString,
                  intent.getStringExtra(EXTRA_TO_PATH));
        }
      }

      // Marks the item downloaded, fires its autoplay intent if requested, ends its pending state
      // and re-broadcasts DOWNLOADED.
      if("com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.DOWNLOADED"
              .equals(action)) {
        String uriString = intent.getStringExtra(EXTRA_FROM_URI);
        if(uriString != null && uriString.length() > 0) {
          if(isCurrentCache || cache.contains(uriString)) {
            boolean wasPending = false;
            String filePath = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setDownloaded(uriString, true);
            cache.setStatus(uriString, CacheItem.Status.DOWNLOADED);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // A cancelled PendingIntent is ignored, so a failed autoplay does not stop the rest of
            // the bookkeeping.
            if(autoPlay) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if(autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch(PendingIntent.CanceledException e) {
                }
              }
            }
            // A broadcast tagged with the current cache counts as pending even if the URI left the
            // set, so the count is lowered for it.
            if(isCurrentCache || isPendingDownload(uriString)) wasPending = true;
            if(pendingDownloads != null) {
              pendingDownloads.remove(uriString);
              if(pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(uriString, filePath);
            if(wasPending) {
              activeDownloadCount--;
              // Clamping keeps the count from going negative when more endings arrive than started
              // downloads. Reaching zero saves the map only if it changed, then removes the
              // notification.
              if(activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          // A result tagged with another cache file is handed to AudioCacheUpdater to record in
          // that stored cache. This also happens when the current map holds the URI, in which case
          // it was already counted down above.
          if(!isCurrentCache) {
            String filePath = intent.getStringExtra(EXTRA_TO_PATH);
            if(cacheKeyString != null && !cacheKeyString.isEmpty() &&
                    uriString != null && !uriString.isEmpty() &&
                    filePath != null && !filePath.isEmpty()) {

              // Start the background service that will update the saved cache
              Intent updaterIntent = new Intent(
                ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
              // All downloader extras are copied first, then the cache name, key and path are set
              // explicitly under the updater's keys.
              if(intent != null) updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheKeyString);
              updaterIntent.putExtra(EXTRA_KEY, uriString);
              updaterIntent.putExtra(EXTRA_PATH, filePath);
              ContextCompat.startForegroundService(
                AudioCacheService.this, updaterIntent);
            }
          }
        }
      }

      // Updates the shared notification with the file name and byte progress; it does not touch
      // the item's status.
      if("com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.PROGRESS"
              .equals(action)) {
        String uriString = intent.getStringExtra(EXTRA_FROM_URI);
        if(uriString != null && uriString.length() > 0
                && (isCurrentCache || cache.contains(uriString))) {
          long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
          long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
          String filePath = intent.getStringExtra(EXTRA_TO_PATH);
          String fileName = "";
          // Keeps the text after the last '/' or, failing that, the last '\'. Example:
          // "/a/b/song.mp3" gives "song.mp3", "x\y.ogg" gives "y.ogg", and a path with neither
          // separator is shown whole.
          if(filePath != null) {
            fileName = filePath;
            int separatorIndex = filePath.lastIndexOf('/');
            if(separatorIndex < 0) separatorIndex = filePath.lastIndexOf('\\');
            if(separatorIndex >=0 ) fileName = fileName.substring(separatorIndex + 1);
          }

          Notification notify = getNotificationBuilder()
                  .setContentText(fileName)
                  .setProgress((int)totalBytes, (int)progressBytes, false)
                  .build();
          // Same id as startForeground, so this replaces the foreground notification instead of
          // adding another.
          notificationManager.notify(R.id.audio_download_notification, notify);
        }
      }

      // Sets the item to CANCELLED and ends its pending state; unlike ERROR it sends no broadcast
      // of its own beyond the status change.
      if("com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.CANCELLED"
              .equals(action)) {
        String uriString = intent.getStringExtra(EXTRA_FROM_URI);
        if(uriString != null && uriString.length() > 0
                && (isCurrentCache || cache.contains(uriString))) {
          cache.setStatus(uriString, CacheItem.Status.CANCELLED);
          boolean wasPending = false;
          if(isCurrentCache || isPendingDownload(uriString)) wasPending = true;
          if(pendingDownloads != null) {
            pendingDownloads.remove(uriString);
            if(pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          if(wasPending) {
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }

      // Sets the item to ERROR and broadcasts the downloader's message when present, or a bare
      // ERROR when it is missing or empty.
      if("com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.ERROR"
              .equals(action)) {
        String uriString = intent.getStringExtra(EXTRA_FROM_URI);
        if(uriString != null && uriString.length() > 0
                && (isCurrentCache || cache.contains(uriString))) {
          cache.setStatus(uriString, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          if(errorMessage != null && errorMessage.length() > 0) {
            broadcastErrorMessage(uriString, errorMessage);
          } else {
            broadcastError();
          }
          boolean wasPending = false;
          if(isCurrentCache || isPendingDownload(uriString)) wasPending = true;
          if(pendingDownloads != null) {
            pendingDownloads.remove(uriString);
            if(pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          if(wasPending) {
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  final void broadcastDownloading(String uriString, String filePath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_DOWNLOADING);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FROM_URI, uriString);
    broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Installed as each current map's status listener. It stamps lastChangeTime so hasUnsavedChanges
   * sees the change, broadcasts STATUS_CHANGE, then forwards to statusListener if one is set.
   */
  private AudioCacheApi.StatusListener statusBroadcaster =
    new AudioCacheApi.StatusListener() {
      @Override
      public final void onStatusChanged(String uriString, CacheItem.Status s) {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(uriString, s);
        if(statusListener != null) statusListener.onStatusChanged(uriString, s);
      }
    };

  /**
   * The status travels as its enum name in EXTRA_STATUS, with the URI in EXTRA_FILE.
   */
  final void broadcastStatusChange(String uriString, CacheItem.Status status) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_STATUS_CHANGE);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    broadcastIntent.putExtra(EXTRA_FILE, uriString);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Only replies whose file name equals savingFileName are acted on. Each of the three outcomes
   * clears savingFileName and starts a queued load, but only SAVED advances lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheSaver.broadcast.SAVED"
              .equals(action)) {
        String cacheKeyString = intent.getStringExtra(EXTRA_FILENAME);
        if(cacheKeyString != null && cacheKeyString.equals(savingFileName)) {
          // Uses the recorded start time, so a change at any moment after the save began keeps
          // hasUnsavedChanges true.
          lastSaveTime = saveStartTime;
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, cacheKeyString);
          localBroadcastManager.sendBroadcast(broadcastIntent);
          savingFileName = "";
          if(queuedFileName != null && queuedFileName.length() > 0) {
            startLoading(queuedFileName);
            queuedFileName = "";
          }
        }
        return;
      }

      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheSaver.broadcast.CANCELLED"
              .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if(fileName != null && fileName.equals(savingFileName)) {
          // After a cancelled save lastSaveTime is unchanged, so the next saveCurrentCache tries
          // again if there were changes.
          broadcastCancelled(fileName);
          savingFileName = "";
          if(queuedFileName != null && queuedFileName.length() > 0) {
            startLoading(queuedFileName);
            queuedFileName = "";
          }
        }
        return;
      }

      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheSaver.broadcast.ERROR"
              .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if(fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if(queuedFileName != null && queuedFileName.length() > 0) {
            startLoading(queuedFileName);
            queuedFileName = "";
          }
        }
        return;
      }
    }
  }

  /**
   * Handles the loader's replies. A merge load folds another file into the current cache; a plain
   * load makes the loaded map current only when its name is still currentFileName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.LOADED"
              .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if(fileName != null && fileName.length() > 0) {
          boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          if(merge) {
            boolean merged = false;

            // Merge the cache, update the storage, then delete the file.
            if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
              AudioCacheMap otherCache = getCache(fileName);
              if(otherCache != null) {
                otherCache.deleteListener = deleteListener;
                otherCache.statusListener = statusBroadcaster;
                // The loaded map absorbs the current one and becomes current. It is then
                // registered under currentFileName, so the current cache name keeps pointing at
                // the merged result.
                if(otherCache != cache && cache != null) {
                  otherCache.merge(cache);
                }
                cache = otherCache;
                putCache(currentFileName, cache);
                // The merged file is located in the app's private files directory and deleted in
                // the background; the deletion result is not checked.
                File tempFile = getFileStreamPath(fileName);
                String filePath = tempFile.getAbsolutePath();
                if(tempFile.exists()) {
                  FileDeleteTask deleter =
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                      public final void onResult(boolean result) {
                      }
                    });
                  deleter.execute(new String[]{filePath});
                }

                // Mark the merged cache file as not found.
                markNotFound(AudioCacheService.this, fileName);
                if(fileName != null && fileName.length() > 0 && caches != null) {
                  caches.remove(fileName);
                }
                merged = true;
              }
            }
            if(merged) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else if(fileName.equals(currentFileName)) {
            switchCache(fileName, true);
            if(fileName.equals(queuedFileName)) queuedFileName = "";
            // Stamping a change time makes the freshly loaded and merged map count as unsaved.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
          }
        }
        return;
      }

      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.CANCELLED"
              .equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only the load in progress is reported as cancelled; stale replies are ignored.
        if(fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
        return;
      }

      // For a merge load, a missing file is just recorded in preferences; for a plain load of the
      // file being loaded, listeners get a bare ERROR.
      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
              .equals(action)) {
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if(merge) {
          // Remember that this cache file was not found.
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if(fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
        return;
      }

      // Errors in a merge load are silent; a plain load of the file being loaded reports a bare
      // ERROR and clears loadingFileName.
      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.ERROR"
              .equals(action)) {
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if(!merge) {
          if(fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
        return;
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads that were tagged with another cache file.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.broadcast.SAVED"
              .equals(action)) {
        boolean wasPending = false;
        String uriString = intent.getStringExtra(EXTRA_KEY);
        if(uriString != null && uriString.length() > 0) {
          String filePath = intent.getStringExtra(EXTRA_PATH);

          boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          if(autoPlay) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if(autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch(PendingIntent.CanceledException e) {
              }
            }
          }

          // If this was a current download, remove it from the pending list
          // and take note so that the notification count can be updated.
          if(isPendingDownload(uriString)) {
            wasPending = true;
            if(pendingDownloads != null) {
              pendingDownloads.remove(uriString);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
          }

          // Broadcast that the download of this item has finished, has
          // possibly been merged into the current list, and has been saved.
          broadcastDownloaded(uriString, filePath);
        }
        if(wasPending) {
          activeDownloadCount--;
          if(activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
        return;
      }

      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.broadcast.CANCELLED"
              .equals(action)) {
        // Cancelled and failed updates only end the pending state; no broadcast is sent and the
        // item's status is left unchanged.
        String uriString = intent.getStringExtra(EXTRA_KEY);
        if(uriString != null && uriString.length() > 0 && isPendingDownload(uriString)) {
          if(pendingDownloads != null) {
            pendingDownloads.remove(uriString);
            if(pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          activeDownloadCount--;
          if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
        return;
      }

      if("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.broadcast.ERROR"
              .equals(action)) {
        String uriString = intent.getStringExtra(EXTRA_KEY);
        if(uriString != null && uriString.length() > 0 && isPendingDownload(uriString)) {
          if(pendingDownloads != null) {
            pendingDownloads.remove(uriString);
            if(pendingDownloads.isEmpty()) pendingDownloads = null;
          }
          activeDownloadCount--;
          if(activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
        return;
      }
    }
  }

  /**
   * Lazily builds an ongoing, silent-after-first-alert notification without a timestamp; callers
   * change only its text and progress.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
        getApplicationContext(), NOTIFICATION_CHANNEL_ID)
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Both times start at zero, so before any status change this is false.
   */
  private boolean hasUnsavedChanges() { return (lastChangeTime > lastSaveTime); }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder wrapping this service.
    return new LocalBinder<>(this);
  }

  /**
   * Sets up broadcasting, the notification channel and the current map's listener, then registers
   * one local receiver per helper service.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist from Android 8.0 on; the channel is hidden on the lock screen,
    // shows no badge, and uses no lights or vibration.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Notification channels exist from Android 8.0 on.
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW); // Without sound/heads-up.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replaces a null map or the shared EMPTY map with a fresh one, then attaches
    // statusBroadcaster, which the field initializer left unset.
    if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    cache.statusListener = statusBroadcaster;

    // Each filter lists the exact helper actions handled by the matching receiver; an action
    // missing from a filter never reaches its branch.
    if(fileDownloaderReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter(
              "com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.DOWNLOADED");
      receiverFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.DOWNLOADING");
      receiverFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.PROGRESS");
      receiverFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.CANCELLED");
      receiverFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.FileDownloader.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if(fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(
              fileDownloaderReceiver, receiverFilter);
    }

    if(saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter(
              "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        // Clears any save state so the first save is not dropped as a duplicate.
        savingFileName = "";
      }
    }

    if(loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter(
              "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        // Clears any load state so the first load is not dropped as a duplicate.
        loadingFileName = "";
      }
    }

    if(updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter(
              "com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so no helper reply can change state during teardown; replies to
    // the final save below are therefore not seen by this instance.
    if(fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if(saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if(loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if(updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // The final save runs while cache is still set; afterwards the listeners are detached and
    // cache is nulled, so API calls return defaults.
    saveCurrentCache();

    if(cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  /**
   * Returning true asks the system to call onRebind on later binds, instead of onBind.
   */
  @Override
  public boolean onUnbind (Intent intent) {
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Dispatches command intents by action; every branch returns START_NOT_STICKY, so the system
   * does not recreate the service with these intents after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    // START only brings the service up; onCreate has already done the setup.
    if(action.equals(ACTION_START)) return START_NOT_STICKY;

    if(action.equals(ACTION_SAVE_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty or missing file name falls back to currentFileName, and stays empty when that is
      // empty too, so the save is then dropped.
      if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
        fileName = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      // With onlyIfChanged set, the save is skipped when no status change followed the start of the
      // last acknowledged save.
      if(!onlyIfChanged || hasUnsavedChanges()) saveCache(fileName);
      return START_NOT_STICKY;
    }

    if(action.equals(ACTION_LOAD_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Same fallback as SAVE_CACHE; an empty result makes startLoading do nothing.
      if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
        fileName = currentFileName;
      }
      startLoading(fileName);
      return START_NOT_STICKY;
    }

    // Accepted but does nothing beyond starting the service.
    if(action.equals(ACTION_SET_ITEM)) {
      return START_NOT_STICKY;
    }

    if(action.equals(ACTION_DOWNLOAD)) {
      String uriString = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      // The result is not reported back, since command intents have no reply path here; results
      // reach listeners only through the broadcasts.
      download(uriString, overwrite, autoPlay, autoPlayIntent);
      return START_NOT_STICKY;
    }

    if(action.equals(ACTION_DELETE)) {
      String uriString = intent.getStringExtra(EXTRA_FROM_URI);
      delete(uriString);
      return START_NOT_STICKY;
    }

    // Unknown actions are ignored.
    return START_NOT_STICKY;
  }

  /**
   * Removing the app's task only passes through to the default handling; downloads and saves
   * already started are not stopped here.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }
}
