/*
 * The entries sit in a LinkedHashMap kept in access order. Each get or put moves an entry to the
 * end, so the head is always the least recently used one, and removeEldestEntry evicts it once the
 * size passes capacity. Every read and write locks on the map instance. Listeners are called after
 * the lock is released. Setters create missing entries through obtain, so setting a field of an
 * unknown name adds an entry, and that can evict another. toJSON and fromJSON give the file form
 * that the loader, saver and updater services read and write.
 */
package com.galrivio.salmanutaybiquran;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by item name (uri), least recently used first. Beyond capacity the least
 * recently used entry is dropped and its downloaded file deleted; deleteListener hears the
 * result. statusListener hears every change of an entry: of its status, and with the status it
 * has, of its value, file or flag, so its owner knows there is something to save. Downloaded
 * files live under getDirectory(); an entry keeps only the file's name.
 */
public class AudioCacheMap {

    /**
     * Called from the delete task's callback. url is the evicted entry's key and path is the full
     * file path.
     */
    public interface FileDeleteListener {
        void onDeleteResult(String url, String path, boolean result);
    }

    /**
     * With capacity 0, every put makes the size 1, which is over capacity, so the entry is evicted
     * at once and this map never holds entries.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public final int capacity;
    public FileDeleteListener deleteListener;
    public StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order. For example, with capacity 2: put a, put
        // b, get a, put c evicts b, because reading a made it recent.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. The size is then at most one over capacity, so a single
                // eviction brings it back to capacity.
                if (size() > AudioCacheMap.this.capacity) {
                    evict(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The entry leaves the map in every case, but its file is deleted only when the entry records
     * a file on disk. statusListener is not told about the eviction.
     */
    private void evict(CacheItem item) {
        if (item.isLocalFile && item.fileName.length() > 0) {
            final String url = item.key;
            final String path = new File(getDirectory(), item.fileName).getPath();
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean result) {
                    // The listener is read once into a local, so a concurrent change of
                    // deleteListener between the check and the call cannot cause a null call.
                    final FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(url, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Must be called with the lock held. Adding a new entry can evict the least recently used one.
     */
    private CacheItem obtain(String itemName) {
        CacheItem item = items.get(itemName);
        if (item == null) {
            item = new CacheItem(itemName);
            items.put(itemName, item);
        }
        return item;
    }

    /**
     * Reports the entry's current status, so a change of value, file or flag reaches the listener
     * as a status event even when the status itself did not change.
     */
    private void notifyChanged(String itemName) {
        notifyStatus(itemName, getState(itemName));
    }

    private void notifyStatus(String itemName, CacheItem.Status status) {
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(itemName, status);
        }
    }

    public String getDirectory() {
        return StorageUtils.getAudioCacheDirectory().getPath();
    }

    /**
     * containsKey does not count as an access, so hasItem leaves the order alone. The getters
     * below use get, which marks the entry as recently used.
     */
    public synchronized boolean hasItem(String itemName) {
        return itemName != null && items.containsKey(itemName);
    }

    public synchronized CacheItem getItem(String itemName) {
        final CacheItem item = itemName != null ? items.get(itemName) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemKey(String itemName) {
        final CacheItem item = itemName != null ? items.get(itemName) : null;
        return item != null ? item.key : "";
    }

    /**
     * Returns -1 for an absent entry. This matches the default fromJSON uses and the "unset" test
     * in merge.
     */
    public synchronized int getItemValue(String itemName) {
        final CacheItem item = itemName != null ? items.get(itemName) : null;
        return item != null ? item.value : -1;
    }

    public void setItemValue(String itemName, int value) {
        if (itemName != null) {
            synchronized (this) {
                obtain(itemName).value = value;
            }
            notifyChanged(itemName);
        }
    }

    public synchronized CacheItem.Status getState(String itemName) {
        final CacheItem item = itemName != null ? items.get(itemName) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setItemState(String itemName, CacheItem.Status state) {
        boolean changed = false;
        synchronized (this) {
            // NONE for an unknown name is ignored, so clearing a status never creates an entry.
            // Setting the same state again leaves changed false, so the listener is not called.
            if (itemName != null && (state != CacheItem.Status.NONE || items.containsKey(itemName))) {
                final CacheItem item = obtain(itemName);
                changed = item.status != state;
                item.status = state;
            }
        }
        if (changed) {
            notifyStatus(itemName, state);
        }
    }

    /**
     * These are two separate locked steps, so the listener can hear twice: first after the value
     * changes, with the old status, then again if the status changes.
     */
    public void setItemValueAndState(String itemName, int value, CacheItem.Status state) {
        setItemValue(itemName, value);
        setItemState(itemName, state);
    }

    /** Sets whether the entry's downloaded file is on disk. */
    public void setFlag(String itemName, boolean flag) {
        // Clearing the flag of an unknown name is ignored. Setting it to true creates the entry.
        // hasItem takes the lock on its own, so the check and the update are two separate lock
        // spans.
        if (itemName != null && (flag || hasItem(itemName))) {
            synchronized (this) {
                obtain(itemName).isLocalFile = flag;
            }
            notifyChanged(itemName);
        }
    }

    public synchronized boolean isDownloaded(String itemName) {
        final CacheItem item = itemName != null ? items.get(itemName) : null;
        // True when either the flag or the DOWNLOADED status is set, even if no file name was
        // recorded.
        return item != null && (item.isLocalFile || item.status == CacheItem.Status.DOWNLOADED);
    }

    public synchronized boolean hasFile(String itemName) {
        final CacheItem item = itemName != null ? items.get(itemName) : null;
        return item != null && item.isLocalFile && item.fileName.length() > 0;
    }

    public synchronized String getFilePath(String itemName) {
        final CacheItem item = itemName != null ? items.get(itemName) : null;
        if (item != null && item.fileName.length() > 0) {
            // The path is rebuilt from getDirectory() on each call. The entry stores only the
            // name.
            return new File(getDirectory(), item.fileName).getPath();
        }
        return "";
    }

    /** Records the file (a path under getDirectory()) that holds the item's download. */
    public void setPath(String itemName, String path) {
        if (itemName != null) {
            synchronized (this) {
                // Only the last path segment is kept, so getFilePath later resolves it under
                // getDirectory(), whatever directory the given path named.
                obtain(itemName).fileName = path != null ? new File(path).getName() : "";
            }
            notifyChanged(itemName);
        }
    }

    /**
     * A path under getDirectory() named after the uri's last segment, prefixed with the uri's
     * hash and, where such a file exists already, with a counter.
     */
    public String generatePath(String itemName) {
        String name = itemName;
        int end = name.length();
        final int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        final int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        final String base = Integer.toHexString(itemName.hashCode()) + (name.length() > 0 ? "_" + name : "");
        File file = new File(getDirectory(), base);
        // If the base name is taken, it tries "1_" + base, then "2_" + base, and so on until no
        // file of that name exists.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + base);
        }
        return file.getPath();
    }

    /**
     * Takes the other map's entries under that map's own lock. merge then locks only this map, so
     * it never holds both locks at once.
     */
    private synchronized List<CacheItem> snapshot() {
        final List<CacheItem> list = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    /**
     * Takes in the entries of other, which are the newer ones: a field of other's entry wins
     * where it is set (a status other than NONE, a value of 0 or more, a file on disk).
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        final List<CacheItem> otherItems = other.snapshot();
        synchronized (this) {
            for (CacheItem theirs : otherItems) {
                final CacheItem mine = items.get(theirs.key);
                if (mine != null) {
                    // Example: mine {PLAYING, 5, file "x.mp3"} and theirs {NONE, -1, no file}
                    // merge into {PLAYING, 5, "x.mp3"}. Theirs then takes mine's place in the map.
                    if (theirs.status == CacheItem.Status.NONE) {
                        theirs.status = mine.status;
                    }
                    if (theirs.value < 0) {
                        theirs.value = mine.value;
                    }
                    // Mine's file is carried over only when theirs has none on disk. Otherwise
                    // theirs keeps its own file name.
                    if (!theirs.isLocalFile && mine.isLocalFile) {
                        theirs.isLocalFile = true;
                        theirs.fileName = mine.fileName;
                    }
                }
                // Each put, done in other's order, marks the entry as most recent. Once the total
                // passes capacity it can evict this map's least recently used entries and delete
                // their files. No status events are sent.
                items.put(theirs.key, theirs);
            }
        }
    }

    public synchronized JSONObject toJSON() throws JSONException {
        final JSONObject root = new JSONObject();
        root.put("capacity", capacity);
        final JSONArray array = new JSONArray();
        // values() iterates without touching the order, so entries are written least recent first.
        // fromJSON puts them back in the same order, so the order survives a save and load.
        for (CacheItem item : items.values()) {
            final JSONObject entry = new JSONObject();
            entry.put("key", item.key);
            entry.put("status", item.status.name());
            entry.put("fileName", item.fileName);
            entry.put("isLocalFile", item.isLocalFile);
            entry.put("value", item.value);
            array.put(entry);
        }
        root.put("items", array);
        return root;
    }

    public static AudioCacheMap fromJSON(JSONObject root) throws JSONException {
        // A loaded map starts with no listeners. If the file has no "capacity", the default
        // capacity is used.
        final AudioCacheMap map = new AudioCacheMap(root.optInt("capacity", AudioCacheService.defaultCacheCapacity()), null);
        final JSONArray array = root.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject entry = array.getJSONObject(i);
            // "key" and "status" are required: getString throws JSONException when either is
            // missing. The other fields fall back to their defaults.
            final CacheItem item = new CacheItem(entry.getString("key"));
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.fileName = entry.optString("fileName", "");
            item.isLocalFile = entry.optBoolean("isLocalFile", false);
            item.value = entry.optInt("value", -1);
            // Capacity applies while reading. A file with more entries than capacity loses its
            // earliest ones, and any of them with a file on disk has that file deleted,
            // unreported.
            map.items.put(item.key, item);
        }
        return map;
    }
}
