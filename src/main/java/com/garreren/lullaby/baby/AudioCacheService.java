/*
 * Runs an in-memory audio cache and coordinates three helper services through intents and
 * broadcasts: FileDownloader fetches items, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Each helper replies with broadcasts that an inner receiver,
 * registered in onCreate, turns into map updates and AudioCache-level broadcasts. To switch cache
 * files, requestFile records the new name as pending and saves the current file, and the saver's
 * reply then loads the pending file. savingFileName and loadingFileName drop duplicate requests
 * and filter out replies for other files. Status changes in the map are forwarded as broadcasts
 * and to an optional listener.
 */
package com.garreren.lullaby.baby;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.garreren.lullaby.baby.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Optional outside listener, called after each status-change broadcast by the forwarding
     * listener installed on the map in onCreate and again after a load.
     */
    private CacheListener listener;
    /**
     * Name of the file the current map came from. It is set only when a matching LOADED reply
     * arrives, and while it is empty requestFile loads at once instead of saving first.
     */
    private String cacheFileName = "";
    /**
     * Set when a save starts and cleared on any saver reply for that file, and in onCreate and
     * onDestroy, in step with savingFileName.
     */
    private boolean saving;
    /**
     * Set when a load starts and cleared on any loader reply for that file, and in onCreate and
     * onDestroy, in step with loadingFileName.
     */
    private boolean loading;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Store behind every CacheStore method. It starts as a fresh map, is replaced wholesale by the
     * map from a LOADED reply and is set to null in onDestroy, so each delegate checks for null.
     */
    private CacheStore cache = new AudioCacheMap();
    /**
     * Name of the save in flight. saveCache drops a second request for the same name, and saver
     * replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. loadCache drops a second request for the same name, and loader
     * replies for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * File to load once the current save reports back. An empty value means no switch is waiting.
     */
    private String pendingFileName = "";
    private final Handler handler = new Handler();

    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * only broadcasts from this app reach it. Older versions use the two-argument form, which
     * takes no export flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the whole map, as a parcelable extra, and the target name to AudioCacheSaver. It does
     * nothing for a null or empty name, a null cache, or a name already being saved. The cast
     * requires the store to be an AudioCacheMap.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                    serviceIntent.putExtra("com.garreren.lullaby.baby.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    serviceIntent.putExtra("com.garreren.lullaby.baby.extra.FILENAME", filename);
                    // The name is recorded before startService, so a repeat call made before the
                    // reply is dropped and the reply can be matched in AudioCacheSaverReceiver.
                    saving = true;
                    savingFileName = filename;
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * This and the other CacheStore methods below pass straight to the map. Once onDestroy has
     * nulled it, they return an empty value (CacheItem.empty(), "", Status.NONE, false) or do
     * nothing instead of throwing.
     */
    @Override
    public final CacheItem getCacheItem(String itemId) {
        return cache != null
                ? cache.getCacheItem(itemId)
                : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null
                ? cache.getCachePath()
                : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // The listener is stored on the service, not on the map. The map keeps the forwarding
        // listener, which calls this one.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String itemId, int progress) {
        if (cache != null) {
            cache.setProgress(itemId, progress);
        }
    }

    @Override
    public final void setItemState(String itemId, int progress, Status status) {
        if (cache != null) {
            cache.setItemState(itemId, progress, status);
        }
    }

    @Override
    public final void setStatus(String itemId, Status status) {
        if (cache != null) {
            cache.setStatus(itemId, status);
        }
    }

    @Override
    public final void setFilePath(String itemId, String filePath) {
        if (cache != null) {
            cache.setFilePath(itemId, filePath);
        }
    }

    @Override
    public final void setDownloaded(String itemId, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(itemId, downloaded);
        }
    }

    /**
     * Returns true when it either reports a file already on disk or starts FileDownloader. It
     * returns false for a null or empty id, a null cache, or no network with nothing usable
     * cached. Example: with overwrite false and a cached item whose file exists, the status
     * becomes READY, ALREADY_IN_CACHE is sent and no network is needed. If the map says cached but
     * the file is gone, it falls through to a fresh download.
     */
    public final boolean startDownload(final String itemId, final boolean overwrite, final boolean autoplay) {
        if (cache != null
                && itemId != null
                && itemId.length() > 0) {

            // Unless overwriting, reuse a cached file that is still on disk.
            if (!overwrite && cache.isCached(itemId)) {
                String filePath = cache.getFilePath(itemId);
                if (new File(filePath).exists()) {
                    cache.setStatus(itemId, Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", itemId);
                    broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.TO_PATH", filePath);
                    broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }

            // When offline, no status or path changes, and the method ends with false.
            if (NetworkUtil.isAvailable()) {
                // QUEUED marks the item before the helper runs, and cancelDownload sends nothing
                // for an item in this state.
                cache.setStatus(itemId, Status.QUEUED);

                // Make sure the download directory exists and start FileDownloader.
                new File(cache.getCachePath()).mkdirs();

                // The path is generated and stored first, so TO_PATH below is read back from the
                // map and matches what later lookups return.
                String filePath = cache.generateFilePath(itemId);
                cache.setFilePath(itemId, filePath);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", itemId);
                serviceIntent.putExtra("com.garreren.lullaby.baby.extra.TO_PATH", cache.getFilePath(itemId));
                serviceIntent.putExtra("com.garreren.lullaby.baby.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", autoplay);
                serviceIntent.putExtra("com.garreren.lullaby.baby.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                serviceIntent.putStringArrayListExtra("com.garreren.lullaby.baby.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(serviceIntent);

                return true;
            }
        }
        return false;
    }

    /**
     * Announces a finished download under the AudioCache action. It carries the path and the
     * autoplay flag exactly as FileDownloader reported them.
     */
    void broadcastDownloaded(String itemId, final String filePath, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", itemId);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.TO_PATH", filePath);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for loader and saver
     * errors, and for downloader errors that carry no text.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the status as its enum name, which receivers can turn back with Status.valueOf. The
     * forwarding map listener calls it for each status change.
     */
    void broadcastStatus(String itemId, Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FILE", itemId);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean hasItem(String itemId) {
        return cache != null && cache.hasItem(itemId);
    }

    @Override
    public final boolean isCached(String itemId) {
        return cache != null && cache.isCached(itemId);
    }

    @Override
    public final Status getStatus(String itemId) {
        return cache != null
                ? cache.getStatus(itemId)
                : Status.NONE;
    }

    @Override
    public final String getFilePath(String itemId) {
        return cache != null
                ? cache.getFilePath(itemId)
                : "";
    }

    @Override
    public final String getFileName(String itemId) {
        return cache != null
                ? cache.getFileName(itemId)
                : "";
    }

    @Override
    public final String generateFilePath(String itemId) {
        return cache != null
                ? cache.generateFilePath(itemId)
                : "";
    }

    /**
     * Starts AudioCacheLoader for the named file. It does nothing for a null or empty name, a null
     * cache, or a name already loading. Clearing the pending name when it is this file keeps the
     * saver reply from starting the same load a second time.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(loadingFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra("com.garreren.lullaby.baby.extra.FILENAME", filename);
                    loading = true;
                    loadingFileName = filename;
                    startService(serviceIntent);
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The filename must not be null, as its length is read first. Example: with a.dat loaded,
     * requesting b.dat stores b.dat as pending and saves a.dat, and the saver's reply then loads
     * b.dat. With nothing loaded, b.dat loads at once. Requesting a.dat again clears any pending
     * switch. An empty name is ignored.
     */
    public final void requestFile(String filename) {
        if (filename.length() > 0) {
            if (cacheFileName == null
                    || cacheFileName.length() == 0) {
                loadCache(filename);
            } else {
                if (!filename.equals(cacheFileName)) {
                    pendingFileName = filename;
                    saveCache(cacheFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Sends CANCEL to FileDownloader only for an item that is DOWNLOADING; any other status does
     * nothing here. The item's status changes to CANCELLED only when the downloader's CANCELLED
     * broadcast arrives in FileDownloaderReceiver.
     */
    public final void cancelDownload(String itemId) {
        if (cache != null
                && itemId != null
                && itemId.length() > 0) {
            Status status = cache.getStatus(itemId);
            if (status != Status.QUEUED) {
                if (status == Status.DOWNLOADING) {
                    Intent intent = new Intent("com.garreren.lullaby.baby.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", itemId);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Needs a non-empty id, a live cache and an available network, and acts only on cached items.
     * When the file exists, FileDeleteTask removes it and the callback resets the flags and sends
     * DELETED, or sends ERROR with a message on failure. When the file is already gone, the flags
     * are reset at once and no broadcast is sent.
     */
    public final boolean deleteItem(final String itemId) {
        if (cache != null
                && itemId != null
                && itemId.length() > 0
                && NetworkUtil.isAvailable()) {
            if (cache.isCached(itemId)) {
                final String filePath = cache.getFilePath(itemId);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // The service's setters, as cache is null once onDestroy ran.
                                    setDownloaded(itemId, false);
                                    setStatus(itemId, Status.READY);
                                    broadcastDeleted(itemId, filePath);
                                } else {
                                    broadcastError(itemId, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        cache.setDownloaded(itemId, false);
                        cache.setStatus(itemId, Status.READY);
                    }
                }
                // True means the delete was accepted, not that it succeeded. The file task may
                // still be running, and a failure shows up only as the ERROR broadcast.
                return true;
            }
        }
        return false;
    }

    /**
     * Announces a completed delete with the item id and the path that was removed.
     */
    void broadcastDeleted(String itemId, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", itemId);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.TO_PATH", filePath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Error carrying the text in ERROR_MESSAGE and the item in FILE, unlike the no-argument form
     * above.
     */
    void broadcastError(String itemId, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FILE", itemId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The value goes into the FILENAME extra. The loader and saver receivers pass the cache file
     * name here, not an item id.
     */
    void broadcastCancelled(String itemId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FILENAME", itemId);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder around this service, so they can call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null or EMPTY store is swapped for a fresh map, so the CacheStore methods work before
        // any load.
        if (cache == null
                || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // The forwarding listener is installed before the receivers are registered, so status
        // changes caused by helper replies are broadcast first and then passed to the outside
        // listener.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String itemId, Status status) {
                broadcastStatus(itemId, status);
                if (listener != null) {
                    listener.onStatusChanged(itemId, status);
                }
            }
        });

        // The null check registers each receiver at most once; onDestroy nulls them so a later
        // onCreate registers them again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garreren.lullaby.baby.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garreren.lullaby.baby.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garreren.lullaby.baby.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garreren.lullaby.baby.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garreren.lullaby.baby.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garreren.lullaby.baby.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garreren.lullaby.baby.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver receiver starts with no save in flight, so a first
                // saveCache for any name is not dropped.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garreren.lullaby.baby.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garreren.lullaby.baby.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garreren.lullaby.baby.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Likewise clears the load state, so the first loadCache for any name goes ahead.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters all three receivers first, so no helper reply touches the map after it is
     * nulled. It then saves the current file and finally drops the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // This runs after savingFileName has been reset to empty, so a save already in flight for
        // the same file does not block it. It also runs while cache is still set, which saveCache
        // needs. Nothing is saved if no file was ever loaded.
        saveCache(cacheFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, as the action is compared with equals
        // straight away.
        String action = intent.getAction();
        if (action.equals("com.garreren.lullaby.baby.AudioCache.action.START")) {
            // Only starts the service.
        } else if (action.equals("com.garreren.lullaby.baby.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
            if (filename == null
                    || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when no
                // FILENAME extra is given.
                filename = "com.garreren.lullaby.baby_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.garreren.lullaby.baby.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
            if (filename == null
                    || filename.length() == 0) {
                filename = "com.garreren.lullaby.baby_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.garreren.lullaby.baby.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.garreren.lullaby.baby.AudioCache.action.DOWNLOAD")) {
            // The boolean result is dropped. OVERWRITE and AUTOPLAY default to false when absent.
            startDownload(
                    intent.getStringExtra("com.garreren.lullaby.baby.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garreren.lullaby.baby.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", false));
        } else if (action.equals("com.garreren.lullaby.baby.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.garreren.lullaby.baby.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Handles loader replies, and only those whose FILENAME matches loadingFileName, so stale
     * replies change nothing. Every handled outcome clears the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garreren.lullaby.baby.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFileName)) {
                    cacheFileName = filename;
                    // The parceled map replaces the current one entirely, and later reads and
                    // writes go to the loaded entries.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.garreren.lullaby.baby.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The loaded map has no listener of its own, so the forwarding listener must
                    // be installed again or status changes would go unreported.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String itemId, Status status) {
                            broadcastStatus(itemId, status);
                            if (listener != null) {
                                listener.onStatusChanged(itemId, status);
                            }
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.garreren.lullaby.baby.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.garreren.lullaby.baby.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver replies for the file in savingFileName. SAVED, CANCELLED and ERROR all clear
     * the save state and then load any pending file, so a switch started by requestFile goes ahead
     * even when the save fails or is cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garreren.lullaby.baby.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFileName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        // loadCache already clears the pending name when it matches, so the next
                        // line only matters when loadCache skipped the request, for example
                        // because that file was already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garreren.lullaby.baby.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.garreren.lullaby.baby.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null
                            && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map statuses. Ids that are empty or not in the map are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garreren.lullaby.baby.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String itemId = intent.getStringExtra("com.garreren.lullaby.baby.extra.FROM_URI");
                if (itemId != null
                        && itemId.length() > 0
                        && cache.hasItem(itemId)) {
                    String filePath = intent.getStringExtra("com.garreren.lullaby.baby.extra.TO_PATH");
                    cache.setStatus(itemId, Status.DOWNLOADING);
                    broadcastDownloading(itemId, filePath);
                }
            }

            // This is a separate if rather than an else-if, but the action can equal only one
            // string, so at most one branch runs per broadcast.
            if ("com.garreren.lullaby.baby.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String itemId = intent.getStringExtra("com.garreren.lullaby.baby.extra.FROM_URI");
                if (itemId != null
                        && itemId.length() > 0
                        && cache.hasItem(itemId)) {
                    String filePath = intent.getStringExtra("com.garreren.lullaby.baby.extra.TO_PATH");
                    // The downloaded flag is set before the status, and the path and autoplay flag
                    // are passed on unchanged.
                    cache.setDownloaded(itemId, true);
                    cache.setStatus(itemId, Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.garreren.lullaby.baby.extra.AUTOPLAY", false);

                    broadcastDownloaded(itemId, filePath, autoplay);
                }
            } else if ("com.garreren.lullaby.baby.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String itemId = intent.getStringExtra("com.garreren.lullaby.baby.extra.FROM_URI");
                if (itemId != null
                        && itemId.length() > 0
                        && cache.hasItem(itemId)) {
                    // A cancelled download only changes the item's status; broadcastCancelled is
                    // used here only for loader and saver replies.
                    cache.setStatus(itemId, Status.CANCELLED);
                }
            } else if ("com.garreren.lullaby.baby.FileDownloader.broadcast.ERROR".equals(action)) {
                String itemId = intent.getStringExtra("com.garreren.lullaby.baby.extra.FROM_URI");
                if (itemId != null
                        && itemId.length() > 0
                        && cache.hasItem(itemId)) {
                    cache.setStatus(itemId, Status.ERROR);

                    String error = intent.getStringExtra("com.garreren.lullaby.baby.extra.ERROR_MESSAGE");
                    if (error != null
                            && error.length() > 0) {
                        // The downloader's error text is sent in ERROR_MESSAGE and the item in
                        // FILE, as broadcastError(String, String) does.
                        broadcastError(itemId, error);
                    } else {
                        // With no error text from the downloader, the generic error is sent, which
                        // names no item.
                        broadcastError();
                    }
                }
            }
        }

        /**
         * Re-announces progress under the AudioCache action with the id and the target path taken
         * from the downloader's broadcast.
         */
        void broadcastDownloading(String itemId, final String filePath) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garreren.lullaby.baby.AudioCache.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FROM_URI", itemId);
            broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.TO_PATH", filePath);
            sendBroadcast(broadcastIntent);
        }
    }
}
