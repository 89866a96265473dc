/*
 * Tests the EXPAND, LOAD and CANCEL actions of Podcast21009_PlaylistManager through the broadcasts
 * it sends, the playlist it holds as current and the JSON file it saves. setUp records five
 * broadcast actions, and names strips their common prefix, so sequences read as PLAYLIST_EXPANDED
 * and so on. expandIntent also installs an empty skeleton as the current playlist before returning
 * the intent. loadIntent points at the same file and sets a maximum age.
 */
package com.selberia.radiotegal;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistManagerTest extends AppTest {

    private static final String PREFIX = "com.selberia.radiotegal.Podcast21009.PlaylistManager.";
    private static final String EXTRA = "com.selberia.radiotegal.PlaylistManager.extra.";
    private static final String FILENAME = "Podcast21009_playlist.json";

    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        List<String> actions = new ArrayList<>();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(PREFIX + "broadcast." + name);
        }
        broadcasts = record(actions.toArray(new String[0]));
    }

    /**
     * Strips PREFIX + "broadcast." from each recorded action, leaving names such as
     * PLAYLIST_SAVED.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return names;
    }

    private Intent expandIntent() {
        // The skeleton is built from an activity instance, and its path is then set by hand to the
        // podcast's playlist path.
        Playlist.Expander skeleton = new Playlist.Expander(new Podcast21009());
        skeleton.path = "Podcast21009/podcast_playlist_0";
        Podcast21009_PlaylistManager.setCurrentPlaylist(skeleton.build());
        return new Intent(PREFIX + "action.EXPAND", null, app, Podcast21009_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast21009_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast21009_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast21009_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast21009_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(long maxAge) {
        return new Intent(PREFIX + "action.LOAD", null, app, Podcast21009_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        app.startService(expandIntent());
        host.settle();
        // Expansion ends with PLAYLIST_EXPANDED followed by PLAYLIST_SAVED, because
        // SAVE_AFTER_EXPANDING is true.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        Playlist expanded = Podcast21009_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals(Fixtures.EPISODE_1, first.uri);
        assertEquals("Episode 1: Market day", first.title);
        assertEquals("Sari Wulan", first.author);
        assertEquals("Tegal Stories", first.album);
        assertEquals("20260801T080000.000Z", first.date);
        // Duration is stored in seconds: 90000 ms becomes 90.
        assertEquals(Fixtures.DURATION_MILLIS / 1000, first.duration);
        assertTrue(expanded.getItem(2).isBundled());
        assertTrue(expanded.getItem(3).isLiveStream());
        assertEquals("com.selberia.radiotegal.Podcast21009_Episode", expanded.detailActivity);
        assertTrue(app.getFileStreamPath(FILENAME).exists());

        // Clearing the broadcasts and the current playlist ensures the LOAD's result can only come
        // from the saved file.
        broadcasts.clear();
        Podcast21009_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, so a file saved moments ago is fresh.
        app.startService(loadIntent(86400000L));
        host.settle();
        assertEquals(List.of("PLAYLIST_LOADED"), names());
        Playlist loaded = Podcast21009_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(PlaylistStatus.FRESH, Podcast21009_PlaylistManager.readStatus(app));
    }

    @Test
    public void aStaleOrMissingPlaylistIsNotLoaded() throws Exception {
        // No file exists yet, so the load fails with status NOT_FOUND.
        app.startService(loadIntent(86400000L));
        host.settle();
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), names());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        app.startService(expandIntent());
        host.settle();
        File file = app.getFileStreamPath(FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A timestamp 25 hours old exceeds the one-day maximum age, so the load fails with STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        app.startService(loadIntent(86400000L));
        host.settle();
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), names());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // Without a max age the same file loads.
        broadcasts.clear();
        // The same stale file loads when the intent carries no maximum age.
        app.startService(Podcast21009_PlaylistManager.createLoadIntent(app, FILENAME));
        host.settle();
        assertEquals(List.of("PLAYLIST_LOADED"), names());
    }

    /**
     * The worker is held while a load and an expansion wait in its queue, as behind a long
     * expansion on a phone; the cancel arrives meanwhile.
     */
    @Test
    public void cancelEndsALoadOrAnExpansionAsCancelled() {
        Podcast21009_PlaylistManager service = host.service(Podcast21009_PlaylistManager.class);
        // Pausing the worker looper keeps the load and the expansion queued. Calling
        // onStartCommand directly, rather than through settle, lets CANCEL reach the service
        // before either one runs.
        Looper worker = Host.worker(Podcast21009_PlaylistManager.class);
        shadowOf(worker).pause();
        service.onStartCommand(loadIntent(0), 0, 1);
        service.onStartCommand(expandIntent(), 0, 2);
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 3);
        shadowOf(worker).unPause();
        host.settle();
        // Both queued jobs end as ERROR broadcasts, the load first; neither expands nor saves, so
        // no playlist file is written.
        assertEquals("ERROR", names().get(0));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR", names().get(1));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertFalse(names().contains("PLAYLIST_EXPANDED"));
        assertFalse(app.getFileStreamPath(FILENAME).exists());
    }
}
