/*
 * Keeps the cache items of one file in an access-ordered LinkedHashMap, so every lookup or update
 * makes a key the most recent. A put that takes the count past the constructor's size drops the
 * least recent item. Dropping a flagged item deletes its file and reports to the delete listener,
 * while setStatus reports to the status listener. Maps can be merged, and they stream out and in
 * as a count followed by one record per item; item access is locked on the map.
 */
package com.dalvaza.com;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file by key (the URI string). It keeps at most its size in items: past that,
 * the least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap
{
    /**
     * An item added here is evicted at once: after the put, size() is 1, which is more than 0, so
     * the map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface MapDeleteListener
    {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    AudioCacheController.StatusListener statusListener;
    MapDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, MapDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Here size is the constructor's limit and size() is the count: with a limit of 3,
                // the fourth distinct put gives 4 > 3 and evicts the eldest.
                if (size() <= size) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item)
    {
        // Unflagged items have no file, so they drop without a delete or a callback.
        if (item.flag) {
            File file = new File(item.path);
            boolean success = file.delete() || !file.exists();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(key, item.path, success);
            }
        }
    }

    // Takes the other map's items where this one has none, or has no file for it.
    final synchronized void mergeFrom(AudioCacheMap other)
    {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // Example: if this map's item for the key has no file and the other's does, the
                // other's item is taken; if both have files, this one stays. The taken CacheItem
                // object is then shared by both maps.
                if (item == null || (!item.flag && entry.getValue().flag)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    final synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    final synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    final synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A missing key gives a fresh item that is not stored, so changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    final synchronized String getFilePath(String key)
    {
        return getItem(key).path;
    }

    private CacheItem obtainItem(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    final synchronized void setPath(String key, String path)
    {
        obtainItem(key).path = path;
    }

    final synchronized void setFlag(String key, boolean flag)
    {
        obtainItem(key).flag = flag;
    }

    final synchronized void setSize(String key, int size)
    {
        obtainItem(key).size = size;
    }

    final void setStatus(String key, CacheItem.Status status)
    {
        // The listener is called after the lock is released.
        synchronized (this) {
            obtainItem(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChange(key, status);
        }
    }

    final void setSizeAndStatus(String key, int size, CacheItem.Status status)
    {
        setSize(key, size);
        setStatus(key, status);
    }

    final String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    // A path in the directory, one for each key, with the URI's file extension.
    final String createDownloadPath(String key)
    {
        // The name is a UUID derived from the key's bytes, so a key always maps to the same file;
        // a key ending in .mp3 gives that UUID plus .mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        return new File(getDirectory(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    final synchronized String getDownloadPath(String key)
    {
        CacheItem item = items.get(key);
        // A stored non-empty path wins; otherwise the derived path is returned without being
        // stored.
        return item != null && !item.path.isEmpty() ? item.path : createDownloadPath(key);
    }

    final synchronized void writeTo(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeBoolean(item.flag);
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    final synchronized void readFrom(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        // Records are added to what the map already holds, in file order. A repeated key keeps the
        // later record, and a count of zero or less reads nothing.
        for (int count = in.readInt(); count > 0; --count) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.size = in.readInt();
            item.flag = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown status in cache file", e);
            }
            items.put(key, item);
        }
    }
}
