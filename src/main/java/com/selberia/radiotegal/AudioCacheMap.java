/*
 * Keeps each episode's download state (status, progress, lock, file name, temp path) in an
 * insertion-ordered map guarded by the map's own monitor, and stores it as JSON. Every setter
 * creates the entry on first use through entry, which trims old entries at once. Status listeners
 * are called after the lock is released. Delete listeners are called from trim while it is still
 * held. read and write move the entries to and from a file, and mergeFrom folds another map in.
 */
package com.selberia.radiotegal;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by the episode's URL, oldest first. Each status change is told
 * to statusListener. Past maxEntries entries the oldest unlocked ones are dropped with their files,
 * and each deleted file is reported to deleteListener.
 */
public class AudioCacheMap {

    /**
     * success is the result of File.delete. It is called from trim with this map's lock held, and
     * only for files that existed.
     */
    public interface DeleteListener {
        void onDeleteFinished(String cacheKey, String filePath, boolean success);
    }

    /**
     * With maxEntries 0, every new entry added here drops each older unlocked entry as it arrives.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxEntries;
    /**
     * Insertion-ordered, so the oldest entry is the first one added. Reading or updating an
     * existing key does not move it.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();
    /**
     * Volatile, so the setters and trim can read the listeners without holding the lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheController.CacheStatusListener statusListener;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.selberia.radiotegal/cache/audio").getPath();
    }

    /**
     * Where the file of key lives in the cache folder. key may also be an entry's file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = entries.get(key);
        return new File(getDirectory(), item != null ? item.fileName : toFileName(key)).getPath();
    }

    private static String toFileName(String key) {
        return key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The key whose file is at filePath, or "".
     */
    public synchronized String getCacheKey(String filePath) {
        // A linear scan that rebuilds each entry's path and compares it. Calling getFilePath here
        // is fine because the lock is reentrant.
        for (String key : entries.keySet()) {
            if (getFilePath(key).equals(filePath)) {
                return key;
            }
        }
        return "";
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = entries.get(key);
        // An unknown key or an empty tempPath falls back to the final file's path plus ".part".
        return item != null && item.tempPath.length() > 0 ? item.tempPath : getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        entry(key).tempPath = path;
    }

    /**
     * The episode has been downloaded: its entry is locked or DOWNLOADED.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        // A locked entry counts as cached whatever its status is.
        return item != null && (item.locked || item.status == CacheItem.Status.DOWNLOADED);
    }

    public boolean hasFile(String key) {
        // Looks only at the entry and not at the disk, so the file itself may be missing.
        return isCached(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // An unknown key gets the shared empty item, which is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setProgress(String key, int progress) {
        // The status is captured inside the lock, so the notification carries the value as it was
        // when the change was made.
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            status = item.status;
        }
        // The listener runs after the lock is released, so a slow listener does not hold up other
        // threads that use the map.
        notifyStatus(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public void setLocked(String key, boolean locked) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = entry(key);
            // A locked entry is skipped by trim, so it survives any number of newer entries.
            item.locked = locked;
            status = item.status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        // Copies the volatile field once, so the null check and the call use the same listener.
        CacheController.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Snapshots other under its own lock and then takes this lock separately, so the two
            // monitors are never held together.
            copy = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!entries.containsKey(entry.getKey())) {
                    // Keys already present keep this map's item. Added keys share the same
                    // CacheItem objects as other, so later changes made through either map show in
                    // both.
                    entries.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // No key is exempt here, so any unlocked entries beyond maxEntries are dropped, oldest
        // first.
        trim(null);
    }

    /**
     * Only called while the lock is held. trim(key) exempts the new entry, so the entry being
     * created is never dropped straight away.
     */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = toFileName(key);
            entries.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Drops the oldest unlocked entries, other than keep, while there are more than maxEntries.
     */
    private synchronized void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        // Stops once the size fits or every entry has been looked at. When most entries are
        // locked, the map can stay above maxEntries; e.g. with maxEntries 2 and entries A
        // (locked), B, C, only B is removed.
        while (entries.size() > maxEntries && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getValue().locked || entry.getKey().equals(keep)) {
                continue;
            }
            // The path is taken from the entry before the entry is removed, so the file can still
            // be deleted and reported.
            File file = new File(getDirectory(), entry.getValue().fileName);
            iterator.remove();
            // An entry whose file is already gone is removed without any callback.
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteFinished(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Reads a map written by write.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(File file) throws IOException {
        // Entries go straight into the map without going through entry, so reading never trims.
        // The loaded map has no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = new FileInputStream(file)) {
            JSONArray array = new JSONObject(new String(Playlist.Loader.readAll(in), StandardCharsets.UTF_8))
                    .getJSONArray("entries");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // caught below. FileNotFoundException from opening the file is not caught and
                // reaches the caller as it is.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.locked = json.getBoolean("locked");
                item.fileName = json.getString("fileName");
                item.progress = json.getInt("progress");
                item.tempPath = json.getString("tempPath");
                map.entries.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes to a temporary file first, so an interrupted write leaves the old file whole.
     */
    synchronized void write(File file) throws IOException {
        // The format is {"entries":[{key,status,locked,fileName,progress,tempPath}, ...]} in map
        // order, so read restores the same age order.
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                        .put("locked", item.locked).put("fileName", item.fileName)
                        .put("progress", item.progress).put("tempPath", item.tempPath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(new JSONObject().put("entries", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // When the rename fails, the temporary file is removed and the caller gets an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
