/*
 * Drives AudioService through the action intents it receives, then checks the state, position and
 * error broadcasts it sends and its own state queries. setUp fetches the service from the host and
 * records four broadcast actions. send starts an action intent and settles the host, so the intent
 * is delivered and the loopers run before any assertion. Tests move the main looper forward by
 * fixed spans so that position updates and track completion can happen. episodes supplies the
 * two-track remote playlist that each test plays.
 */
package com.selberia.radiotegal;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioServiceTest extends AppTest {

    /**
     * Prefix of every broadcast action recorded in setUp; a full action is this plus the event
     * name, as in BROADCAST + "ERROR".
     */
    private static final String BROADCAST = "com.selberia.radiotegal.broadcast.";
    private static final String EXTRA = "com.selberia.radiotegal.extra.";

    /**
     * Recorded intents, read by position: the tests take the first entry as the initial Preparing
     * state and the last entry as the latest event.
     */
    private List<Intent> broadcasts;
    private AudioService service;

    @Before
    public void setUp() {
        service = host.service(AudioService.class);
        broadcasts = record(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED",
                BROADCAST + "ERROR");
    }

    /**
     * Index 0 is EPISODE_1 titled One and index 1 is EPISODE_2 titled Two, both REMOTE with empty
     * descriptions; the error test expects the title One in its message.
     */
    private static Playlist episodes() {
        Playlist.Expander expander = new Playlist.Expander("Podcast21009/podcast_playlist_0", Podcast21009.class.getName());
        return expander.expand(new String[]{Fixtures.EPISODE_1, Fixtures.EPISODE_2}, new String[]{"One", "Two"},
                new String[]{"", ""}, new String[]{"REMOTE", "REMOTE"}).build();
    }

    /**
     * Actions that need no track pass -1. The intent is only handed to the service when
     * host.settle runs, which is why settle follows startService.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent("com.selberia.radiotegal.audio.action." + action, null, app, AudioService.class);
        app.startService(intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex));
        host.settle();
    }

    /**
     * Keeps only the STATE extra of STATE_CHANGED broadcasts, so position and track broadcasts in
     * between do not change the sequence being compared.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playPauseAndStopThroughTheServiceIntents() {
        Playlist playlist = episodes();
        service.setPlaylist(playlist);
        // Track 1 is EPISODE_2. The first recorded broadcast is the Preparing state change, and it
        // carries that index.
        send("PLAY", 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, broadcasts.get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(service.isStreaming());

        // Three seconds of main-looper time let position updates run. The last broadcast must then
        // be a position for EPISODE_2, and the check accepts any value from 2000 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "POSITION_CHANGED", position.getAction());
        assertEquals(Fixtures.EPISODE_2, position.getStringExtra(EXTRA + "FILE"));
        assertTrue(position.getIntExtra(EXTRA + "SEEK_POSITION", 0) >= 2000);

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // PLAY on the same index after PAUSE resumes the track: the states gain Paused then
        // Playing, with no second Preparing.
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        send("STOP", -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        // After STOP the service reports -1, not the position where playback ended.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aCompletedTrackIsFollowedAsTheRepeatModeSays() {
        Playlist playlist = episodes();
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // Idling DURATION_MILLIS plus 1000 ms (91 s) runs track 1, the last one, past its 90 s
        // end; with no repeat mode set here, the service ends stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Fixtures.DURATION_MILLIS + 1000));
        assertTrue(service.isStopped());

        // ONE_TRACK restarts the same track when it completes, so after another 91 s the index is
        // still 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Fixtures.DURATION_MILLIS + 1000));
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);

        // ALL_TRACKS wraps from the last track, index 1, back to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Fixtures.DURATION_MILLIS + 1000));
        assertTrue(service.isPlaying());
        assertEquals(0, service.trackIndex);

        // With OFF, completing track 0, which is not the last, advances to track 1, and playback
        // continues.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Fixtures.DURATION_MILLIS + 1000));
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFile() throws Exception {
        // EPISODE_1 is marked locked and downloaded, and an empty file is created at its cache
        // path. The map is registered as audio_cache.dat and caching is enabled before PLAY, so
        // the service plays the file instead of streaming.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setLocked(Fixtures.EPISODE_1, true);
        map.setStatus(Fixtures.EPISODE_1, CacheItem.Status.DOWNLOADED);
        File file = new File(map.getFilePath(Fixtures.EPISODE_1));
        // The cache path's directories may not exist yet, and createNewFile needs them.
        file.getParentFile().mkdirs();
        file.createNewFile();
        AudioCacheService.registerMap("audio_cache.dat", map);
        service.setPlaylist(episodes());
        service.setCacheEnabled(true);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
    }

    @Test
    public void anEpisodeThatFailsToPrepareIsReported() {
        // Every source now reports no media info, so preparing fails. The service ends stopped,
        // and the last broadcast is an ERROR naming the track title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        service.setPlaylist(episodes());
        send("PLAY", 0);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("Unable to play One", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /**
     * As Download &amp; play's PendingIntent does when the screens are gone: the service holds no
     * playlist, has the playlist manager load it, and then plays the track.
     */
    @Test
    public void aPlayForAnotherPlaylistLoadsItFirst() throws Exception {
        // Only an empty skeleton (path and class) is installed as the manager's current playlist.
        // The EXPAND intent then fills it and saves it, and the service's playlist is cleared, so
        // the service holds nothing when the PendingIntent arrives.
        Playlist.Expander skeleton = new Playlist.Expander("Podcast21009/podcast_playlist_0", Podcast21009.class.getName());
        Podcast21009_PlaylistManager.setCurrentPlaylist(skeleton.build());
        String extra = "com.selberia.radiotegal.PlaylistManager.extra.";
        app.startService(new Intent("com.selberia.radiotegal.Podcast21009.PlaylistManager.action.EXPAND", null, app,
                Podcast21009_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Podcast21009_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Podcast21009_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast21009_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast21009_track_types)
                .putExtra(extra + "FILENAME", "Podcast21009_playlist.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        host.settle();
        service.setPlaylist(null);

        // The PendingIntent is built from a bare skeleton with index 1. The service still ends up
        // playing EPISODE_2, a URI the skeleton does not list, so it must come from the loaded
        // playlist.
        PendingIntent play = Podcast21009.buildPlayPendingIntent(app, skeleton.build(), 1, "Two", RequestCodes.next());
        play.send();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(Fixtures.EPISODE_2, service.getCurrentItem().uri);
    }
}
