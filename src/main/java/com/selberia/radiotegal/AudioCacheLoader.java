/*
 * Each request runs on the IntentService worker thread, one at a time, so parsing the file never
 * blocks the sender. The result word is appended to BROADCAST_PREFIX to form the reply's action,
 * which goes out through LocalBroadcastManager.
 */
package com.selberia.radiotegal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map named by EXTRA_FILENAME from the app's files folder, registers it with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the file name and the
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_MERGE_AND_DELETE = "com.selberia.radiotegal.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.selberia.radiotegal.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        // A null or empty name skips reading and answers ERROR with a null file name.
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent response = new Intent(BROADCAST_PREFIX + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Defaults to false when the request did not carry the flag.
        response.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
