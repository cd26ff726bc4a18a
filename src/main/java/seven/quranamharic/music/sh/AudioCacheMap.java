/*
 * Keeps cache entries in a HashMap guarded by the map's own lock, and saves or restores them in a
 * binary format with write and read. Setters go through entry, which creates a missing entry,
 * while getters for a missing key return a default and add nothing. setStatus calls the status
 * listener only after leaving the lock.
 */
package seven.quranamharic.music.sh;

import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the episode URI). Every status change is passed to
 * statusListener. The map is shared between the cache service and the loader, saver and updater
 * services, so its methods are synchronized.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(@NonNull String key, @NonNull String filepath, boolean successful);
    }

    /**
     * Marks a cache file, so a damaged or foreign file is refused when read.
     */
    private static final int FILE_MAGIC = 0x41434d31;

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /**
     * Volatile because setStatus reads statusListener without holding the lock; items is only
     * touched while holding this map's lock.
     */
    public volatile MapListener mapListener;
    public volatile StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * The folder that downloaded episodes are stored in.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "seven.quranamharic.music.sh").getPath();
    }

    /**
     * A path in getDirectory() for the key: the key's hash, so that two URIs never share a file,
     * then its last path segment.
     */
    public String makePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Hands out item.copy(), not the stored entry; a missing key gives CacheItem.empty() and
        // creates nothing.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // A missing key reads as NONE without adding an entry.
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // Compared before assigning, so setting the same status again notifies nobody.
            changed = item.status != status;
            item.status = status;
        }
        // The listener is copied to a local, so a concurrent reset to null between the check and
        // the call cannot cause a null call.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized int getPosition(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.position : 0;
    }

    public synchronized void setPosition(String key, int position) {
        entry(key).position = position;
    }

    public void setPositionAndStatus(String key, int position, CacheItem.CacheItemStatus status) {
        // Position goes first, so the status listener, called last, already sees the new position.
        setPosition(key, position);
        setStatus(key, status);
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        entry(key).pinned = pinned;
    }

    /**
     * A key is cached when its downloaded file is kept: the entry is pinned and has a path.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.path != null && item.path.length() > 0;
    }

    /**
     * Copies every entry of the other map into this one. The other map's entries win.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and then added under this one, so the two
        // locks are never held together. Keys found only in this map stay, and no listener is
        // called.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        // Layout: magic, count, then for each entry the key, status name, position, path (null
        // written as ""), and pinned flag. read expects exactly this order. writeUTF throws for a
        // string over 65535 encoded bytes.
        out.writeInt(FILE_MAGIC);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
            out.writeUTF(item.path != null ? item.path : "");
            out.writeBoolean(item.pinned);
        }
    }

    public static AudioCacheMap read(DataInputStream in) throws IOException {
        // A wrong magic or an unknown status name fails the whole read, and a short stream throws
        // EOFException. A path saved from null comes back as "". A repeated key keeps its last
        // entry, and the new map has no listeners.
        if (in.readInt() != FILE_MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            try {
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.position = in.readInt();
            item.path = in.readUTF();
            item.pinned = in.readBoolean();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Callers must hold the lock; a new entry is stored before it is returned, so setters change
     * the map itself.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
