/*
 * Tests AudioCacheService and AudioCacheMap through the host from AppTest. Before each test, the
 * service is switched to audio_cache.dat, pending work is settled, and the cache's local
 * broadcasts are recorded from then on. Each test drives downloads, cancels, deletes, file
 * switches or merges, calls host.settle() to run the queued work, and then checks statuses, files
 * on disk and the last broadcast. The last test uses an AudioCacheMap directly to check how the
 * map evicts entries once it passes its size.
 */
package com.selberia.radiotegal;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheTest extends AppTest {

    private static final String CACHE = "com.selberia.radiotegal.AudioCache.broadcast.";
    /**
     * The test server answers this key with text/html rather than audio, as the error message
     * checked below shows.
     */
    private static final String HTML_PAGE = "http://radiotegal.example/podcast/moved.html";

    private List<Intent> broadcasts;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // The file is chosen and settled before recording starts, so broadcasts from loading the
        // map are not in the list.
        cache = host.service(AudioCacheService.class);
        cache.switchFile("audio_cache.dat");
        host.settle();
        broadcasts = record(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "LOADED", CACHE + "ERROR");
    }

    /**
     * The STATUS_CHANGE statuses in the order they arrived, repeats kept.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CACHE + "STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra("com.selberia.radiotegal.extra.STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Checks both the final path and its ".part" path, so neither a finished nor a partial
     * download remains.
     */
    private void assertNoFile(String key) {
        assertFalse(new File(cache.getFilePath(key)).exists());
        assertFalse(new File(cache.getFilePath(key) + ".part").exists());
    }

    @Test
    public void downloadsAnEpisodeIntoTheCacheFolder() {
        assertTrue(cache.downloadFile(Fixtures.EPISODE_1, false));
        host.settle();
        // The LinkedHashSet drops repeated statuses but keeps their first order, so only the
        // sequence of distinct statuses is compared.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), new ArrayList<>(new LinkedHashSet<>(statuses())));
        File file = new File(cache.getFilePath(Fixtures.EPISODE_1));
        // The server sends Fixtures.silence(2) for this episode, so an equal length means all of
        // it was written.
        assertEquals(Fixtures.silence(2).length, file.length());
        assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
        assertTrue(cache.isCached(Fixtures.EPISODE_1));

        // A request for a file already in the cache leaves the foreground.
        assertTrue(cache.downloadFile(Fixtures.EPISODE_1, false));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Delete removes the file and says so.
        assertTrue(cache.deleteCachedFile(Fixtures.EPISODE_1));
        host.settle();
        assertNoFile(Fixtures.EPISODE_1);
        // After a delete the entry reads READY, not NONE.
        assertEquals(CacheItem.Status.READY, cache.getStatus(Fixtures.EPISODE_1));
        assertEquals(CACHE + "DELETED", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneIsKeptInTheMap() {
        cache.downloadFile(Fixtures.EPISODE_1, false);
        host.settle();
        String path = cache.getFilePath(Fixtures.EPISODE_1);
        assertTrue(cache.deleteCachedFile(Fixtures.EPISODE_1));
        // The service is stopped before settling, so the delete finishes with no service; findMap
        // still reaches the map kept under the file name.
        host.stop(AudioCacheService.class);
        host.settle();
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, AudioCacheService.findMap("audio_cache.dat").getStatus(Fixtures.EPISODE_1));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        cache.downloadFile(Fixtures.EPISODE_1, false);
        cache.cancelDownload(Fixtures.EPISODE_1);
        // The download and the cancel were both started as services, and they are taken in that
        // order.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        Looper worker = Host.worker(FileDownloader.class);
        // With the worker paused, both commands are queued (start ids 1 and 2) before either runs,
        // so the cancel meets the queued download.
        shadowOf(worker).pause();
        downloader.onStartCommand(download, 0, 1);
        downloader.onStartCommand(cancel, 0, 2);
        shadowOf(worker).unPause();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(Fixtures.EPISODE_1));
        assertNoFile(Fixtures.EPISODE_1);

        // The cancel is spent: the episode downloads again.
        cache.downloadFile(Fixtures.EPISODE_1, false);
        host.settle();
        // The second request ends as DOWNLOADED, not CANCELLED.
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(Fixtures.EPISODE_1));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        cache.downloadFile(HTML_PAGE, false);
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(HTML_PAGE));
        assertNoFile(HTML_PAGE);
        assertEquals("The server sent text/html instead of audio",
                broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void withNoNetworkADownloadIsRefused() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses at once.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(Fixtures.EPISODE_1, false));
        // The refused request leaves the status at NONE and posts no foreground notification.
        assertEquals(CacheItem.Status.NONE, cache.getStatus(Fixtures.EPISODE_1));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    /**
     * The map outlives the service through audio_cache.dat, and the podcast's own older cache
     * file is merged into it and deleted.
     */
    @Test
    public void theMapIsSavedLoadedAndMerged() throws Exception {
        cache.setProgressWithStatus(Fixtures.EPISODE_1, 4000, CacheItem.Status.STOPPED);
        // Stopping the service writes the map to audio_cache.dat, which the next line checks.
        host.stop(AudioCacheService.class);
        host.settle();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A second map is written under the podcast's older file name, holding only EPISODE_2 at
        // 7000.
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        older.setProgress(Fixtures.EPISODE_2, 7000);
        older.write(app.getFileStreamPath("Podcast21009_cache.dat"));
        AudioCacheService.registerMap("audio_cache.dat", null);
        cache = host.service(AudioCacheService.class);
        // An entry made before the first file is chosen is kept.
        cache.setProgress(Fixtures.LIVE, 1000);
        cache.switchFile("audio_cache.dat");
        host.settle();
        // The entry made before switchFile and the entries loaded from the file are both present.
        assertEquals(1000, cache.getProgress(Fixtures.LIVE));
        assertEquals(4000, cache.getProgress(Fixtures.EPISODE_1));
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(Fixtures.EPISODE_1));

        // After the merge, EPISODE_2 comes from the older file, EPISODE_1 keeps 4000, and the
        // older file is deleted.
        cache.mergeAndDelete("Podcast21009_cache.dat");
        host.settle();
        assertEquals(7000, cache.getProgress(Fixtures.EPISODE_2));
        assertEquals(4000, cache.getProgress(Fixtures.EPISODE_1));
        assertFalse(app.getFileStreamPath("Podcast21009_cache.dat").exists());
    }

    /**
     * A download started under audio_cache.dat that ends after the service moved to another cache
     * file is written into audio_cache.dat by AudioCacheUpdater.
     */
    @Test
    public void aDownloadForAnotherCacheFileIsWrittenThere() throws Exception {
        cache.downloadFile(Fixtures.EPISODE_1, false);
        // The file is switched before settling, so the download finishes while the service is on
        // second.dat.
        cache.switchFile("second.dat");
        host.settle();
        // The current map lacks the episode, but the saved audio_cache.dat records it, its file
        // exists, and DOWNLOADED was broadcast last.
        assertFalse(cache.isCached(Fixtures.EPISODE_1));
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isCached(Fixtures.EPISODE_1));
        assertTrue(new File(saved.getFilePath(Fixtures.EPISODE_1)).exists());
        assertEquals(CACHE + "DOWNLOADED", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void pastItsSizeTheMapDropsTheOldestUnlockedEntryWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size 2; the listener records each dropped key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setLocked("locked", true);
        map.setStatus("old", CacheItem.Status.DOWNLOADED);
        File oldFile = new File(map.getFilePath("old"));
        // A real file is made, so dropping "old" deletes it and reports true.
        oldFile.getParentFile().mkdirs();
        oldFile.createNewFile();
        // "new" is the third entry; the oldest unlocked one, "old", is dropped with its file,
        // while the older but locked entry stays.
        map.setStatus("new", CacheItem.Status.QUEUED);
        assertTrue(map.isCached("locked"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("old"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("new"));
        assertFalse(oldFile.exists());
        assertEquals(List.of("old true"), deleted);

        // With every other entry locked, a new one is kept past the size.
        map.setLocked("new", true);
        // With "locked" and "new" both locked, nothing older can be dropped, so the map holds
        // three entries past its size of 2.
        map.setStatus("newest", CacheItem.Status.QUEUED);
        assertTrue(map.isCached("locked"));
        assertTrue(map.isCached("new"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("newest"));
    }
}
