package com.galrivio.salmanutaybiquran;

/**
 * The saved value (play position) and cache state of an item, by its name (uri).
 */
public interface DownloadStatus {
    int getItemValue(String itemName);

    CacheItem.Status getItemState(String itemName);
}
