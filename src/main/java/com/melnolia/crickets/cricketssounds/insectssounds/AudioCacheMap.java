package com.melnolia.crickets.cricketssounds.insectssounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache, by URI, kept in the order of their last use. A map holds at most the
 * size it was made with: when one more entry comes, the one used longest ago goes, its downloaded
 * file is deleted, and the delete listener is told. Its methods may be called from the services'
 * worker threads, so they all lock the map.
 */
public class AudioCacheMap {

  /**
   * A shared blank map that stands for no map.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public interface DeleteListener {
    void onDeleted(String key, String path, boolean deleted);
  }

  AudioCacheApi.StatusListener statusListener;
  DeleteListener deleteListener;

  private final int size;
  private final LinkedHashMap<String, CacheItem> items =
          new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
              if(size() <= size) return false;
              CacheItem item = eldest.getValue();
              if(item.downloaded && item.path.length() > 0) {
                File file = new File(item.path);
                boolean deleted = file.delete() || !file.exists();
                if(deleteListener != null) deleteListener.onDeleted(eldest.getKey(), item.path, deleted);
              }
              return true;
            }
          };

  public AudioCacheMap(int size, DeleteListener deleteListener) {
    this.size = size;
    this.deleteListener = deleteListener;
  }

  /**
   * The entry for key, made blank when the map has none.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if(item == null) {
      item = CacheItem.empty();
      items.put(key, item);
    }
    return item;
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return (item != null ? item : CacheItem.empty());
  }

  public synchronized boolean contains(String key) { return items.containsKey(key); }

  public synchronized boolean isDownloaded(String key) { return getItem(key).downloaded; }

  public synchronized String getPath(String key) { return getItem(key).path; }

  public synchronized void setPath(String key, String path) { item(key).path = path; }

  public synchronized void setDownloaded(String key, boolean downloaded) {
    item(key).downloaded = downloaded;
  }

  public synchronized void setStatus(String key, CacheItem.Status status) {
    item(key).status = status;
    if(statusListener != null) statusListener.onStatusChanged(key, status);
  }

  public synchronized void setProgress(String key, int value) { item(key).progress = value; }

  public synchronized void setProgress(String key, int value, CacheItem.Status status) {
    item(key).progress = value;
    setStatus(key, status);
  }

  /**
   * The folder of the downloaded files. Android sets java.io.tmpdir to the app's cache folder, so
   * the map knows it without a Context.
   */
  public String getFolder() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
  }

  /**
   * The name of the file for a URI: the last segment of its path, made safe for a file name, after
   * the hash of the whole URI, which keeps apart sounds of the same name.
   */
  public String getFileName(String key) {
    String name = key.replaceFirst("[?#].*$", "");
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return Integer.toHexString(key.hashCode()) + "_" + name;
  }

  public String createPath(String key) {
    return new File(getFolder(), getFileName(key)).getAbsolutePath();
  }

  /**
   * This takes in copies of the other map's entries; where both maps hold a URI, the other map's
   * entry wins.
   */
  public void merge(AudioCacheMap other) {
    if(other == null || other == this) return;
    JSONArray entries = other.toJson();
    try {
      fromJson(entries);
    } catch(JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * This writes the saved form of the map, which AudioCacheSaver, AudioCacheLoader and
   * AudioCacheUpdater share: a JSON array of the entries, the one used longest ago first.
   */
  public void write(OutputStream out) throws IOException {
    try(Writer writer = new OutputStreamWriter(out, "UTF-8")) {
      writer.write(toJson().toString());
    }
  }

  /**
   * This reads a saved form into the map: its entries replace those of the same URIs.
   */
  public void read(InputStream in) throws IOException, JSONException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[8192];
      for(int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
    } finally {
      in.close();
    }
    fromJson(new JSONArray(bytes.toString("UTF-8")));
  }

  private synchronized JSONArray toJson() {
    JSONArray entries = new JSONArray();
    for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
      Map<String, Object> fields = new LinkedHashMap<>();
      fields.put("key", entry.getKey());
      fields.put("path", entry.getValue().path);
      fields.put("downloaded", entry.getValue().downloaded);
      fields.put("status", entry.getValue().status.name());
      entries.put(new JSONObject(fields));
    }
    return entries;
  }

  private synchronized void fromJson(JSONArray entries) throws JSONException {
    for(int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      CacheItem item = item(entry.getString("key"));
      item.path = entry.getString("path");
      item.downloaded = entry.getBoolean("downloaded");
      item.status = CacheItem.Status.valueOf(entry.getString("status"));
    }
  }
}
