package com.selberia.radiotegal;

/**
 * What the episode list reads of the audio cache.
 */
public interface CacheController {

    CacheItem.Status getStatus(String key);

    /**
     * The saved play position in milliseconds.
     */
    int getProgress(String key);

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
