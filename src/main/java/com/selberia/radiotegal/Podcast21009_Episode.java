/*
 * Shows one podcast episode from a Playlist and lets the user play, pause, seek, download, cancel,
 * delete and share it. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers. onStop saves the cache, unbinds and unregisters everything. Shared state is
 * the playlist, trackIndex and the two nullable service references, which stay null until their
 * ServiceConnection callbacks run, so almost every method checks them first. showTrack is the hub:
 * it sets trackIndex, fills the text views, then refreshes status, seek progress and menu items
 * and syncs the controls with the player. startPlayback chooses between sending a PLAY intent,
 * streaming and starting a download, depending on where the item lives and its cache status.
 */
package com.selberia.radiotegal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The protected overrides at the end answer hooks of AndromoActivity: analytics titles, toolbar
 * use, content view and custom window colour. onToolbarSwatchReady receives the toolbar colours
 * and passes the foreground colour on to applyAccentColor.
 */
public class Podcast21009_Episode extends AndromoActivity {

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop, so they only hear broadcasts sent through LocalBroadcastManager inside this
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop nulls the field after unregistering, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onServiceDisconnected and onStop.
     * Callers must null-check it, because UI callbacks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * bindRequested turns true as soon as bindService is called, while serviceBound waits for the
     * callback. onStart tests both so a bind that is still pending is not issued a second time.
     */
    private boolean bindRequested;
    private boolean serviceBound;
    /**
     * Cache-service counterpart of bindRequested and serviceBound, with the same
     * pending-versus-connected split and the same reset in onStop.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    /**
     * View references looked up lazily with findViewById. onStop nulls statusText and seekBar, so
     * the next access looks them up again.
     */
    private TextView statusText;
    private TextView timeTotal;
    private TextView timeCurrent;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu is first built, which is why
     * updateMenuItems and onPrepareOptionsMenu test each one before touching it.
     */
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private View buttonsView;

    /**
     * Index of this podcast's class name in activity_000_classes, computed once in onCreate and
     * passed to ActivityTitles.get in showTrack. It stays -1 when no entry matches.
     */
    int parentIndex = -1;
    /**
     * Either taken from Podcast21009_PlaylistManager in onStart or onNewIntent, or replaced by the
     * service's own instance when both describe the same list, so current index and player state
     * can come from the service.
     */
    private Playlist playlist;
    /**
     * Index of the episode shown, or -1 before any episode is shown. Only showTrack changes it
     * after creation, and only to an index for which playlist.getItem returned an item.
     */
    private int trackIndex = -1;
    private MenuItem goToCurrentItem;
    /**
     * onCreateOptionsMenu pins the share action to the toolbar with an icon when this is true, and
     * removes the share item when it is false.
     */
    private boolean showShareAction = true;
    /**
     * Reloaded from PodcastPreferences in each onStart. The play button and context item 15 pass
     * it to startPlayback, where STREAM plays an uncached remote item directly instead of
     * downloading it.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Used only to
     * restore the status text 4.5 seconds after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;

    /**
     * Lazily finds the seek bar. Callers use the return value only as a null check and then read
     * the field, which this call has just filled.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache status wins unless it is NONE. For example, a downloaded file that is playing
     * shows DOWNLOADED rather than PLAYING, and with no bound cache service the lookup yields
     * NONE, so the fallback passed in is shown.
     */
    private CacheItem.Status resolveCacheState(String fileName, CacheItem.Status streamingOrPlaying) {
        final CacheItem.Status cacheState = cacheService != null ? cacheService.getStatus(fileName) : CacheItem.Status.NONE;
        return cacheState != CacheItem.Status.NONE ? cacheState : streamingOrPlaying;
    }

    /**
     * Static and shared by every instance. It gates the download and download-and-play context
     * items and the download, cancel and delete options items.
     */
    private static boolean downloadAllowed = true;
    private int accentColor = 0xdfffffff;

