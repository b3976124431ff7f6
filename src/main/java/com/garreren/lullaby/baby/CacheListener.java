package com.garreren.lullaby.baby;

/**
 * Told of each change of an item's Status in a CacheStore.
 */
public interface CacheListener {

    void onStatusChanged(String itemId, CacheItem.Status status);
}
