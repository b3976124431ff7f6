package com.garreren.lullaby.baby;

/**
 * The audio cache's items, keyed by the item's address. Setters add an item not held yet.
 */
public interface CacheStore {

    CacheItem getCacheItem(String itemId);

    /** The folder the cached files go in. */
    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String itemId, int progress);

    void setItemState(String itemId, int progress, CacheItem.Status status);

    void setStatus(String itemId, CacheItem.Status status);

    void setFilePath(String itemId, String filePath);

    void setDownloaded(String itemId, boolean downloaded);

    boolean hasItem(String itemId);

    /** True when the item is held and its file was downloaded. */
    boolean isCached(String itemId);

    CacheItem.Status getStatus(String itemId);

    String getFilePath(String itemId);

    String getFileName(String itemId);

    /** A new path in the cache folder for the item's file; no file is there yet. */
    String generateFilePath(String itemId);
}
