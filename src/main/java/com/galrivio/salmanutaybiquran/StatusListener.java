package com.galrivio.salmanutaybiquran;

public interface StatusListener {
    void onStatusChanged(String cacheItem, CacheItem.Status state);
}
