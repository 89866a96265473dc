package com.selberia.radiotegal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY as downloaded in AUDIO_CACHE_FILENAME and saves that file. It answers SAVED with KEY, PATH
 * and the extras it was given (AUTOPLAY, AUTOPLAY_INTENT), or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.selberia.radiotegal.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheService.buildSaveNotification(this));
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.selberia.radiotegal.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selberia.radiotegal.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setLocked(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent response = new Intent("com.selberia.radiotegal.AudioCacheUpdater.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
