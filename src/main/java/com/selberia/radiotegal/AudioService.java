/*
 * Each track gets a fresh MediaPlayer. playTrack sets its source, either the asset, the cached
 * file or the URL, and calls prepareAsync. onPrepared then starts it, onCompletion asks the
 * playlist for the next track, and onError stops everything. setPlayerState copies each state into
 * the playlist, broadcasts it and starts the once-a-second position updates. A PLAY request for a
 * different playlist only records the wanted track and fires the load intent. playPendingTrack
 * then plays it on the main thread once the playlist manager hands the loaded playlist over
 * through the static runningService.
 */
package com.selberia.radiotegal;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the episodes of one playlist with a MediaPlayer. Clients bind to it to hand it their
 * playlist and to read its state, and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions. It reports through local broadcasts: STATE_CHANGED, POSITION_CHANGED every second
 * while playing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped moves to Preparing in playTrack and to Playing in onPrepared. Pausing moves Playing
     * to Paused, and play resumes it. stop and onError return any state to Stopped.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.selberia.radiotegal.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.selberia.radiotegal.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.selberia.radiotegal.broadcast.";

    /**
     * The cache file whose map holds the downloaded episodes.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running instance, which the playlist manager's worker reaches through playPendingTrack.
     */
    private static volatile AudioService runningService;

    /**
     * Taken from a PLAY intent's extra, keeping the old value when the extra is absent, and echoed
     * in every STATE_CHANGED.
     */
    int playerType;
    /**
     * -1 until a track has been played, which makes hasCurrentTrack false.
     */
    int trackIndex = -1;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * True from onPrepared until releasePlayer. Position, duration and seeking only reach the
     * player while it is set.
     */
    private boolean prepared;
    private boolean playingFromCache;
    private boolean cacheEnabled = true;
    private boolean active;
    /**
     * A millisecond offset applied in onPrepared.
     */
    private int seekOnPrepared;
    /**
     * Set when a PLAY request names another playlist. It is cleared when that playlist arrives
     * through playPendingTrack.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Bound to the main looper, so positionUpdater and the playPendingTrack hand-over run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reschedules itself only while Playing, so any other state ends the chain
            // on its next tick.
            if (playerState == PlayerState.Playing) {
                Intent intent = broadcastIntent("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
                intent.putExtra(EXTRA_PREFIX + "FILE", getCurrentItem().uri);
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points at this instance, so a newer instance that has
        // already registered is not lost.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A null playlist id means the request is for the playlist the service already holds.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Not this service's playlist: it is loaded, and playPendingTrack plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent nothing is loaded, and the request stays pending.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a Playing player is paused; a pause while Preparing or Stopped is ignored.
            if (playerState == PlayerState.Playing) {
                player.pause();
                setPlayerState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist chooses and stores the new current index, and the service plays
            // whatever it chose.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Hands a loaded or expanded playlist to the running service when it waits for that playlist
     * to play a track; called on the playlist manager's worker thread.
     */
    static void playPendingTrack(final Playlist loaded) {
        // The volatile field is read once, so the checks and the post all use the same instance.
        final AudioService service = runningService;
        if (service == null || loaded == null) {
            return;
        }
        // Posted to the main handler, so the service's fields are changed only on the main thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist other than the awaited one is ignored. Clearing pendingPlaylistId
                // first means a second delivery of the same playlist does not replay the track.
                if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex, 0);
                }
            }
        });
    }

    /**
     * Resumes the paused track when index is that track; otherwise plays index, or the
     * playlist's current track, or its first, when index has no item.
     */
    private void play(int index, int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // E.g. index -1 with current index 3 plays track 3; when the current index is also
        // invalid, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track while Playing or Preparing matches neither branch, so a repeated PLAY
        // does not restart it.
        if (index == trackIndex && playerState == PlayerState.Paused) {
            player.start();
            setPlayerState(PlayerState.Playing);
        } else if (index != trackIndex || playerState == PlayerState.Stopped) {
            playTrack(index, seekTo);
        }
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released, which also cancels the position updates, before trackIndex
        // moves to the new track.
        releasePlayer();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        seekOnPrepared = seekTo;
        // TRACK_CHANGED and the title change go out before preparation starts, so clients update
        // while the track is still loading.
        Intent trackChanged = broadcastIntent("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        broadcastManager.sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isBundled()) {
                // The descriptor is closed once setDataSource returns; MediaPlayer may be given a
                // descriptor that the caller closes afterwards.
                try (AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                String source = item.uri;
                AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
                playingFromCache = false;
                // hasFile looks only at the map entry. The existence check makes a missing file
                // fall back to streaming the URL.
                if (cacheEnabled && map != null && map.hasFile(item.uri)
                        && new File(map.getFilePath(item.uri)).exists()) {
                    source = map.getFilePath(item.uri);
                    playingFromCache = true;
                }
                player.setDataSource(source);
            }
            setPlayerState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure goes the same way as a player error: a stop and an ERROR broadcast
            // that names the item, because trackIndex already points at it.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Zero, the value for every track change, starts the track from the beginning.
        if (seekOnPrepared > 0) {
            mediaPlayer.seekTo(seekOnPrepared);
        }
        mediaPlayer.start();
        setPlayerState(PlayerState.Playing);
    }

    /**
     * The playlist's repeat mode decides what follows: the same track, the next one, the first
     * after the last, or a stop after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When next returns false, for example after the last track without repeat, playback
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, getCurrentItem().title));
        broadcastManager.sendBroadcast(intent);
        return true;
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so holders of the playlist can see it
            // without the service.
            playlist.playerState = state;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        if (state == PlayerState.Playing) {
            // Removing before posting keeps a single updater chain running when Playing is set
            // more than once.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private static Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * A remote episode played from the network rather than from its downloaded file.
     */
    public boolean isStreaming() {
        // Live streams count as remote, so they report as streaming.
        return player != null && !playingFromCache && getCurrentItem().isRemote();
    }

    public boolean isPlayingFromCache() {
        return player != null && playingFromCache;
    }

    /**
     * In milliseconds; -1 without a prepared player.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * A seek made before preparation is dropped and not remembered.
     */
    public void seekTo(int milliseconds) {
        if (prepared) {
            player.seekTo(milliseconds);
        }
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(trackIndex);
    }

    /**
     * The item of the current track, or AudioItem.empty().
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes the service's state, and the current track when one is playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // trackIndex is kept. While a track is playing or paused, the new playlist's current index
        // is moved to it; e.g. the service is on track 2, so the new playlist's current index
        // becomes 2.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = playerState;
            if (playerState != PlayerState.Stopped) {
                newPlaylist.setCurrentIndex(trackIndex);
            }
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * With the cache on, as it is from the start, a downloaded episode plays from its file.
     */
    public void setCacheEnabled(boolean enabled) {
        // Read only in playTrack, so a change takes effect from the next track.
        cacheEnabled = enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
