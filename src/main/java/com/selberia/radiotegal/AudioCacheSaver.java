/*
 * Runs each save request on the IntentService worker thread, writing the in-memory map through
 * AudioCacheMap.write. It replies over LocalBroadcastManager with the result appended to its
 * broadcast prefix.
 */
package com.selberia.radiotegal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that file in the app's
 * files folder and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service goes foreground before anything else, even before the null check, so its
        // notification is up while the write runs.
        startForeground(R.id.audio_cache_save_notification, AudioCacheService.buildSaveNotification(this));
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        // When no map is registered under the name, nothing is written and the reply is ERROR. A
        // failed write is printed and also answers ERROR.
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent response = new Intent("com.selberia.radiotegal.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
