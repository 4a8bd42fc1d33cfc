/*
 * Keeps a map of audio items for the current cache file (value, state, flag, local path),
 * downloads items through a separate downloader service, and reads and writes cache files through
 * loader and saver services. Callers either bind or send action intents. Either way,
 * downloadWithOptions marks an item QUEUED, records it as pending, raises the foreground count and
 * starts the download. The receivers below turn the workers' local broadcasts into item states,
 * rebroadcasts and count decrements. When the count reaches zero, the cache is saved if it changed
 * and the foreground notification is dropped. A static registry shares maps by file name;
 * savingFile, loadingFile and the change/save timestamps decide whether a worker is started.
 */
package com.galrivio.salmanutaybiquran;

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

public class AudioCacheService extends Service implements DownloadStatus {

    /**
     * Actions dispatched in onStartCommand; any action not matched there still returns
     * START_NOT_STICKY without doing anything.
     */
    private static final String ACTION_START = "com.galrivio.salmanutaybiquran.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.galrivio.salmanutaybiquran.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.galrivio.salmanutaybiquran.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.galrivio.salmanutaybiquran.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.galrivio.salmanutaybiquran.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.galrivio.salmanutaybiquran.AudioCache.action.DELETE";

    /**
     * Local broadcasts sent through localBroadcastManager. Each one carries CATEGORY_DEFAULT, so a
     * receiver's IntentFilter must list that category to match.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.galrivio.salmanutaybiquran.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.galrivio.salmanutaybiquran.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADED = "com.galrivio.salmanutaybiquran.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.galrivio.salmanutaybiquran.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED = "com.galrivio.salmanutaybiquran.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.galrivio.salmanutaybiquran.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.galrivio.salmanutaybiquran.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.galrivio.salmanutaybiquran.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_SAVED = "com.galrivio.salmanutaybiquran.AudioCache.broadcast.SAVED";

    /**
     * Extra keys used both in the intents sent to the worker services and when reading their
     * replies. For example, EXTRA_AUDIO_CACHE_FILENAME tags a download with the cache file that
     * was current when it started.
     */
    private static final String EXTRA_STATUS = "com.galrivio.salmanutaybiquran.extra.STATUS";
    private static final String EXTRA_FILE = "com.galrivio.salmanutaybiquran.extra.FILE";
    private static final String EXTRA_FILENAME = "com.galrivio.salmanutaybiquran.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.galrivio.salmanutaybiquran.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galrivio.salmanutaybiquran.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.galrivio.salmanutaybiquran.extra.KEY";
    private static final String EXTRA_PATH = "com.galrivio.salmanutaybiquran.extra.PATH";
    private static final String EXTRA_FROM_URI = "com.galrivio.salmanutaybiquran.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.galrivio.salmanutaybiquran.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.galrivio.salmanutaybiquran.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.galrivio.salmanutaybiquran.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.galrivio.salmanutaybiquran.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.galrivio.salmanutaybiquran.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.galrivio.salmanutaybiquran.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galrivio.salmanutaybiquran.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.galrivio.salmanutaybiquran.extra.ERROR_MESSAGE";
    private static final String EXTRA_MERGE_AND_DELETE = "com.galrivio.salmanutaybiquran.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.galrivio.salmanutaybiquran.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.galrivio.salmanutaybiquran.extra.TOTAL_BYTES";

    /**
     * SharedPreferences file, opened in private mode, that holds the "notfound_" markers.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";
    /**
     * Channel created in onCreate on Android O and later, and used by getNotificationBuilder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Capacity given to every AudioCacheMap this class creates.
     */
    static int defaultCacheCapacity() { return 1024; }

