/*
 * Callback given an item's name and its new CacheItem status.
 */
package com.galrivio.salmanutaybiquran;

public interface StatusListener {
    void onStatusChanged(String itemName, CacheItem.Status state);
}
