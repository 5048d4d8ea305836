/*
 * Tests the audio cache service end to end under Robolectric. Before each test, a local HTTP
 * server on a free loopback port is started, serving either an HTML page or a fixed byte pattern,
 * and a fresh AudioCacheRunner is made. Each test drives the service through runner commands, a
 * bound AudioCacheApi or the service's own cache, then calls settle before checking. The checks
 * cover the broadcasts the runner recorded for an action, the map state read back through the API,
 * and files on disk.
 */
package com.melnolia.crickets.cricketssounds.insectssounds;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melnolia.crickets.cricketssounds.insectssounds.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache's jobs, driven through AudioCacheRunner as Android would drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Body served for every path not ending in .html; downloaded files are compared against it byte
   * for byte.
   */
  private static final byte[] SOUND = new byte[40000];

  static {
    // Each byte is i * 31 cut to 8 bits, so the content is not all zeros and a shifted or
    // truncated copy fails the comparison; for example, i = 9 gives 279, stored as 23.
    for(int i = 0; i < SOUND.length; i++) SOUND[i] = (byte) (i * 31);
  }

  private HttpServer server;
  private String base;
  private AudioCacheRunner runner;

  @Before
  public void serve() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Both kinds of path are answered with status 200, so the refusal checked in
      // refusedMimeTypeEndsInError can only come from the text/html content type.
      boolean page = exchange.getRequestURI().getPath().endsWith(".html");
      byte[] body = (page ? "<html>not found</html>".getBytes("UTF-8") : SOUND);
      exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
      // The exact body length is given, so the response carries a Content-Length rather than
      // chunked encoding.
      exchange.sendResponseHeaders(200, body.length);
      try(OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // Built from the port actually bound, with a trailing slash so tests can append names and
    // subpaths.
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    runner = new AudioCacheRunner();
  }

  @After
  public void stop() {
    // A delay of 0 stops the server without waiting for open exchanges.
    server.stop(0);
  }

  /**
   * The runner's bind result is cast to a LocalBinder over the service, and the service it returns
   * is used as the API; the cast is unchecked because the generic type is erased.
   */
  private AudioCacheApi bindApi() {
    @SuppressWarnings("unchecked")
    LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) runner.bind();
    return binder.getService();
  }

  /**
   * Reads a saved map file into a new map built with the same arguments the merge test uses when
   * writing one.
   */
  private static AudioCacheMap readSaved(File file) throws Exception {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.read(new FileInputStream(file));
    return map;
  }

  @Test
  public void startMakesChannelRegistersReceiversAndBroadcastsStatusChanges() {
    // START must create the "audio_cache" notification channel.
    runner.command("START");
    NotificationManager notifications =
            (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(notifications.getNotificationChannel("audio_cache"));

    // Changing the status directly on the service's map must produce the first STATUS_CHANGE,
    // carrying QUEUED.
    runner.service().cache.setStatus(base + "a.mp3", CacheItem.Status.QUEUED);
    // This stands in for the downloader's own broadcast; settle delivers it, and the service must
    // move the item to DOWNLOADING and send exactly one DOWNLOADING broadcast of its own.
    LocalBroadcastManager.getInstance(runner.app).sendBroadcast(
            new Intent(AudioCacheRunner.PACKAGE + ".FileDownloader.broadcast.DOWNLOADING")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_FROM_URI, base + "a.mp3").putExtra(EXTRA_AUDIO_CACHE_FILENAME, ""));
    runner.settle();

    List<Intent> changes = runner.received("AudioCache.broadcast.STATUS_CHANGE");
    // Exactly two status changes arrive, in the order QUEUED then DOWNLOADING.
    assertEquals(2, changes.size());
    assertEquals("QUEUED", changes.get(0).getStringExtra(AudioCacheRunner.PACKAGE + ".extra.STATUS"));
    assertEquals(base + "a.mp3", changes.get(0).getStringExtra(AudioCacheRunner.PACKAGE + ".extra.FILE"));
    assertEquals("DOWNLOADING", changes.get(1).getStringExtra(AudioCacheRunner.PACKAGE + ".extra.STATUS"));
    assertEquals(1, runner.received("AudioCache.broadcast.DOWNLOADING").size());
  }

  @Test
  public void boundClientReadsBackWhatItSets() {
    AudioCacheApi api = bindApi();
    String a = base + "a.mp3";
    // A subfolder and a query string give this URI a file name that still ends in _b.mp3 but
    // differs from the one for base + "b.mp3".
    String b = base + "sub/b.mp3?x=1";
    api.setStatus(a, CacheItem.Status.QUEUED);
    api.setProgress(a, 40);
    api.setProgress(b, 70, CacheItem.Status.DOWNLOADING);
    api.setDownloaded(b, true);
    // The path is set on the service's map directly, since the test goes through no API setter for
    // it.
    runner.service().cache.setPath(b, "/sounds/b.mp3");

    assertEquals(CacheItem.Status.QUEUED, api.getItem(a).status);
    assertEquals(40, api.getItem(a).progress);
    assertFalse(api.isDownloaded(a));
    assertEquals("", api.getPath(a));
    assertEquals(CacheItem.Status.DOWNLOADING, api.getItem(b).status);
    assertEquals(70, api.getItem(b).progress);
    assertTrue(api.isDownloaded(b));
    assertEquals("/sounds/b.mp3", api.getPath(b));
    assertTrue(api.contains(a) && api.contains(b));
    assertTrue(api.getFileName(b).endsWith("_b.mp3"));
    assertNotEquals(api.getFileName(base + "b.mp3"), api.getFileName(b));
    assertTrue(new File(api.getCacheFolder()).isAbsolute());

    // For an unknown URI, getItem returns a default item (READY, not downloaded, empty path), and
    // the lookup must not add the URI, since contains stays false.
    CacheItem unknown = api.getItem(base + "none.mp3");
    assertFalse(api.contains(base + "none.mp3"));
    assertEquals(CacheItem.Status.READY, unknown.status);
    assertFalse(unknown.downloaded);
    assertEquals("", unknown.path);
  }

  @Test
  public void downloadFetchesTheFileSendsAutoplayAndLeavesTheForeground() throws Exception {
    AudioCacheApi api = bindApi();
    String uri = base + "chirp.mp3";
    List<Intent> played = new ArrayList<>();
    // Collects whatever the autoplay PendingIntent fires, so the test can check it fires exactly
    // once.
    runner.app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        played.add(intent);
      }
    }, new IntentFilter("test.PLAY"), Context.RECEIVER_NOT_EXPORTED);
    PendingIntent autoPlay = PendingIntent.getBroadcast(runner.app, 0,
            new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    // download returns true as soon as it accepts the request; the fetch itself runs during
    // settle.
    assertTrue(api.download(uri, false, true, autoPlay));
    runner.settle();

    assertEquals(1, runner.received("AudioCache.broadcast.DOWNLOADING").size());
    Intent downloaded = runner.received("AudioCache.broadcast.DOWNLOADED").get(0);
    assertEquals(api.getPath(uri), downloaded.getStringExtra(EXTRA_TO_PATH));
    assertArrayEquals(SOUND, Files.readAllBytes(new File(api.getPath(uri)).toPath()));
    assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);
    assertTrue(api.isDownloaded(uri));
    assertEquals(1, played.size());
    // Once the job ends, the service must have left the foreground.
    assertTrue(shadowOf(runner.service()).isForegroundStopped());
  }

  @Test
  public void pendingAndCachedRequestsStartNoSecondDownload() {
    AudioCacheApi api = bindApi();
    String uri = base + "twice.mp3";
    // A second request for a URI that is still pending is also accepted, but only one downloader
    // DOWNLOADING broadcast may result.
    assertTrue(api.download(uri));
    assertTrue(api.download(uri));
    runner.settle();
    assertEquals(1, runner.received("FileDownloader.broadcast.DOWNLOADING").size());

    // After settle the file is cached, so a DOWNLOAD command answers ALREADY_IN_CACHE with the
    // stored path, starts no new download and leaves the status at READY.
    runner.command("DOWNLOAD FROM_URI=" + uri);
    assertEquals(1, runner.received("FileDownloader.broadcast.DOWNLOADING").size());
    assertEquals(api.getPath(uri),
            runner.received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA_TO_PATH));
    assertEquals(CacheItem.Status.READY, api.getItem(uri).status);
    assertTrue(shadowOf(runner.service()).isForegroundStopped());
  }

  @Test
  public void refusedMimeTypeEndsInError() {
    AudioCacheApi api = bindApi();
    // The .html path is served as text/html, so the downloader must refuse it and name the type in
    // its error message.
    String uri = base + "error.html";
    runner.command("DOWNLOAD FROM_URI=" + uri);

    String message = runner.received("FileDownloader.broadcast.ERROR").get(0)
            .getStringExtra(EXTRA_ERROR_MESSAGE);
    assertTrue(message, message.contains("text/html"));
    assertEquals(1, runner.received("AudioCache.broadcast.ERROR").size());
    assertEquals(CacheItem.Status.ERROR, api.getItem(uri).status);
    assertFalse(api.isDownloaded(uri));
    // No file may be left at the path the entry reports.
    assertFalse(new File(api.getPath(uri)).exists());
    assertTrue(shadowOf(runner.service()).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheEntry() {
    AudioCacheApi api = bindApi();
    String uri = base + "gone.mp3";
    runner.command("DOWNLOAD FROM_URI=" + uri);
    String path = api.getPath(uri);
    assertTrue(new File(path).exists());

    runner.command("DELETE FROM_URI=" + uri);
    Intent deleted = runner.received("AudioCache.broadcast.DELETED").get(0);
    assertEquals(uri, deleted.getStringExtra(EXTRA_FROM_URI));
    assertEquals(path, deleted.getStringExtra(EXTRA_TO_PATH));
    assertFalse(new File(path).exists());
    assertFalse(api.isDownloaded(uri));
    assertEquals(CacheItem.Status.READY, api.getItem(uri).status);

    // The broadcast count is taken first so the test can show that deleting an unknown URI returns
    // false, sends nothing and creates no entry.
    int count = runner.broadcasts.size();
    assertFalse(api.delete(base + "never.mp3"));
    runner.settle();
    assertEquals(count, runner.broadcasts.size());
    assertFalse(api.contains(base + "never.mp3"));
  }

  @Test
  public void mapFilledPastItsSizeDropsTheEldestEntryAndItsFile() throws Exception {
    AudioCacheApi api = bindApi();
    // A temp file outside the cache folder serves as the eldest entry's file, so its deletion
    // shows eviction removes files by their stored path.
    File file = File.createTempFile("eldest", ".mp3");
    String eldest = base + "eldest.mp3";
    runner.service().cache.setPath(eldest, file.getPath());
    api.setDownloaded(eldest, true);
    // After the eldest entry, getDefaultCacheSize new keys are added, which is one entry over the
    // limit; with a size of N, that is N + 1 entries. Only the eldest is evicted, its file deleted
    // and DELETED broadcast, while 0.mp3, the second key inserted, stays.
    for(int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
      api.setStatus(base + i + ".mp3", CacheItem.Status.READY);
    }
    runner.settle();

    assertFalse(api.contains(eldest));
    assertTrue(api.contains(base + "0.mp3"));
    assertFalse(file.exists());
    Intent deleted = runner.received("AudioCache.broadcast.DELETED").get(0);
    assertEquals(eldest, deleted.getStringExtra(EXTRA_FROM_URI));
    assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
  }

  @Test
  public void saveWritesTheMapToItsPrivateFile() throws Exception {
    AudioCacheApi api = bindApi();
    runner.command("DOWNLOAD FROM_URI=" + base + "a.mp3");
    runner.command("DOWNLOAD FROM_URI=" + base + "b.mp3");
    // SAVE_CACHE writes the map to the app's private file named "saved"; the saver reports that
    // name, then the service sends its own SAVED.
    runner.command("SAVE_CACHE FILENAME=saved");

    assertEquals("saved", runner.received("AudioCacheSaver.broadcast.SAVED").get(0)
            .getStringExtra(EXTRA_FILENAME));
    assertEquals(1, runner.received("AudioCache.broadcast.SAVED").size());
    // Reading the file back must show both downloads with the same paths and the DOWNLOADED
    // status.
    AudioCacheMap saved = readSaved(runner.app.getFileStreamPath("saved"));
    for(String name : Arrays.asList("a.mp3", "b.mp3")) {
      assertTrue(saved.isDownloaded(base + name));
      assertEquals(api.getPath(base + name), saved.getPath(base + name));
      assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(base + name).status);
    }
  }

  @Test
  public void switchToASavedNameNotInMemoryLoadsItsFile() {
    AudioCacheApi api = bindApi();
    api.setDownloaded(base + "kept.mp3", true);
    runner.service().cache.setPath(base + "kept.mp3", "/sounds/kept.mp3");
    runner.command("SAVE_CACHE FILENAME=switched");
    // Dropping the in-memory map for "switched" forces the later switch to load it from its file.
    AudioCacheService.putCache("switched", null);

    // Switching to "fresh" first removes kept.mp3 from the current map, so its later return can
    // only come from the file.
    runner.service().switchCache("fresh", false);
    runner.settle();
    assertFalse(api.contains(base + "kept.mp3"));
    runner.service().switchCache("switched", false);
    runner.settle();

    assertEquals("switched", runner.received("AudioCache.broadcast.LOADED").get(0)
            .getStringExtra(EXTRA_FILENAME));
    assertTrue(api.isDownloaded(base + "kept.mp3"));
    assertEquals("/sounds/kept.mp3", api.getPath(base + "kept.mp3"));
    // The loaded map becomes the current cache and is also the one registered under its name.
    assertSame(runner.service().cache, AudioCacheService.getCache("switched"));
  }

  @Test
  public void loadOfAMissingNameIsAnError() {
    runner.command("LOAD_CACHE FILENAME=missing");
    assertEquals(1, runner.received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
    assertEquals(1, runner.received("AudioCache.broadcast.ERROR").size());
    // A failed load registers no map under the name.
    assertNull(AudioCacheService.getCache("missing"));
  }

  @Test
  public void mergeAndDeleteFoldsTheFileIntoTheCurrentMap() throws Exception {
    AudioCacheApi api = bindApi();
    // The other map is built and written to the private file "other", which the loader then
    // merges.
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setDownloaded(base + "other.mp3", true);
    other.setPath(base + "other.mp3", "/sounds/other.mp3");
    File file = runner.app.getFileStreamPath("other");
    other.write(new FileOutputStream(file));
    api.setStatus(base + "current.mp3", CacheItem.Status.READY);

    // The loader is started directly with the merge-and-delete flag, not through a service
    // command.
    runner.app.startService(new Intent(runner.app, AudioCacheLoader.class)
            .putExtra(EXTRA_FILENAME, "other").putExtra(EXTRA_MERGE_AND_DELETE, true));
    runner.settle();

    Intent loaded = runner.received("AudioCacheLoader.broadcast.LOADED").get(0);
    assertTrue(loaded.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    assertEquals(1, runner.received("AudioCache.broadcast.LOADED").size());
    assertTrue(api.isDownloaded(base + "other.mp3"));
    assertTrue(api.contains(base + "current.mp3"));
    // The merged file is deleted and its name unregistered, and the preference
    // STORAGE_NOTFOUND_OVERRIDE plus the name is set true.
    assertFalse(file.exists());
    assertNull(AudioCacheService.getCache("other"));
    assertTrue(runner.app.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE)
            .getBoolean(STORAGE_NOTFOUND_OVERRIDE + "other", false));

    // The mark makes the loader report the name as not found, even with a file of that name.
    other.write(new FileOutputStream(file));
    runner.command("LOAD_CACHE FILENAME=other");
    assertEquals(1, runner.received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
  }

  @Test
  public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
    AudioCacheApi api = bindApi();
    String uri = base + "late.mp3";
    // "first" is made current and saved so its file exists; the download starts under it, and the
    // switch to "second" happens before settle lets the download finish.
    runner.service().switchCache("first", false);
    runner.command("SAVE_CACHE FILENAME=first");
    assertTrue(api.download(uri));
    runner.service().switchCache("second", false);
    runner.settle();

    // The finished download is recorded by the updater into the file of "first", reported with its
    // key and path.
    Intent updated = runner.received("AudioCacheUpdater.broadcast.SAVED").get(0);
    assertEquals(uri, updated.getStringExtra(EXTRA_KEY));
    AudioCacheMap first = readSaved(runner.app.getFileStreamPath("first"));
    assertTrue(first.isDownloaded(uri));
    assertEquals(updated.getStringExtra(EXTRA_PATH), first.getPath(uri));
    assertArrayEquals(SOUND, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
    assertEquals(uri, runner.received("AudioCache.broadcast.DOWNLOADED").get(0)
            .getStringExtra(EXTRA_FROM_URI));
    // The download must not appear in "second", the map that is current when it finishes.
    assertFalse(api.contains(uri));
    assertTrue(shadowOf(runner.service()).isForegroundStopped());
  }
}