    /**
     * Static, so every instance and other classes see the same maps through getCache and
     * registerCache. It stays null until the first registerCache call with a non-empty name, and
     * until then getCache returns null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A non-null map is stored under the name, replacing any earlier one; a null map removes the
     * entry. A null or empty name does nothing and does not create the registry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * With a live instance, it saves only when hasUnsavedChanges is true. Otherwise it sends
     * ACTION_SAVE_CACHE with no file name and EXTRA_ONLY_IF_CHANGED set, so onStartCommand applies
     * the same check to currentFile. If that start creates a new instance, both timestamps are 0
     * and nothing is saved.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveCurrentCache();
        } else {
            final Intent saveCacheIntent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null,
                    context.getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveCacheIntent);
        }
    }

    // records a download that belongs to a cache file other than the current one
    private static void sendSetDownloaded(AudioCacheService audioCacheService, String cacheFileName, String url, String path, Intent intent) {
        // Nothing is sent unless all three strings are non-empty. All extras of the downloader
        // broadcast are copied first, including EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT, which
        // AudioCacheUpdaterReceiver reads from the updater's SAVED reply. The file name, key and
        // path are then written over them.
        if (cacheFileName != null && !cacheFileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
            final Intent updateIntent = new Intent("com.galrivio.salmanutaybiquran.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    audioCacheService.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
            updateIntent.putExtra(EXTRA_KEY, url);
            updateIntent.putExtra(EXTRA_PATH, path);
            // On Android O and later, a service started this way has to call startForeground
            // shortly after starting; below O, ContextCompat uses plain startService.
            ContextCompat.startForegroundService(audioCacheService, updateIntent);
        }
    }

    /**
     * Static helper that takes the instance. It drops the set to null once it is empty;
     * isDownloadPending and addPendingDownload both treat null as an empty set.
     */
    private static void removePendingDownload(AudioCacheService audioCacheService, String filename) {
        if (audioCacheService.pendingDownloads != null) {
            audioCacheService.pendingDownloads.remove(filename);
            if (audioCacheService.pendingDownloads.isEmpty()) {
                audioCacheService.pendingDownloads = null;
            }
        }
    }

    /**
     * Key prefix: a cache file named "b.dat" is stored under the key "notfound_b.dat".
     */
    private static final String NOTFOUND_PREFIX_PREFERENCE = "notfound_";

