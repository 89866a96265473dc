/*
 * Keeps the in-memory cache map for the current cache file and drives the helper services that
 * download, load, save and update audio files, using intents and local broadcasts. startDownload
 * hands a key to FileDownloader, takes a foreground hold and records the key in pendingDownloads.
 * FileDownloaderReceiver then updates the map's status and the progress notification, and releases
 * the hold when the download ends; the last release triggers a save and leaves the foreground.
 * Each status change in the map stamps lastChangeTime and is rebroadcast, while a confirmed save
 * moves lastSaveTime, so comparing the two tells whether a save is needed. The static cacheMaps
 * registry lets maps be found by cache file name after the current map is swapped by switchFile,
 * merged by mergeAndDelete, or dropped in onDestroy.
 */
package com.selberia.radiotegal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheController accessors near the end delegate to cacheMap. They fall back to fixed
 * defaults once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Sent to FileDownloader as the Accept header for every download started here.
     */
    public static final String MIME_TYPE_AUDIO = "audio/*";
    /**
     * Sent as the single entry of the unacceptable MIME type list with every download started
     * here.
     */
    public static final String MIME_TYPE_HTML = "text/html";

    /**
     * Shared by all instances. It stays null until the first registerMap call creates it, so
     * findMap checks for null before reading it. A map registered here outlives a service instance
     * that drops its own reference.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every AudioCacheMap built by this service gets this value as its size argument, including
     * the field initializer below and each replacement in onCreate and setCurrentFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Extra receiver of map status changes. When non-null, it is called after the local broadcast
     * has gone out.
     */
    private CacheController.CacheStatusListener statusListener;
    /**
     * Cache file name whose load is in flight, or "" when none. loadFile skips a second request
     * for the same name. Only loader replies that match this name produce CANCELLED or ERROR
     * broadcasts.
     */
    private String loadingFile;
    /**
     * Cache file to load once the running save ends. Each of the saver's three outcomes loads it
     * and then clears it to "".
     */
    private String pendingFile = "";
    /**
     * Cache file name whose save is in flight, or "" when none. startSaver ignores a repeat
     * request for it, and the saver receiver ignores replies naming any other file.
     */
    private String savingFile;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy, so it is registered at most once per instance.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that cacheMap belongs to. switchFile treats "" as no file chosen yet.
     * Every download and cancel request carries this name, so replies can be matched back to it as
     * isActive.
     */
    private String currentFile = "";

    /**
     * Set in onCreate. Every receiver and broadcast in this class goes through it, so the messages
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock time of the last status change, and also of the last load or merge, so that a
     * loaded or merged map counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms, and set to the start time of that save rather than its end
     * time.
     */
    private long lastSaveTime;
    /**
     * Recorded in startSaver just before the saver starts. Changes made while the save runs are
     * therefore newer than lastSaveTime and still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Number of downloads holding the foreground. Each showForeground call adds one, and each
     * finished, cancelled or failed pending download takes one away. The count is clamped at 0,
     * and reaching 0 saves and removes the notification.
     */
    private int foregroundCount;
    /**
     * Keys handed to FileDownloader that have not yet finished. The set is replaced by null
     * whenever its last key is removed, so every reader goes through null checks such as
     * isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to every map this service builds or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast that carries the localized message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(String cacheKey, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(cacheKey, filePath);
            } else {
                broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built before onCreate runs. onCreate replaces it again if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Attached as statusListener to every map that becomes current. It is the path by which map
     * changes reach broadcasts and the save logic.
     */
    private CacheController.CacheStatusListener mapStatusListener = new CacheController.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
            // The stamp comes first, so hasUnsavedChanges already reports the change to any code
            // that reacts to the broadcast.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(cacheKey, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(cacheKey, status);
            }
        }
    };

    /**
     * Each call adds one hold. Reusing the same notification id replaces the shown notification,
     * so several downloads share one notification while the counter tracks how many are running.
     */
    private void showForeground(Notification note) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, note);
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. Only keys that are still pending release a foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radiotegal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radiotegal.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.selberia.radiotegal.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.selberia.radiotegal.extra.AUTOPLAY", false);
                // The PendingIntent from the reply is fired for autoplay. If it was cancelled, the
                // exception is swallowed so that the pending and foreground bookkeeping below
                // still runs.
                if (autoplay) {
                    PendingIntent intentAutoplay = intent.getParcelableExtra("com.selberia.radiotegal.extra.AUTOPLAY_INTENT");
                    if (intentAutoplay != null) {
                        try {
                            intentAutoplay.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // FileDownloaderReceiver may already have removed this key and released its hold
                // when the DOWNLOADED broadcast arrived. In that case the key only gets the
                // broadcast, so each download lowers the count once.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        //noinspection AssignmentToNull
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    --foregroundCount;
                    // Example: with two downloads running, the count goes from 2 to 1 and the
                    // notification stays. The next release goes from 1 to 0, saves a changed cache
                    // and removes the notification. A stray extra reply would give -1 and is reset
                    // to 0.
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.selberia.radiotegal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own. It only clears the pending key
                // and releases the hold.
                String key = intent.getStringExtra("com.selberia.radiotegal.extra.KEY");
                //noinspection SimplifiableIfStatement
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        //noinspection AssignmentToNull
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.selberia.radiotegal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors from the updater send no broadcast either. Keys that are not pending are
                // dropped before any state changes.
                String key = intent.getStringExtra("com.selberia.radiotegal.extra.KEY");
                //noinspection SimplifiableIfStatement
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    //noinspection AssignmentToNull
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                --foregroundCount;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }//class AudioCacheUpdaterReceiver

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when its download was tagged with
     * the current cache file (isActive), or when the current map already holds the key. DOWNLOADED
     * also forwards downloads tagged with another file to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.selberia.radiotegal.extra.AUDIO_CACHE_FILENAME");
            // A missing file name tag never counts as active, so such a broadcast is only handled
            // when the current map already caches the key.
            boolean isActive = filename != null && filename.equals(currentFile);
            if ("com.selberia.radiotegal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                //noinspection SimplifiableIfStatement
                if (key == null || key.length() <= 0 || !(isActive || cacheMap.isCached(key))) {
                    return;
                }
                String path = intent.getStringExtra("com.selberia.radiotegal.extra.TO_PATH");
                // Marking the key pending here lets the later DOWNLOADED, CANCELLED or ERROR
                // broadcast release a hold. The set ignores a key that startDownload has already
                // added, so the key appears once.
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                addPendingDownload(key);
                broadcastDownloading(key, path);
            }
            if ("com.selberia.radiotegal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                //noinspection SimplifiableIfStatement
                if (key == null || key.length() <= 0) {
                    return;
                }
                // The lock is set before the status change, so the lock is already in place when
                // listeners hear DOWNLOADED.
                if (isActive || cacheMap.isCached(key)) {
                    String path = intent.getStringExtra("com.selberia.radiotegal.extra.TO_PATH");
                    cacheMap.setLocked(key, true); // don't let downloaded files get deleted
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.selberia.radiotegal.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentAutoplay = intent.getParcelableExtra("com.selberia.radiotegal.extra.AUTOPLAY_INTENT");
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before the key is removed below, because removing it makes isPending
                    // false. This flag decides whether a hold is released.
                    boolean wasDownloading = isActive || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        //noinspection AssignmentToNull
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    if (wasDownloading) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This branch also runs when the current map caches the same key, so both the
                // current map and the tagged cache file record the download.
                if (!isActive) {
                    // The download belongs to another cache file, so update that file instead
                    String path = intent.getStringExtra("com.selberia.radiotegal.extra.TO_PATH");
                    // The updater needs the cache file name, the key and the path. A reply missing
                    // any of them is dropped without starting the updater.
                    if (filename == null || filename.isEmpty() ||
                            key == null || key.isEmpty() ||
                            path == null || path.isEmpty()) {
                        return;
                    }
                    // The updater receives every extra of the downloader broadcast, including
                    // autoplay, and then gets the file name, key and path under the names it
                    // reads. It is started as a foreground service, so it has to call
                    // startForeground soon after.
                    Intent intentService = new Intent(
                            "com.selberia.radiotegal.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class
                    );
                    if (intent != null) {
                        intentService.putExtras(intent.getExtras());
                    }
                    intentService.putExtra("com.selberia.radiotegal.extra.AUDIO_CACHE_FILENAME", filename);
                    intentService.putExtra("com.selberia.radiotegal.extra.KEY", key);
                    intentService.putExtra("com.selberia.radiotegal.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, intentService);
                }
            } else if ("com.selberia.radiotegal.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                //noinspection SimplifiableIfStatement
                if (key == null || key.length() <= 0 || !(isActive || cacheMap.isCached(key))) {
                    return;
                }
                // Both values default to 0 when the extra is absent.
                long doneBytes = intent.getLongExtra("com.selberia.radiotegal.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.selberia.radiotegal.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.selberia.radiotegal.extra.TO_PATH");
                // Only the file's base name is shown. Example: "/files/cache/song.mp3" gives
                // "song.mp3"; "C:\a\b.mp3" has no '/', so the backslash is used and "b.mp3"
                // results. A path with no separator is kept whole, and a null path shows "".
                if (path == null) {
                    path = "";
                } else {
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        path = path.substring(pos + 1);
                    }
                }
                // The shared builder keeps updating one ongoing notification. setProgress takes
                // the maximum first and then the current value; for example, 1000 total and 250
                // done draws a quarter-filled, determinate bar.
                Notification note = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int) totalBytes, (int) doneBytes, false)
                        .build();
                // Uses the same id that startForeground uses, so this replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, note);
            } else if ("com.selberia.radiotegal.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                //noinspection SimplifiableIfStatement
                if (key == null || key.length() <= 0 || !(isActive || cacheMap.isCached(key))) {
                    return;
                }
                // The status changes even when the key is not pending. The hold is released only
                // for active or pending downloads.
                cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                if (isActive || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        //noinspection AssignmentToNull
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.selberia.radiotegal.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                //noinspection SimplifiableIfStatement
                if (key == null || key.length() <= 0 || !(isActive || cacheMap.isCached(key))) {
                    return;
                }
                // The status is set before any error broadcast, so listeners can already read
                // ERROR from the map.
                cacheMap.setStatus(key, CacheItem.Status.ERROR);
                // A non-empty message from the downloader is forwarded with the key. Otherwise a
                // generic error without a file name is broadcast.
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null && error.length() > 0) {
                    broadcastErrorMessage(key, error);
                } else {
                    broadcastError();
                }
                // Releases the hold in the same way as the CANCELLED and DOWNLOADED branches.
                if (isActive || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        //noinspection AssignmentToNull
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }//class FileDownloaderReceiver

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, instead of onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The "audio_cache" id has to match the id used by both
        // notification builders below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The channel has low importance, is hidden on the lock screen and has no badge,
            // lights or vibration, which suits a silent progress display.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // If the map is missing or is the EMPTY sentinel, a fresh map is built. The status
        // listener is then attached so that changes reach broadcasts and the save stamps.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each filter lists only the actions its receiver's onReceive checks. All of them add
        // CATEGORY_DEFAULT, which the broadcast methods below also set.
        if (downloaderReceiver == null) {
            // Register for broadcasts
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selberia.radiotegal.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selberia.radiotegal.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selberia.radiotegal.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selberia.radiotegal.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selberia.radiotegal.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // Register for broadcasts
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile starts as "", so the comparison in startSaver never meets null.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Register for broadcasts
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFile starts as "" for the same reason, before any loader reply can be
                // compared with it.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Register for broadcasts
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selberia.radiotegal.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The action is dispatched with action.equals, so every start intent must carry an action.
     * START and SET_ITEM only make sure the service is running. START_NOT_STICKY means a killed
     * service is not recreated just to deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Falls back to the current file. Example: with no FILENAME extra and currentFile
            // "main", "main" is saved. If both are empty, startSaver ignores the empty name.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean changedOnly = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when a
            // change is newer than the last confirmed save.
            if (!changedOnly || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The download extras are passed through to startDownload, and its result is dropped
            // because a start intent cannot return a value.
            String key = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selberia.radiotegal.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selberia.radiotegal.extra.AUTOPLAY", false);
            PendingIntent intentAutoplay = intent.getParcelableExtra("com.selberia.radiotegal.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, intentAutoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
            deleteCachedFile(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so late replies from helper services can no longer reach
        // the instance that is being destroyed.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save has to run before cacheMap is cleared. startSaver registers the map under its
        // file name before the saver starts, which keeps the map reachable through the static
        // registry after this instance lets go of it.
        saveIfChanged();

        // The map may live on in cacheMaps. Detaching both listeners stops it from calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * With a live instance, the save check runs directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED is sent, and startService creates the service if it is not running.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(
                    ACTION_SAVE_CACHE,
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * A null map removes the entry for the key, while an empty or null key does nothing. A later
     * call with the same key replaces the earlier map.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Stores a persistent flag in the private "AudioCacheService" preferences under "notfound_"
     * plus the name. mergeAndDelete reads it to skip files that are already merged or known to be
     * missing. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }//markNotFound

    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null) {
            // A second save of the file already being saved is dropped, so a burst of requests
            // starts one saver.
            if (key.equals(savingFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering the map before the saver starts lets it be looked up by this file name
            // while the save runs.
            registerMap(key, map);
            intent.putExtra(EXTRA_FILENAME, key);
            savingFile = key;
            // The start time is taken before the saver starts, so only changes up to this moment
            // are counted as saved when SAVED arrives.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }//startSaver

    /**
     * Saves only the current file, and only when a status change, load or merge is newer than the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Always writes the current map, under whatever name is given. A SAVE_CACHE request naming
     * another file therefore stores the current entries under that name.
     */
    private void saveFile(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * With no registered map for the key, a fresh map becomes current and is registered, and the
     * file is loaded into it from storage; when findExisting is set, the current map is kept in
     * its place. With a registered map, that map is adopted and its listeners are pointed at this
     * service. When findExisting is set, entries from the previous current map are merged into it
     * first.
     */
    private void setCurrentFile(String key, boolean findExisting) {
        AudioCacheMap map = findMap(key);
        if (map == null) {
            // Without findExisting, the previous map is left out of the new file. It stays
            // reachable only if it was registered, as switchFile does before calling this.
            if (!findExisting || cacheMap == null) {
                cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            cacheMap.statusListener = mapStatusListener;
            registerMap(key, cacheMap);
            // The loader's later LOADED reply names this file, which is current by then. It calls
            // back here with findExisting set and finds the map registered just above.
            loadFile(key);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            // Entries from the previous map are merged into the registered one only when asked,
            // and never when the registered map is the current map itself.
            if (findExisting && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after the map has been swapped. Loader replies are matched against this name.
        currentFile = key;
    }

    /**
     * Returns null for a null or empty key, before any registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap findMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    final void loadFile(String key) {
        if (key != null && key.length() > 0) {
            // An identical load already in flight is not started again. Loader replies clear
            // loadingFile to allow the next load.
            if (key.equals(loadingFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, key);
            loadingFile = key;
            // Started with startService, not as a foreground service, unlike the saver and
            // updater.
            startService(intent);
            // A file queued to load after a save is cleared once its load has been requested here.
            if (key.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }//loadFile

    /**
     * The key must not be null, and an empty key does nothing. The result arrives as a loader
     * broadcast carrying MERGE_AND_DELETE, which is handled in AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
            // Files flagged by markNotFound are not loaded again, and the current file is never
            // merged into itself.
            if (!notFound && !key.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, key);
                intent.putExtra("com.selberia.radiotegal.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The key must not be null. Switching to the current file does nothing. When no file has been
     * chosen yet, the current entries are kept and merged into the target.
     */
    public final void switchFile(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(key, true);
                    return;
                }
                // The outgoing map is registered under its name and saved before the swap, so its
                // entries survive on storage and can still be found. Example: switching from "a"
                // to an unregistered "b" saves "a", starts "b" with an empty map and begins
                // loading "b".
                registerMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            // When cacheMap is null, the save is skipped and the target is set up from scratch.
            setCurrentFile(key, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. A status change at 1000 after a save at 900
        // means unsaved. A save started at 1200 clears it, once it completes, until the next
        // change. Both start at 0, so a freshly created service reports no changes.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The delegating accessors return fixed defaults when cacheMap is null: an empty item here,
     * false for isCached and hasFile, -1 for progress, "" for paths, keys and the directory, and
     * NONE for status.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * -1 is returned when there is no map at all, not only for an unknown key.
     */
    @Override
    public final int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getCacheKey(String filePath) {
        if (cacheMap != null) {
            return cacheMap.getCacheKey(filePath);
        }
        return "";
    }

    public final boolean hasFile(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    /**
     * When there is no map, the setters do nothing, and nothing is broadcast because the map's
     * listener is what broadcasts.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setLocked(String key, boolean locked) {
        if (cacheMap != null) {
            cacheMap.setLocked(key, locked);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        return CacheItem.Status.NONE;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused by every download. Callers set the content text, and
            // setOnlyAlertOnce keeps progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The plain notification that AudioCacheSaver and AudioCacheUpdater show while they run: both
     * are started with startForegroundService, so each must call startForeground soon after.
     */
    static Notification buildSaveNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * Null-safe for both the set and the key, so it can be called at any time.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // The set ignores duplicates, so one removal clears a key even when it was added both at
        // start and on DOWNLOADING.
        pendingDownloads.add(key);
    }

    /**
     * Returns true when the download is already pending, already cached with an existing file, or
     * successfully handed to FileDownloader. Returns false for a null or empty key, a missing map,
     * or no network. The foreground notification is shown only for a download handed on.
     */
    public final boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent intentAutoplay) {
        if (isPending(key)) {
            return true; // already being downloaded
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            // A cached file is reused only when overwrite is off and the file is still on disk. An
            // entry whose file has gone falls through to a fresh download.
            if (!overwrite && cacheMap.hasFile(key)) {
                String filePath = cacheMap.getFilePath(key);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filePath);
                    return true;
                }
            }
            // Without a network, false is returned and neither the status nor the foreground
            // changes.
            if (NetworkChecker.isNetworkAvailable(this)) {
                Notification note = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each download handed on takes one foreground hold. It is released by the
                // matching DOWNLOADED, CANCELLED or ERROR broadcast.
                showForeground(note);
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it. A
                // directory that already exists is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                // The temp path is stored on the item before TO_PATH is read from getFilePath, so
                // the downloader is given whatever path the item reports after this update.
                String path = cacheMap.getTempPath(key);
                cacheMap.setTempPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", key);
                intent.putExtra("com.selberia.radiotegal.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.selberia.radiotegal.extra.ACCEPT_HEADER", MIME_TYPE_AUDIO);
                intent.putExtra("com.selberia.radiotegal.extra.AUTOPLAY", autoplay);
                // The tag lets FileDownloaderReceiver tell downloads for the current file
                // (isActive) from those for a file switched away from meanwhile.
                intent.putExtra("com.selberia.radiotegal.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.selberia.radiotegal.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentAutoplay != null) {
                    intent.putExtra("com.selberia.radiotegal.extra.AUTOPLAY_INTENT", intentAutoplay);
                }
                intent.putExtra("com.selberia.radiotegal.extra.OVERWRITE", overwrite);
                // The list holds only text/html.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add(MIME_TYPE_HTML);
                intent.putStringArrayListExtra("com.selberia.radiotegal.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);
                // Recording the key makes a repeat request return true at the top without a second
                // download or a second hold.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }//startDownload

    /**
     * A plain request with no overwrite and no autoplay intent. It returns the result of
     * startDownload.
     */
    public final boolean downloadFile(String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            // Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as the
            // downloader's CANCELLED broadcast, which sets the status and releases the hold.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.selberia.radiotegal.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", key);
                intent.putExtra("com.selberia.radiotegal.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.selberia.radiotegal.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without a network, for a null or empty key, or when the map has no file for
     * the key. It returns true as soon as the map has a file for the key, even if the path is
     * empty, while the actual deletion finishes later.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isNetworkAvailable(this)) {
            if (cacheMap.hasFile(key)) {
                final String filePath = cacheMap.getFilePath(key);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The map is held here, because onDestroy may clear cacheMap first.
                        final AudioCacheMap map = cacheMap;
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                                if (deleted) {
                                    // After a successful deletion the item is unlocked, so the map
                                    // may drop it, and its status becomes READY before DELETED is
                                    // broadcast.
                                    map.setLocked(key, false);
                                    map.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, filePath);
                                } else {
                                    broadcastErrorMessage(key, getString(
                                            R.string.unable_to_delete_file,
                                            filePath
                                    ));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // When the file is already gone from disk, the item is unlocked and set to
                        // READY at once, with no DELETED broadcast.
                        cacheMap.setLocked(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }//deleteCachedFile

    /**
     * Handles loader replies. A reply carrying MERGE_AND_DELETE comes from mergeAndDelete and
     * folds another file into the current one. Other replies complete a load started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radiotegal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merging needs a registered map for a file other than the current one. Otherwise
                // the reply is dropped without a broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radiotegal.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheMap otherMap;
                    if (filename.equals(currentFile)) {
                        otherMap = null;
                    } else {
                        otherMap = findMap(filename);
                    }
                    if (otherMap != null) {
                        otherMap.deleteListener = deleteListener;
                        otherMap.statusListener = mapStatusListener;
                        // The loaded map takes in the current entries, then becomes current and is
                        // registered under the current file's name. The other file's entries
                        // therefore continue as part of the current file.
                        if (otherMap != cacheMap && cacheMap != null) {
                            otherMap.mergeFrom(cacheMap);
                        }
                        cacheMap = otherMap;
                        registerMap(currentFile, cacheMap);

                        // Actually delete the file
                        File file = getFileStreamPath(filename);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        final String filePath = file.getAbsolutePath();
                        if (file.exists()) {
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    // the result is not used
                                }
                            }).execute(filePath);
                        }
                        // Flagging the file and removing it from the registry keep mergeAndDelete
                        // from processing it again.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    } else {
                        return;
                    }

                    // Stamping the change makes the merged map count as unsaved, so the next save
                    // check writes it.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                } else if (filename.equals(currentFile)) {
                    // The adopted map is the registered one. If none was registered, the nested
                    // loadFile call sees that loadingFile still holds this name and returns, which
                    // is why loadingFile is cleared only after this call.
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                } else if (filename.equals(loadingFile)) {
                    // A reply for a file that is no longer current only clears the in-flight
                    // marker, and nothing is broadcast.
                    loadingFile = "";
                }
            } else if ("com.selberia.radiotegal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation is reported only for the load this service is waiting on.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.selberia.radiotegal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radiotegal.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is flagged, so later mergeAndDelete calls skip it. A
                    // missing file for a normal load gives a generic error.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.selberia.radiotegal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radiotegal.extra.MERGE_AND_DELETE", false);
                // Merge errors are not reported and the file is not flagged, so a later
                // mergeAndDelete call tries it again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }//class AudioCacheLoaderReceiver

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles saver replies for the file in savingFile and ignores the rest. Every outcome
            // clears savingFile and then loads any file queued in pendingFile.
            if ("com.selberia.radiotegal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                // Example: a save starts at 1200, a change comes at 1300, and SAVED arrives at
                // 1400. lastSaveTime becomes 1200, which is less than 1300, so the cache still
                // counts as unsaved.
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.selberia.radiotegal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled or failed save leaves lastSaveTime unchanged, so the changes stay
                // unsaved and the next save check retries them.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.selberia.radiotegal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }//class AudioCacheSaverReceiver

    /**
     * Intent actions dispatched in onStartCommand.
     */
    public static final String ACTION_START = "com.selberia.radiotegal.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.selberia.radiotegal.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.selberia.radiotegal.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.selberia.radiotegal.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.selberia.radiotegal.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.selberia.radiotegal.AudioCache.action.DELETE";

    /**
     * Broadcast actions this service sends through localBroadcastManager, each with
     * CATEGORY_DEFAULT.
     */
    public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.selberia.radiotegal.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_BROADCAST_SAVED = "com.selberia.radiotegal.AudioCache.broadcast.SAVED";
    public static final String ACTION_BROADCAST_LOADED = "com.selberia.radiotegal.AudioCache.broadcast.LOADED";
    public static final String ACTION_BROADCAST_STATUS_CHANGE = "com.selberia.radiotegal.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.selberia.radiotegal.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.selberia.radiotegal.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_DELETED = "com.selberia.radiotegal.AudioCache.broadcast.DELETED";
    public static final String ACTION_BROADCAST_CANCELLED = "com.selberia.radiotegal.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_ERROR = "com.selberia.radiotegal.AudioCache.broadcast.ERROR";

    /**
     * FILENAME carries a cache file name. FILE carries a cache key in status and error broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.selberia.radiotegal.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.selberia.radiotegal.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "com.selberia.radiotegal.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.selberia.radiotegal.extra.STATUS";
    public static final String EXTRA_FILE = "com.selberia.radiotegal.extra.FILE";

    /**
     * Sent when a download request finds its file already on disk, with the same FROM_URI and
     * TO_PATH extras as the download broadcasts.
     */
    private void broadcastAlreadyInCache(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", key);
        intent.putExtra("com.selberia.radiotegal.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Save, load and cancel broadcasts name the cache file under EXTRA_FILENAME, while download
     * broadcasts name the key under FROM_URI.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so it fits in a string extra.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for the current file's downloads and when AudioCacheUpdater reports a saved
     * update.
     */
    final void broadcastDownloaded(String cacheKey, String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", cacheKey);
        intent.putExtra("com.selberia.radiotegal.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by map deletions (via deleteListener) and by deleteCachedFile.
     */
    final void broadcastDeleted(String cacheKey, String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", cacheKey);
        intent.putExtra("com.selberia.radiotegal.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String cacheKey, String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", cacheKey);
        intent.putExtra("com.selberia.radiotegal.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is set to "" and no message is added, so receivers cannot tell which file or key
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a cache key as filename. It goes under EXTRA_FILE, the same extra that status
     * broadcasts use for keys.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}//class AudioCacheService