    /**
     * A colour of -1 means the theme colour should be used. The primary colour of the
     * toolbar_theme attribute is stored when that attribute resolves to a nonzero theme; otherwise
     * accentColor keeps its previous value. Because -1 as an int is also an ARGB value, that exact
     * colour cannot be passed as an explicit colour. The resulting accentColor then tints the play
     * and pause images and colours five text views.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the image's alpha shape and replaces its colour with accentColor, so
            // the icon takes on the accent colour.
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Runs when the audio service binding completes. It reconciles this screen's playlist with the
     * one the service already holds, then refreshes the menu and the blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is cast to ServiceBinder and its serviceReference is read. If that yields
            // null, the method returns without setting serviceBound, so later code keeps treating
            // the service as absent.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Called before the playlist reconciliation, so it compares against the playlist as it
            // was before this callback.
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the lists describe the same content, the service's instance is adopted,
                    // so getCurrentIndex and playerState reflect what the service is actually
                    // doing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // A different list replaces the service's list only while that list is not
                        // preparing, playing or paused. This keeps another list's active playback
                        // from being cut off just because this screen opened.
                        if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Playing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // The service has no list or an empty one, so this screen's list is handed
                    // over and tagged with player type 2, the same type that the receiver checks
                    // and that the PLAY intents carry.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilding the options menu lets onPrepareOptionsMenu recompute the
                // go-to-current item now that audioService is set.
                supportInvalidateOptionsMenu();

                // When the service is paused on the very item shown here, the elapsed time starts
                // blinking, matching what the STATE_CHANGED receiver does for Paused.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's list only if it
                // is a type-2 list whose detailActivity equals this class name, or whose
                // activityName occurs within it, and then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activityClass = Podcast21009_Episode.this.getClass().getName();
                    if (activityClass.equals(servicePlaylist.detailActivity) ||
                            activityClass.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Android calls this when the bound service's process goes away, not on a normal
            // unbind. bindRequested stays true here, so onStart will not rebind until onStop has
            // reset both flags.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binding completes. It selects the cache file, then refreshes
     * status, stored progress and menu items for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set before the null check, so onStop will unbind even if the reference
            // yielded null.
            cacheBound = true;

            if (cacheService != null) {
                // Selects audio_cache.dat, then calls mergeAndDelete with this podcast's own cache
                // file name. onStart runs the same pair when the cache is already bound, so both
                // paths leave the service in the same state.
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast21009_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // The stored progress is shown only when the service is not on this track.
                        // Otherwise the service's live position, delivered by POSITION_CHANGED and
                        // progressUpdater, owns the seek bar.
                        boolean currentPlaylistPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!currentPlaylistPlaying) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Handles the player's broadcasts: state changes, position ticks, track changes and errors. It
     * updates the controls only when the broadcast concerns the episode shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.selberia.radiotegal.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selberia.radiotegal.extra.STATE");
                int playerType = intent.getIntExtra("com.selberia.radiotegal.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.selberia.radiotegal.extra.CURRENT_ITEM");
                // Any state change that is not about this screen's track resets the seek bar to 0,
                // shows the play button and stops blinking. This covers a player type other than
                // 2, no playlist, no item, a service index that differs from trackIndex, or a
                // different item.
                if (playerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        (playlist.getCurrentIndex() != trackIndex) ||
                        !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updateControls(false);
                    stopBlink();
                } else {
                    // The STATE extra must be the exact name of an AudioService.PlayerState constant.
                    // valueOf throws on a missing or unknown name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                    // Only Playing shows the pause button. Every other state, including Preparing,
                    // shows the play button.
                    updateControls(playerState == AudioService.PlayerState.Playing);

                    if (playerState == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        // While playing, a cache status such as DOWNLOADED or STREAMING takes
                        // precedence over the plain PLAYING label.
                        setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.Status.PLAYING));
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startBlink();
                        setStatusState(CacheItem.Status.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.Status.STOPPED));
                    } else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlink();

                        // The buffering message is shown only for remote items the cache does not
                        // hold. Cached or local items start without network buffering.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() &&
                                    ((cacheService == null) || !cacheService.isCached(item.uri))) {
                                // don't show this for fully cached items
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Once playback is under way, the go-to-current item is re-evaluated, since
                    // the service's track may now differ from the shown one.
                    if (playerState == AudioService.PlayerState.Playing) {
                        updateGotoCurrentItem();
                    }
                }
            } else if ("com.selberia.radiotegal.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in milliseconds. It drives the seek bar, the elapsed-time
                // label and the cache's stored progress, so reopening the episode later resumes at
                // the same point.
                String fileName = intent.getStringExtra("com.selberia.radiotegal.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.selberia.radiotegal.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.selberia.radiotegal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown on this screen

            } else if ("com.selberia.radiotegal.broadcast.TRACK_CHANGED".equals(action)) {
                // The -1 default marks a missing extra. showTrack only switches when
                // playlist.getItem returns an item for the index received.
                int trackIx = intent.getIntExtra("com.selberia.radiotegal.extra.TRACK_INDEX", -1);

                if (trackIx != trackIndex) {
                    showTrack(trackIx);
                }
            } else if ("com.selberia.radiotegal.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown episode, matching broadcasts
     * by their FROM_URI extra against getCurrentFileName.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.selberia.radiotegal.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        long progressBytes =
                                intent.getLongExtra("com.selberia.radiotegal.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                intent.getLongExtra("com.selberia.radiotegal.extra.TOTAL_BYTES", 0);
                        // With a known total size, both the "x of y" text and the progress bar are
                        // shown. A total of 0 means the size is unknown, so only the byte count
                        // appears and the bar is left as it was.
                        if (totalBytes > 0) {
                            String status = context.getString(R.string.downloading_x_of_y_bytesize);
                            setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, status));

                            // Both byte counts go through toProgressUnits so they fit the int
                            // range of ProgressBar. The bar hides itself once progress reaches the
                            // total; for example, 5 of 10 units stays visible and 10 of 10 becomes
                            // GONE.
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int total = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String status = context.getString(R.string.downloading_x_bytesize);
                            setStatusMessage(TimeFormatter.formatByteSize(context, progressBytes, status));
                        }

                        // Download, cancel and delete visibility can change as a download
                        // advances, so the menu is re-evaluated on every progress tick.
                        updateMenuItems();
                    }
                }
            } else if ("com.selberia.radiotegal.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        setStatusState(CacheItem.Status.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.selberia.radiotegal.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE extra is shown inside the error_message format.
                // Without one, the generic ERROR description is used instead.
                String uri = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileName())) {
                        String message =
                                intent.getStringExtra("com.selberia.radiotegal.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusState(CacheItem.Status.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: file loaded, download state, completion, deletion, cancellation,
     * errors and status changes. Only broadcasts for the shown episode's URI update the screen,
     * except LOADED, which is matched by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.selberia.radiotegal.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radiotegal.extra.FILENAME");
                // Either cache file finishing loading can change what isCached reports, so the
                // menu is recomputed.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast21009_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.selberia.radiotegal.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.selberia.radiotegal.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.selberia.radiotegal.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheItem.Status.DOWNLOADED);

                        // The cache entry is also marked DOWNLOADED. When the service is bound,
                        // its current position is stored together with the status in one call;
                        // otherwise only the status changes.
                        if (cacheService != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getCurrentPosition();
                            }
                            if (position != -1) {
                                cacheService.setProgressWithStatus(
                                        fromUri, position, CacheItem.Status.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.selberia.radiotegal.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        // The "deleted" message stays for 4.5 seconds. After that the status is
                        // recomputed: PLAYING or PAUSED from the service when bound, otherwise the
                        // cache's own status for the file. The menu is then refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.Status.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.Status.PAUSED);
                                        } else if (cacheService != null) {
                                            CacheItem.Status state =
                                                    cacheService.getStatus(getCurrentFileName());
                                            setStatusState(state);
                                        }
                                    } else if (cacheService != null) {
                                        CacheItem.Status state =
                                                cacheService.getStatus(getCurrentFileName());
                                        setStatusState(state);
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast21009_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.selberia.radiotegal.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        setStatusState(CacheItem.Status.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.selberia.radiotegal.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        String message =
                                intent.getStringExtra("com.selberia.radiotegal.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusState(CacheItem.Status.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.selberia.radiotegal.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other branches, this one reads the FILE extra. The STATUS extra must
                // be the exact name of a CacheItem.Status constant, because valueOf throws on an
                // unknown name.
                String fromUri = intent.getStringExtra("com.selberia.radiotegal.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        String status = intent.getStringExtra("com.selberia.radiotegal.extra.STATUS");
                        if (status != null) {
                            CacheItem.Status type = CacheItem.Status.valueOf(status);
                            setStatusState(type);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is started as well as bound, so playback can continue after onStop unbinds. If
     * it is already bound, only the seek bar is refreshed, because the connection callback will
     * not fire again.
     */
    private void startAudioService(Intent intent) {

        startService(intent);
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Returns the class names listed in activity_000_classes, the same array onCreate searches to
     * find parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {

        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Adds an item only if the menu has none with that id yet, so a context menu built over
     * several branches never shows duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {

        // add menu item
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views. It adds items only when
     * both the cache service and the playlist are present, and otherwise leaves just the header
     * title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // set menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            // add menu items
            AudioItem item = playlist.getItem(trackIndex);
            // notCached is true only for a remote item the cache lacks. Local and bundled items,
            // and a missing item, all take the playable branch.
            boolean notCached = item != null && item.isRemote() &&
                    !cacheService.isCached(getCurrentFileName());
            if (!notCached) {
                // With no service, isPlayingCurrentTrack is false, so the first operand is true,
                // audioService is not dereferenced, and only Play is added.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    // Pause appears only while the service plays this exact track. Stop appears
                    // while it is playing or paused on it.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // The download items need the static switch and a cache status that isDownloadable
                // accepts.
                if (Podcast21009_Episode.downloadAllowed && isDownloadable(getCurrentFileName())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the cache status is STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED, so QUEUED, NONE and the other states still allow
                // it.
                final boolean canStream = getCacheState(getCurrentFileName()) != CacheItem.Status.STREAMING &&
                        getCacheState(getCurrentFileName()) != CacheItem.Status.DOWNLOADING &&
                        getCacheState(getCurrentFileName()) != CacheItem.Status.DOWNLOADED &&
                        getCacheState(getCurrentFileName()) != CacheItem.Status.PLAYING &&
                        getCacheState(getCurrentFileName()) != CacheItem.Status.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the seek bar shows a position past 0, whether or not the
            // service is on this track.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached copy of the shown file.
            if (cacheService.isCached(getCurrentFileName())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the context items 11 to 19 added by onCreateContextMenu. Each action goes through
     * the bound service when available, and otherwise through an explicit intent to the service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null) {
                        // A new request code for each download-and-play keeps this PendingIntent
                        // apart from others built for the same playlist, because PendingIntents
                        // with equal intents and equal request codes are matched.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent =
                                Podcast21009.buildPlayPendingIntent(this, playlist, trackIndex, downloadItem.title, requestCode);
                        // When bound, startDownload is called directly. Otherwise a DOWNLOAD
                        // intent carries the same URI, the autoplay flag and the PendingIntent to
                        // the service.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileName(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.selberia.radiotegal.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.selberia.radiotegal.extra.AUTOPLAY", true);
                            intent.putExtra("com.selberia.radiotegal.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        // analytics
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.selberia.radiotegal.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.selberia.radiotegal.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 14:
                // Item 14 always streams, ignoring the preferred playerType, while item 15 uses
                // it.
                startPlayback(PlayMode.STREAM);

                // analytics
                getActivityTitleForAnalytics();
                return true;
            case 15:
                startPlayback(playerType);

                // analytics
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause is sent only when the service is on this screen's track, so it cannot
                // pause another episode.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.selberia.radiotegal.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind goes to 0 on whatever track the service is playing from this list and
                // stores 0 as that item's progress. The seek bar here is reset only when that
                // track is the one shown.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null) {
                            cacheService.setProgress(curItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    intent = new Intent("com.selberia.radiotegal.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;

            default:
                // Ids not handled here are passed to the superclass.
                return super.onContextItemSelected(item);
        }
    }

    /**
     * finish is called before super.onBackPressed, so the activity closes even if the superclass
     * would otherwise navigate elsewhere.
     */
    @Override
    public void onBackPressed() {

        finish();

        super.onBackPressed();
    }

    /**
     * Static, so one helper answers isParentReachable for every instance of this screen.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    /**
     * Inflates the controls, wires listeners, finds parentIndex, then tries to show a track from
     * the saved state or the intent. It finishes by loading the banner ad, routing volume keys and
     * applying the accent colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21009_activity_title);

        // The stub becomes the episode_controls layout. NO_ID makes the inflated root keep the id
        // defined in its own layout instead of taking a new one, and the stub is hidden if
        // inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets its click listener and is registered for the context menu, so a long
        // press on play, pause or the buttons row opens onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // parentIndex is the position of this podcast's class name in activity_000_classes. For
        // example, package "com.selberia.radiotegal" + "." + "Podcast21009" matches parentClass. It
        // stays -1 when no entry matches.
        if (parentIndex == -1) {
            Resources res = getResources();
            parentIndex = -1;
            String parentClass = "com.selberia.radiotegal.Podcast21009";
            int[] classArrays = new int[] {R.array.activity_000_classes};
            for (int a = 0; a <= 0; a++) {
                int i = 0;
                String[] names = res.getStringArray(classArrays[a]);
                for (String name : names) {
                    String className = getPackageName() + '.' + name;
                    if (parentClass.equals(className)) {
                        parentIndex = i;
                        break;
                    }
                    i++;
                }
                if (parentIndex != -1) {
                    break;
                }
            }
        }

        // The saved track index is restored. playlist is normally still null this early, so the
        // track is usually shown later by onStart through trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Runs only when a playlist exists and no track was restored. It then takes the manager's
        // current playlist and the intent's TRACK_INDEX.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIx = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21009_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIx);
            }
        }

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyAccentColor use the toolbar theme colour, until onToolbarSwatchReady
        // supplies a colour.
        applyAccentColor(-1);
    }

    /**
     * Returns the shown item's URI, which serves as the key for cache and broadcast lookups. It
     * returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {

        if (playlist == null) {
            return "";
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        return currentItem != null ? currentItem.uri : "";
    }

    /**
     * Without a cache service both states are unknown, so the answer is false. This hides the
     * cancel items in that case.
     */
    private boolean isQueuedOrDownloading(String fileName) {

        if (cacheService == null) {
            return false;
        }

        CacheItem.Status state = cacheService.getStatus(fileName);
        return state == CacheItem.Status.QUEUED ||
                state == CacheItem.Status.DOWNLOADING;
    }

    private boolean isDownloading(String fileName) {

        if (cacheService == null) {
            return false;
        }

        return cacheService.getStatus(fileName) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Looks up the progress bar lazily, like the text views, and hides it if found.
     */
    private void hideDownloadProgress() {

        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setStatusMessage(String message) {

        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the text, so an idle episode shows no status line. Every other
     * status shows the text from getDescription.
     */
    private void setStatusState(CacheItem.Status status) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    /**
     * Returns NONE when the cache service is not bound, the same value resolveCacheState treats as
     * having no cache information.
     */
    private CacheItem.Status getCacheState(String fileName) {

        if (cacheService != null) {
            return cacheService.getStatus(fileName);
        }
        return CacheItem.Status.NONE;
    }

    /**
     * Empty and null names are rejected, so an empty getCurrentFileName never matches an empty
     * broadcast extra.
     */
    private boolean isCurrentFile(String fileName) {

        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
    }

    /**
     * Compares the playlist's current index with the shown track. When the playlist is the
     * service's instance, this means the player is on the shown episode.
     */
    private boolean isCurrentTrack() {

        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds the same list as this screen, on any track.
     */
    private boolean isPlayingPlaylist() {

        return audioService != null && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True when the service holds this list and its trackIndex equals the one shown, the test used
     * before seeking, pausing and showing live positions.
     */
    private boolean isPlayingCurrentTrack() {

        return audioService != null && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * Keeps references to the four items whose visibility changes later, then delegates to the
     * superclass overload with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs every time the menu is shown or invalidated. It recomputes all conditional items from
     * the current service and cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (goToCurrentItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentItem.setVisible(false);
            } else {
                // Go-to-current is visible only when the service plays this list and its current
                // index is a valid track other than the one shown.
                boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible(playingCurrentList && (currentTrackIndex != -1) &&
                        currentTrackIndex != trackIndex);
            }
        }

        // Download needs a remote item the cache lacks and a downloadable status. Cancel needs
        // that same uncached item while it is queued or downloading. Delete needs a cached copy.
        if (Podcast21009_Episode.downloadAllowed && cacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean notCached = currentItem != null && currentItem.isRemote() &&
                    !cacheService.isCached(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(notCached &&
                        isDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(notCached &&
                        isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentFileName()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the list's current index. A current index of -1 or a missing playlist shows
            // a toast instead.
            case R.id.goto_current_track:
                int currentTrack = -1;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null) {
                            cacheService.setProgress(curItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.selberia.radiotegal.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.selberia.radiotegal.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.selberia.radiotegal.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    intent = new Intent("com.selberia.radiotegal.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.selberia.radiotegal.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // The activity title is the fallback text when no playlist exists.
                String shareText = getTitle().toString();

                if (playlist != null) {
                    String text = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String name = audioItem.title;
                        String artist = audioItem.author;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;

                        // Builds "title (artist, album, date) uri", leaving out empty parts. A
                        // date that DateParser cannot read is dropped, but the parentheses stay,
                        // so a lone unreadable date gives "title () uri".
                        if (haveArtist || haveAlbum || haveDate) {
                            name += " (";
                            if (haveArtist) {
                                name += artist;
                                if (haveAlbum) {
                                    name += ", " + album;
                                }
                                Date parsedDate;
                                if (haveDate && (parsedDate = DateParser.parse(date)) != null) {
                                    name += ", " + DateUtils.formatDateTime(
                                            this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (haveAlbum) {
                                name += album;
                                Date parsedDate;
                                if (haveDate && (parsedDate = DateParser.parse(date)) != null) {
                                    name += ", " + DateUtils.formatDateTime(
                                            this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (haveDate) {   // standalone date
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    name += DateUtils.formatDateTime(
                                            this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            name += ")";
                        }

                        text = name + " " + audioItem.uri;
                    }
                    // When there is a playlist but no item at trackIndex, the shared text becomes
                    // an empty string rather than the title.
                    shareText = text;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The composed text is wrapped by the listening_to format string and sent through
                // the system share chooser as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            case R.id.preferences:
                Intent prefsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(prefsActivity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, such as the one in onStart, see this intent. The
     * manager's playlist replaces the current one only when it is non-null.
     */
    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {
            setIntent(intent);
            Playlist newList = Podcast21009_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }

            int trackIx = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIx != -1) {
                showTrack(trackIx);
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Restores the playlist and shown track, reloads the play mode, binds both services if not
     * already bound or pending, registers receivers and refreshes the seek bar. onStop undoes the
     * bindings and receivers.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (playlist == null) {
            playlist = Podcast21009_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track shown earlier, or restored from the saved state, takes priority over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIx != -1) {
                        showTrack(trackIx);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed. It is
        // also started later by startAudioService, when playback begins.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.selberia.radiotegal.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.selberia.radiotegal.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. BIND_IMPORTANT raises its priority while
        // this screen is bound. If the service is already bound, only the file switch and merge
        // are repeated.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.selberia.radiotegal.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast21009_cache.dat");
        }

        // Each filter lists the actions its receiver checks. The null checks keep a receiver from
        // being registered twice if onStart runs again before onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radiotegal.broadcast.STATE_CHANGED");
            filter.addAction("com.selberia.radiotegal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selberia.radiotegal.broadcast.POSITION_CHANGED");
            filter.addAction("com.selberia.radiotegal.broadcast.TRACK_CHANGED");
            filter.addAction("com.selberia.radiotegal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radiotegal.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selberia.radiotegal.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selberia.radiotegal.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radiotegal.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radiotegal.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.selberia.radiotegal.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.selberia.radiotegal.AudioCache.broadcast.LOADED");
            filter.addAction("com.selberia.radiotegal.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.selberia.radiotegal.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.selberia.radiotegal.AudioCache.broadcast.DELETED");
            filter.addAction("com.selberia.radiotegal.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.selberia.radiotegal.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Fresh seek bar setup. If the service is not bound yet, this does nothing, and the
        // connection callback calls it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {

        super.onStop();

        // requestSave runs before unbinding, while cacheService still refers to the bound instance.
        // It can be null if the service never connected.
        AudioCacheService.requestSave(this, cacheService);

        // The flags are reset together so the next onStart binds again, also when a bind is still
        // waiting for its callback. audioService is cleared here because onServiceDisconnected
        // is not called for a normal unbind.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are removed so that broadcasts arriving after onStop do not touch views of a
        // stopped activity.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These are looked up again on next use, so stale references from before the stop are not
        // kept.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putInt("Track", trackIndex);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies the service's current state to the controls, blink and status line with the same
     * mapping as the STATE_CHANGED branch, but read directly from the bound service. showTrack
     * calls it last.
     */
    private void syncWithService() {

        if (audioService != null) {
            updateControls(audioService.isPlaying());

            AudioService.PlayerState state = audioService.getPlayerState();

            if (state == AudioService.PlayerState.Playing) {
                setupSeekBar();
                stopBlink();
                setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.PlayerState.Paused) {
                startBlink();
                setStatusState(CacheItem.Status.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlink();
                setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.PlayerState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() &&
                            ((cacheService == null) || !cacheService.isCached(item.uri))) {
                        // don't show this for fully cached items
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Safe to call repeatedly. What start does when already running belongs to BlinkController.
     */
    private void startBlink() {

        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlink() {

        // The elapsed-time label is forced visible after stopping, because the blink might have
        // stopped on an invisible phase. Nothing happens until timeCurrent has been looked up.
        if (blinkTask != null && timeCurrent != null) {
            blinkTask.stop();
            timeCurrent.setVisibility(View.VISIBLE); // otherwise may be still invisible
        }
    }

    private boolean blinkVisible;

    /**
     * Each run flips the elapsed-time label between visible and invisible. blinkVisible holds the
     * phase for the next run, and a null label skips the toggle without flipping the phase.
     */
    private BlinkController blinkTask =
            new BlinkController(new Runnable() {

                @Override
                public void run() {

                    if (timeCurrent != null) {
                        if (blinkVisible) {
                            timeCurrent.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrent.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private void setCurrentTime(String time) {

        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTotalTime(String time) {

        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Polls the service once a second while it plays and mirrors its position on the seek bar and
     * elapsed-time label when it is on this track.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // The loop ends when the seek bar is gone, such as after onStop nulls it, or when the
            // service is neither playing nor paused.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentPlaylistPlaying = isPlayingPlaylist();
                boolean currentTrackPlaying = currentPlaylistPlaying &&
                        audioService.trackIndex == trackIndex;
                if (currentTrackPlaying) {
                    int milliseconds = audioService.getCurrentPosition();
                    if (milliseconds > 0) {
                        seekBar.setProgress(milliseconds);
                        setCurrentTime(TimeFormatter.formatMillis(milliseconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // It reschedules itself only while playing, so pausing ends the loop. setupSeekBar
                // starts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A file is downloadable unless it is already queued, downloading, downloaded or playing, so
     * NONE, STREAMING, PAUSED and the other statuses count as downloadable. An unbound cache gives
     * false.
     */
    private boolean isDownloadable(String fileName) {

        if (cacheService == null) {
            return false;
        }

        CacheItem.Status state = cacheService.getStatus(fileName);
        return state != CacheItem.Status.QUEUED &&
                state != CacheItem.Status.DOWNLOADING &&
                state != CacheItem.Status.DOWNLOADED &&
                state != CacheItem.Status.PLAYING;
    }

    /**
     * Changes the go-to-current item only when its visibility must flip, and then invalidates the
     * menu so the toolbar redraws.
     */
    private void updateGotoCurrentItem() {

        if (goToCurrentItem != null) {
            boolean visible = goToCurrentItem.isVisible();
            boolean notCurrent =
                    audioService != null && trackIndex != -1 &&
                            isPlayingPlaylist() && !isCurrentTrack();
            if (visible != notCurrent) {
                goToCurrentItem.setVisible(notCurrent);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Only a positive stored position (milliseconds) is applied. A value of 0 leaves the seek bar
     * as it is instead of resetting it.
     */
    private void restoreProgress(String fileName) {

        if (cacheService != null) {
            int progress = cacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Unlike getSeekBar, this writes the field directly. The label is reset to 0:00 even when no
     * seek bar exists.
     */
    private void resetProgress() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Recomputes download, cancel and delete visibility, changes only items whose state differs,
     * and invalidates the menu once if anything changed.
     */
    private void updateMenuItems() {

        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean notCached = false;
            if (item != null && item.isRemote()) {
                notCached = !cacheService.isCached(fileName);
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean isDownloadable = notCached && isDownloadable(fileName);
                if (visible != isDownloadable) {
                    downloadItem.setVisible(isDownloadable);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel appears only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean isDownloading = notCached && isDownloading(fileName);
                if (visible != isDownloading) {
                    cancelDownloadItem.setVisible(isDownloading);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean isDeletable = cacheService.isCached(getCurrentFileName());
                if (visible != isDeletable) {
                    deleteItem.setVisible(isDeletable);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Does nothing when there is no playlist or no item at trackIx, leaving trackIndex unchanged.
     * Otherwise it fills every episode view, then refreshes status, progress, menus and controls.
     */
    private void showTrack(int trackIx) {

        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIx);
        if (item == null) {
            return;
        }

        trackIndex = trackIx;

        String title = item.title;
        String description = item.description;
        String date = "";

        // A parseable date is shown relative to now at minute resolution, with abbreviated units
        // and month. An unparseable string is shown as is.
        if (item.date != null && item.date.length() > 0) {
            Date parsedDate = DateParser.parse(item.date);
            Date today = new Date();
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(
                        parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        String tracklist = "";
        if (trackIndex != -1 && playlist != null) {
            int trackCount = playlist.size();
            // The track number is 1-based. For example, trackIndex 0 in a 12-item list formats
            // x_of_y with the arguments 1 and 12.
            tracklist = getString(R.string.x_of_y, (trackIndex + 1), trackCount);
            if (trackView != null) {
                trackView.setText(tracklist);
                trackView.setVisibility(View.VISIBLE);
            }
        } else if (trackView != null) {
            trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description text instead.
            descriptionView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        // artist is an empty string, so the else branch runs and the artist heading, divider and
        // text are hidden.
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        updateStatusFor(item.uri);

        // The progress bar stays visible only for an item that is currently downloading, so
        // switching tracks does not leave another file's bar on screen.
        if (getCacheState(item.uri) != CacheItem.Status.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(item.uri);

        // The item's duration is in seconds, while the seek bar works in milliseconds; for
        // example, 1800 s gives a maximum of 1,800,000. A duration of 0 leaves the previous total
        // and maximum in place.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoCurrentItem();
        updateMenuItems();

        // Runs last, so the service's live state overrides the cache status and stored progress
        // set just above.
        syncWithService();

        String activityType = Podcast21009_Episode.this.getActivityTitleForAnalytics();
        String activityName = "Podcast (" + ActivityTitles.get(this, parentIndex) + ")";
    }

    /**
     * Skipped while the cache is unbound. The cache connection callback calls it again once the
     * cache connects.
     */
    private void updateStatusFor(String fileName) {

        if (cacheService != null) {
            setStatusState(cacheService.getStatus(fileName));
        }
    }

    /**
     * Always looks the seek bar up again. If the service is not prepared or is on another track,
     * it shows the cached progress. Otherwise it copies the service's duration and position,
     * starts progressUpdater while playing, and installs the drag listener.
     */
    private void setupSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean currentPlaylistPlaying = (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist());
            boolean currentTrackPlaying = currentPlaylistPlaying && audioService.trackIndex == trackIndex;

            if (!audioService.isPrepared() || !currentTrackPlaying) {
                // service is not playing this item
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                // When the cache is unbound or there is no item, only the bar resets and the time
                // label keeps its text.
                if (cacheService != null && item != null) {
                    int position = cacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            } else {
                seekBar.setMax(audioService.getDuration());
                int milliseconds = audioService.getCurrentPosition();
                if (milliseconds > 0) {
                    seekBar.setProgress(milliseconds);
                    setCurrentTime(TimeFormatter.formatMillis(milliseconds));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The total is taken from the service in milliseconds, replacing the value derived
                // from the item's duration in seconds.
                milliseconds = audioService.getDuration();
                setTotalTime(milliseconds > 0 ?
                        TimeFormatter.formatMillis(milliseconds) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBarView, int progress,
                                                      boolean fromUser) {
                            // A user drag seeks the service only when it plays this track. The
                            // position is always written to the cache, and getSeekPosition later
                            // reads it back from the bar, so the next play starts from the dragged
                            // point.
                            if (fromUser) {
                                if (audioService != null) {
                                    boolean currentPlaylistPlaying = (playlist != null) &&
                                            playlist.isSameAs(audioService.getPlaylist());
                                    boolean currentTrackPlaying = currentPlaylistPlaying &&
                                            audioService.trackIndex == trackIndex;
                                    if (currentTrackPlaying) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.formatMillis(progress));
                                    if (cacheService != null) {
                                        cacheService.setProgress(
                                                getCurrentFileName(), progress);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBarView) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBarView) {
                        }
                    }
            );
            // The pause button shows only while the service actively plays this track.
            updateControls(audioService.isPlaying() && currentTrackPlaying);
        }
    }

    /**
     * Play and pause buttons swap visibility, and the buttons row takes the matching listener, so
     * a tap on the row does what the visible icon shows.
     */
    private void updateControls(boolean playing) {

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only acts when the service is on this track. It marks the cache entry PAUSED before sending
     * the PAUSE intent, so the status is stored even before the service replies.
     */
    private void pausePlayback() {

        boolean currentPlaylistPlaying = audioService != null && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
        boolean currentTrackPlaying = currentPlaylistPlaying && audioService.trackIndex == trackIndex;

        if (currentTrackPlaying) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileName(), CacheItem.Status.PAUSED);
            }

            Intent intent =
                    new Intent("com.selberia.radiotegal.audio.action.PAUSE", null, getApplicationContext(),
                            AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 without a bar. startPlayback sends it
     * as SEEK_TO.
     */
    private int getSeekPosition() {

        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Created once per instance and reused by updateControls, so switching between them does not
     * allocate new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            startPlayback(playerType);

            // analytics
            String activityType = Podcast21009_Episode.this.getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Requires a playlist and a valid trackIndex. It gives the playlist to the service before
     * sending PLAY, then picks local playback, cached playback, streaming or download by the
     * item's location and cache state. Items for which none of these checks holds get no action.
     */
    private void startPlayback(PlayMode mediaPlayerType) {

        if (playlist == null) {
            return;
        } else if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Setting the playlist first means the TRACK_INDEX in the PLAY intent refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local and bundled files play at once from the seek bar position, which is also
            // stored as progress.
            if (item.isLocalFile() || item.isBundled()) {
                Intent intent =
                        new Intent("com.selberia.radiotegal.audio.action.PLAY", null, getApplicationContext(),
                                AudioService.class);
                intent.putExtra(
                        "com.selberia.radiotegal.extra.TRACK_INDEX", Podcast21009_Episode.this.trackIndex);
                intent.putExtra("com.selberia.radiotegal.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.selberia.radiotegal.extra.SEEK_TO", seekPosition);

                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPosition);
                }

                setStatusState(CacheItem.Status.PLAYING);
                startAudioService(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (cacheService != null) {
                    if (cacheService.isCached(item.uri)) {
                        Intent intent =
                                new Intent("com.selberia.radiotegal.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                        intent.putExtra("com.selberia.radiotegal.extra.TRACK_INDEX",
                                Podcast21009_Episode.this.trackIndex);
                        intent.putExtra("com.selberia.radiotegal.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.selberia.radiotegal.extra.SEEK_TO", seekPosition);

                        cacheService.setProgress(item.uri, seekPosition);

                        // A cached item shows STREAMING only if the service is already streaming
                        // this same file, and otherwise PLAYING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming() ?
                                CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                        startAudioService(intent);
                    } else if (mediaPlayerType == PlayMode.STREAM) {
                        Intent intent =
                                new Intent("com.selberia.radiotegal.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                        intent.putExtra("com.selberia.radiotegal.extra.TRACK_INDEX",
                                Podcast21009_Episode.this.trackIndex);
                        intent.putExtra("com.selberia.radiotegal.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.selberia.radiotegal.extra.SEEK_TO", seekPosition);

                        cacheService.setProgress(item.uri, seekPosition);

                        // In stream mode the status shows STREAMING unless the service is already
                        // playing this file from the cache.
                        setStatusState((audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ?
                                CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                        startAudioService(intent);
                    } else if (isDownloadable(item.uri)) {
                        String fromUri = item.uri;
                        if (fromUri != null && fromUri.length() > 0) {
                            if (NetworkChecker.isNetworkAvailable(this)) {
                                cacheService.setProgress(item.uri, getSeekPosition());

                                if (!cacheService.downloadFile(fromUri, true)) {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Remote playback needs the bound cache service, so without it only an error
                    // toast appears.
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21009_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(foregroundColor);
    }
}