    /**
     * Records that a cache file should not be merged again; mergeAndDelete checks this marker
     * before starting a load. A null or empty name writes nothing, and apply() writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX_PREFERENCE + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the marker written by markNotFound. It returns false for a null or empty name and for
     * any file that was never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean(NOTFOUND_PREFIX_PREFERENCE + filename, false);
            }
        }
        return result;
    }

    /**
     * Runs when a merge-and-delete load finishes. The loaded file's registered map is merged with
     * the current map and becomes the current cache, still registered under currentFile. The old
     * file is then deleted from the app files directory, marked not found and unregistered. It
     * returns true only when a map is registered for a name other than currentFile.
     */
    boolean removeCacheFile(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            // The current file is never removed this way, even if a load for it was tagged
            // merge-and-delete.
            if (!filename.equals(currentFile)) {
                final AudioCacheMap cacheFile = getCache(filename);
                if (cacheFile != null) {
                    // Listeners are attached before the map becomes current, so its status changes
                    // and deletes reach this service.
                    cacheFile.deleteListener = fileDeleteListener;
                    cacheFile.statusListener = cacheStatusListener;
                    // merge is called on the loaded map with the current map as its argument, and
                    // only when they are different objects; merging a map with itself is skipped.
                    if (cacheFile != cache) {
                        if (cache != null) {
                            cacheFile.merge(cache);
                        }
                    }
                    cache = cacheFile;
                    // After this, getCache(currentFile) returns the merged map, replacing whatever
                    // was registered for currentFile before.
                    registerCache(currentFile, cache);
                    result = true;
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete runs on a FileDeleteTask, and its result is ignored.
                    final File fileObject = getFileStreamPath(filename);
                    final String path = fileObject.getAbsolutePath();
                    if (fileObject.exists()) {
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean result) {
                            }
                        }).execute(path);
                    }
                    // Marking the file keeps a later mergeAndDelete for the same name from loading
                    // it again.
                    markNotFound(this, filename);
                    // Unregistering the name means a later getCache for it returns null, so
                    // selectCache would start a fresh load.
                    registerCache(filename, null);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Keeps the text after the last '/', or after the last '\\' when there is no '/'. For example,
     * "/x/y/sura1.mp3" becomes "sura1.mp3", a bare "sura1.mp3" is returned unchanged, and null
     * becomes "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            separatorIndex++;
            path = path.substring(separatorIndex);
        }
        return path;
    }

    /**
     * An empty currentFile means no cache file is selected yet. A non-empty queuedFile is loaded
     * as soon as a save in flight ends, and it is cleared once its load starts.
     */
    private String currentFile = "";
    private String queuedFile = "";

    /**
     * Set in onCreate. Every broadcast and receiver registration in this class goes through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each holds the name of the file whose save or load is in flight, and is "" when idle.
     * startSaver and startLoader do not start a second worker for the same name; the receivers
     * reset these fields when the worker reports an outcome.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Both start at 0, so a fresh instance reports no unsaved changes. lastChangeTime is set on
     * every status change and after loads. lastSaveTime is set only when the saver reports SAVED,
     * to saveStartTime: a change made while that save ran still counts as unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Example: a save starts at 1000, an item changes at 1500, and SAVED arrives at 2000.
     * lastSaveTime becomes 1000, which is less than 1500, so hasUnsavedChanges stays true.
     */
    private long saveStartTime;

    /**
     * Registered once in onCreate and unregistered in onDestroy; the null checks keep each
     * receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads holding the foreground notification. showForegroundNotification adds
     * one, and decrementActiveDownloads takes one away and clamps the result at 0.
     */
    private int activeDownloads;

    /**
     * URLs whose downloads this instance is tracking. The set is null when empty, and an ArraySet
     * keeps small sets compact.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener; cacheStatusListener forwards each change to it after broadcasting,
     * when it is set.
     */
    private StatusListener statusListener;

    /**
     * The manager posts progress updates under the same id that was passed to startForeground. The
     * builder is created once and reused, so every update edits the same notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Unlike saveCache, this skips the save when nothing changed since the last confirmed save.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Registers the current map under currentFile and saves it without checking for changes;
     * switchFile calls this before moving to another file.
     */
    private void flushCurrentCache() {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Always writes the current map, so a save requested for another name stores the current items
     * under that name.
     */
    private void saveCache(String cacheFile) {
        startSaver(cacheFile, cache);
    }

    /**
     * The intent carries only the file name; the map is placed in the registry under that name
     * first. A request for a name that is already saving is dropped, not queued. A null or empty
     * name, or null data, starts nothing.
     */
    private void startSaver(String cacheFile, AudioCacheMap cacheData) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (cacheData != null) {
                if (!cacheFile.equals(savingFile)) {
                    final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    registerCache(cacheFile, cacheData);
                    saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, cacheFile);
                    savingFile = cacheFile;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * A load for a name already loading is skipped. Starting the load also clears queuedFile when
     * it named this file.
     */
    final void startLoader(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (!cacheFile.equals(loadingFile)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, cacheFile);
                loadingFile = cacheFile;
                startService(loadIntent);
                if (cacheFile.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * cacheFile must not be null. Files marked not found and the current file are skipped.
     * loadingFile is left alone, so these loads are not deduplicated, and their LOADED reply is
     * handled by removeCacheFile.
     */
    public final void mergeAndDelete(String cacheFile) {
        if (cacheFile.length() > 0) {
            if (!isNotFound(this, cacheFile)) {
                if (!cacheFile.equals(currentFile)) {
                    final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, cacheFile);
                    loadIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * The comparison is strict, so equal timestamps count as saved. A fresh instance, with both at
     * 0, reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * When a map is already registered, it gets the listeners, is optionally merged with the
     * current map, and becomes current. Otherwise an empty map becomes current, is registered, and
     * its file is loaded; the LOADED reply for that file calls this method again with merge set.
     * currentFile is updated in both cases.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cacheData = getCache(filename);
        if (cacheData != null) {
            cacheData.deleteListener = fileDeleteListener;
            cacheData.statusListener = cacheStatusListener;
            if (merge) {
                if (cache != null) {
                    if (cacheData != cache) {
                        cacheData.merge(cache);
                    }
                }
            }
            cache = cacheData;
        } else {
            cache = new AudioCacheMap(defaultCacheCapacity(), fileDeleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        }
        currentFile = filename;
    }

    /**
     * filename must not be null, and an empty name is ignored. Switching to the current file does
     * nothing. With no file selected yet, the target is selected with merge, so items collected
     * before any file was chosen can be merged into it. Otherwise the current map is flushed first
     * and the target is selected without merge.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                flushCurrentCache();
            }
            // Also reached when cache is null; cache is set to null only in onDestroy.
            selectCache(filename, false);
        }
    }

    /**
     * Returns -1 when there is no map, which happens only after onDestroy.
     */
    @Override
    public final int getItemValue(String itemName) {
        if (cache != null) {
            return cache.getItemValue(itemName);
        }
        return -1;
    }

    /**
     * The setters below do nothing when cache is null; otherwise they call the map, whose status
     * changes come back through cacheStatusListener.
     */
    public final void setItemValue(String itemName, int value) {
        if (cache != null) {
            cache.setItemValue(itemName, value);
        }
    }

    public final void setItemValueAndState(String itemName, int value, CacheItem.Status state) {
        if (cache != null) {
            cache.setItemValueAndState(itemName, value, state);
        }
    }

    /**
     * Returns NONE when there is no map.
     */
    @Override
    public final CacheItem.Status getItemState(String itemName) {
        if (cache != null) {
            return cache.getState(itemName);
        }
        return CacheItem.Status.NONE;
    }

    public final void setItemState(String itemName, CacheItem.Status state) {
        if (cache != null) {
            cache.setItemState(itemName, state);
        }
    }

    public final void setItemFlag(String itemName, boolean flag) {
        if (cache != null) {
            cache.setFlag(itemName, flag);
        }
    }

    /**
     * Returns "" when there is no map; getCacheFilePath joins a file name onto this directory.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Passed to every map this class creates. A successful delete becomes a DELETED broadcast; a
     * failed one becomes an ERROR broadcast with a localized message naming the path. It is
     * declared before cache because field initializers run in textual order, and cache's
     * initializer would otherwise receive null.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * cacheStatusListener is declared after this field and is still null when this initializer
     * runs, so onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheCapacity(), fileDeleteListener);

    /**
     * Each reported change stamps lastChangeTime, which makes hasUnsavedChanges true. It then
     * broadcasts STATUS_CHANGE with the state name and item, and forwards the change to
     * statusListener if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String itemName, CacheItem.Status state) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, itemName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(itemName, state);
            }
        }
    };

    /**
     * The download receivers also call the map's isDownloaded to accept replies tagged with a
     * cache file other than the current one.
     */
    public final boolean isDownloaded(String itemName) {
        if (cache != null) {
            return cache.isDownloaded(itemName);
        }
        return false;
    }

    /**
     * Returns false for a null name or when nothing is pending.
     */
    final boolean isDownloadPending(String itemName) {
        if (pendingDownloads != null) {
            if (itemName != null) {
                return pendingDownloads.contains(itemName);
            }
        }
        return false;
    }

    /**
     * Creates the set on first use, because removePendingDownload drops it to null when it
     * empties.
     */
    private void addPendingDownload(String itemName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(itemName);
    }

    public final boolean hasFile(String itemName) {
        if (cache != null) {
            return cache.hasFile(itemName);
        }
        return false;
    }

    /**
     * getFilePath and getItemKey return "" when there is no map.
     */
    public final String getFilePath(String itemName) {
        if (cache != null) {
            return cache.getFilePath(itemName);
        }
        return "";
    }

    public final String getItemKey(String itemName) {
        if (cache != null) {
            return cache.getItemKey(itemName);
        }
        return "";
    }

    /**
     * getItem below returns CacheItem.empty() instead of null when there is no map.
     */
    public final boolean hasItem(String itemName) { return cache != null && cache.hasItem(itemName); }

    public final String getCacheFilePath(String fileName) { return new File(getCacheDirectory(), fileName).getPath(); }

    public final CacheItem getItem(String itemName) {
        if (cache != null) {
            return cache.getItem(itemName);
        }
        return CacheItem.empty();
    }

    /**
     * Same as downloadWithOptions without force and without a custom action.
     */
    public final boolean download(String itemName, boolean autoplay) {
        return downloadWithOptions(itemName, false, autoplay, null);
    }

    /**
     * Returns true when the item is already pending, is already on disk, or was just queued.
     * Returns false when offline, when there is no cache, or when the name is null or empty. Only
     * a queued download adds one to activeDownloads.
     */
    public final boolean downloadWithOptions(String itemName, boolean force, boolean autoplay, PendingIntent customAction) {
        // The pending check comes first, so a repeated request for an item already downloading
        // returns true without starting a second download, even with force set.
        if (!isDownloadPending(itemName)) {
            if (cache != null) {
                if (itemName != null) {
                    if (itemName.length() > 0) {
                        // If the map has a path but the file is gone from disk, the request falls
                        // through and downloads the item again.
                        if (!force && cache.hasFile(itemName)) {
                            // already saved locally
                            String filePath = cache.getFilePath(itemName);
                            File file = new File(filePath);
                            if (file.exists()) {
                                cache.setItemState(itemName, CacheItem.Status.READY);
                                broadcastAlreadyInCache(itemName, filePath);
                                return true;
                            }
                        }
                        // When offline, the item's state is left unchanged and the method returns
                        // false.
                        if (NetworkState.isOnline()) {
                            cache.setItemState(itemName, CacheItem.Status.QUEUED);
                            final File directory = new File(cache.getDirectory());
                            directory.mkdirs();
                            // The generated path is stored in the map first, so the downloader's
                            // target and later getFilePath calls agree.
                            final String filePath = cache.generatePath(itemName);
                            cache.setPath(itemName, filePath);
                            final Intent downloadIntent = new Intent(this, FileDownloader.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, itemName);
                            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(itemName));
                            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                            // EXTRA_OVERWRITE is always false here.
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                            // currentFile is recorded here so the receivers can tell whether the
                            // reply still belongs to the current cache after switchFile runs.
                            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                            downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                            if (customAction != null) {
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, customAction);
                            }
                            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                            // Goes foreground and adds one to activeDownloads before the download
                            // starts. A DOWNLOADED, CANCELLED or ERROR reply takes that one back.
                            showForegroundNotification(getNotificationBuilder().setContentText("").build());
                            startService(downloadIntent);
                            addPendingDownload(itemName);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Acts only when the item is QUEUED or DOWNLOADING. The pending set and the count change only
     * when the downloader's CANCELLED reply arrives, not here.
     */
    public final void cancelDownload(String itemName) {
        if (cache != null) {
            if (itemName != null && itemName.length() > 0) {
                CacheItem.Status state = cache.getState(itemName);
                if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                    final Intent cancelIntent = new Intent("com.galrivio.salmanutaybiquran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra(EXTRA_FROM_URI, itemName);
                    cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever the map has a file for the item, even when the path is empty and
     * nothing is done. Returns false when offline, without a map, or for an empty name.
     */
    public final boolean deleteItem(String itemName) {
        if (cache != null) {
            if (itemName != null && itemName.length() > 0) {
                if (NetworkState.isOnline()) {
                    if (cache.hasFile(itemName)) {
                        final String path = cache.getFilePath(itemName);
                        if (path != null && path.length() > 0) {
                            final File fileObject = new File(path);
                            if (fileObject.exists()) {
                                final String url = itemName;
                                final String filePath = path;
                                // The delete runs on a FileDeleteTask, and the callback updates
                                // the map. On success it clears the flag, sets READY and
                                // broadcasts DELETED; on failure it broadcasts a localized error.
                                new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean result) {
                                     if (result) {
                                         cache.setFlag(url, false);
                                         cache.setItemState(url, CacheItem.Status.READY);
                                         broadcastDeleted(url, filePath);
                                     } else {
                                         broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                                     }
                                    }
                                }).execute(path);
                            } else {
                                // The file is already gone, so the flag and state are reset right
                                // away and no DELETED broadcast is sent.
                                cache.setFlag(itemName, false);
                                cache.setItemState(itemName, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The broadcast helpers below build a fresh intent each time. The download-related ones carry
     * the URL as EXTRA_FROM_URI and the local path as EXTRA_TO_PATH.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The item name goes into both EXTRA_FILE and EXTRA_FROM_URI, and the text into
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        intent.putExtra(EXTRA_FROM_URI, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * startForeground with the same id replaces the shown notification; only the count grows with
     * each call.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: two queued downloads make the count 2. The first reply brings it to 1 and the
     * service stays foreground. The second brings it to 0, which saves the cache if it changed and
     * removes the notification.
     */
    private static void decrementActiveDownloads(AudioCacheService audioCacheService) {
        audioCacheService.activeDownloads--;
        if (audioCacheService.activeDownloads <= 0) {
            audioCacheService.activeDownloads = 0;
            audioCacheService.saveCurrentCache();
            audioCacheService.stopForeground(true);
        }
    }

    /**
     * The notification is ongoing, uses the download icon, shows no time, and alerts only once.
     * Because the builder is reused, it keeps the last progress values; showForegroundNotification
     * resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
             ;
        }
        return notificationBuilder;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast manager is obtained first because the receivers and listeners below send or
     * register through it. NetworkState is initialized before any download checks isOnline.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance, has
        // no badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Makes sure the instance has a usable map of its own. The listener is attached here
        // because the field initializer ran before it existed.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(defaultCacheCapacity(), fileDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galrivio.salmanutaybiquran.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galrivio.salmanutaybiquran.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Reset so that startSaver's equality check starts from an idle state.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset so that startLoader's equality check starts from an idle state.
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galrivio.salmanutaybiquran.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galrivio.salmanutaybiquran.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * These two callbacks only defer to Service.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The action is read without a null check, so it is expected to be set. Every branch returns
     * START_NOT_STICKY, so the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing
            return START_NOT_STICKY;
        }
        // A missing file name falls back to currentFile; if both are empty, startSaver ignores the
        // request. Without EXTRA_ONLY_IF_CHANGED, the save is unconditional.
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null) {
                    if (currentFile.length() > 0) {
                        filename = currentFile;
                    }
                }
            }
            final boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        // Uses the same file name fallback as the save request.
        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null) {
                    if (currentFile.length() > 0) {
                        filename = currentFile;
                    }
                }
            }
            startLoader(filename);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SET_ITEM)) {

            return START_NOT_STICKY;
        }
        // EXTRA_OVERWRITE becomes force, and EXTRA_AUTOPLAY becomes autoplay.
        if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean force = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent customAction = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadWithOptions(fromUrl, force, autoplay, customAction);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_DELETE)) {
            final String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUrl);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so later worker replies no longer reach this instance. Any
     * unsaved change is then handed to the saver. Finally, the listeners are detached and cache is
     * nulled, which makes every delegate fall back to its default.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * A reply is handled when its cache file is the current one, or when the current map reports
     * the URL through isDownloaded; other replies are ignored locally.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isForegroundCache = cacheFileName != null && cacheFileName.equals(currentFile);

            // This branch does not return, but the later branches test other actions, so no second
            // branch runs. Adding the URL to pending lets the reply that ends the download release
            // the count.
            if ("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String URL = intent.getStringExtra(EXTRA_FROM_URI);
                if (URL != null && URL.length() > 0) {
                    if (isForegroundCache || cache.isDownloaded(URL)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setItemState(URL, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(URL);
                        broadcastDownloading(URL, path);
                    }
                }
            }

            if ("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // A reply is counted when it belongs to the current file or when its URL was
                // pending. Counting a reply that was never added is harmless, because the clamp in
                // decrementActiveDownloads keeps the count at 0 or above.
                boolean wasCounted = false;

                String URL = intent.getStringExtra(EXTRA_FROM_URI);
                if (URL != null && URL.length() > 0) {
                    if (isForegroundCache || cache.isDownloaded(URL)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setFlag(URL, true);
                        cache.setItemState(URL, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // The caller's action is sent only when autoplay was requested; a
                            // cancelled PendingIntent is ignored.
                            PendingIntent customAction = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (customAction != null) {
                                try {
                                    customAction.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }

                        wasCounted = isForegroundCache || isDownloadPending(URL);
                        // Pending is removed before the broadcast, so listeners reacting to
                        // DOWNLOADED see the item as no longer pending.
                        removePendingDownload(AudioCacheService.this, URL);

                        broadcastDownloaded(URL, path);
                        if (wasCounted) {
                            decrementActiveDownloads(AudioCacheService.this);
                        }
                    }
                    // This runs whether or not the reply was handled above, so the cache file
                    // named in the reply is always updated through AudioCacheUpdater.
                    if (!isForegroundCache) { // was loaded from background cache
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        sendSetDownloaded(AudioCacheService.this, cacheFileName, URL, path, intent);
                    }
                }
                return;
            }

            if ("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String URL = intent.getStringExtra(EXTRA_FROM_URI);
                if (URL != null && URL.length() > 0) {
                    if (isForegroundCache || cache.isDownloaded(URL)) {
                        // Missing extras default to 0, and the longs are cast to int. For example,
                        // 5,000,000 of 10,000,000 bytes shows a half-full bar. With both values 0,
                        // setProgress(0, 0, false) removes the bar.
                        long downloadedBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        if (path != null) {
                            filename = getFileName(path);
                        }
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) downloadedBytes, false).build();
                        // Posting under the startForeground id updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String URL = intent.getStringExtra(EXTRA_FROM_URI);
                if (URL != null && URL.length() > 0) {
                    if (isForegroundCache || cache.isDownloaded(URL)) {
                        // The state becomes CANCELLED; the count is released only for the current
                        // file or a pending URL, as with DOWNLOADED.
                        cache.setItemState(URL, CacheItem.Status.CANCELLED);
                        if (isForegroundCache || isDownloadPending(URL)) {
                            removePendingDownload(AudioCacheService.this, URL);
                            decrementActiveDownloads(AudioCacheService.this);
                        }
                    }
                }
                return;
            }

            if ("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.ERROR".equals(action)) {
                String URL = intent.getStringExtra(EXTRA_FROM_URI);
                if (URL != null && URL.length() > 0) {
                    if (isForegroundCache || cache.isDownloaded(URL)) {
                        cache.setItemState(URL, CacheItem.Status.ERROR);

                        // The rebroadcast puts the downloader's message in EXTRA_FILE rather than
                        // EXTRA_ERROR_MESSAGE; broadcastError sends an empty EXTRA_FILE.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isForegroundCache || isDownloadPending(URL)) {
                            removePendingDownload(AudioCacheService.this, URL);
                            decrementActiveDownloads(AudioCacheService.this);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Only a reply for savingFile is handled; a reply for any other name is ignored. On every
     * handled outcome, savingFile is cleared and any queued load starts, so a queued load waits
     * until the save ends, however it ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galrivio.salmanutaybiquran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime takes saveStartTime, not the time of arrival, so changes made
                    // during the save stay unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            // CANCELLED and ERROR leave lastSaveTime alone, so the changes still count as unsaved
            // and the next saveCurrentCache tries again.
            if ("com.galrivio.salmanutaybiquran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.galrivio.salmanutaybiquran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * A reply tagged merge-and-delete goes to removeCacheFile. Other replies are handled only when
     * they name the current file or match loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // On success, lastChangeTime is stamped so the merged map counts as
                        // unsaved and is written by the next save.
                        boolean success = removeCacheFile(filename);
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED reply for a file that is no longer current is dropped. For the
                        // current file, selectCache with merge combines the loaded map with the
                        // current one.
                        if (filename.equals(currentFile)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
                return;
            }
            if ("com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            // For a merge-and-delete load, a missing file is marked so mergeAndDelete skips it
            // next time, and no broadcast is sent.
            if ("com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            // Errors from merge-and-delete loads are dropped without a marker, so a later
            // mergeAndDelete for that file loads it again.
            if ("com.galrivio.salmanutaybiquran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies, which are keyed by URL through EXTRA_KEY. SAVED always
     * broadcasts DOWNLOADED and sends the autoplay action when requested. All three replies
     * release the pending entry and the count only when the URL is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galrivio.salmanutaybiquran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String URL = intent.getStringExtra(EXTRA_KEY);
                if (URL != null && URL.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent customAction = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (customAction != null) {
                            try {
                                customAction.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }
                    if (isDownloadPending(URL)) {
                        removePendingDownload(AudioCacheService.this, URL);
                        broadcastDownloaded(URL, path);
                        decrementActiveDownloads(AudioCacheService.this);
                    } else {
                        broadcastDownloaded(URL, path);
                    }
                }
                return;
            }
            if ("com.galrivio.salmanutaybiquran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String URL = intent.getStringExtra(EXTRA_KEY);
                if (URL != null && URL.length() > 0) {
                    if (isDownloadPending(URL)) {
                        removePendingDownload(AudioCacheService.this, URL);
                        decrementActiveDownloads(AudioCacheService.this);
                    }
                }
                return;
            }
            if ("com.galrivio.salmanutaybiquran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String URL = intent.getStringExtra(EXTRA_KEY);
                if (URL != null && URL.length() > 0) {
                    if (isDownloadPending(URL)) {
                        removePendingDownload(AudioCacheService.this, URL);
                        decrementActiveDownloads(AudioCacheService.this);
                    }
                }
                return;
            }
        }
    }
}
