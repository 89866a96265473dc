/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * field and in a private SharedPreferences file, so the static status helpers can answer from any
 * component without the service instance. A load builds a Playlist from a Playlist.Loader and
 * makes it the process-wide current playlist. An expand builds a new playlist from the current one
 * plus four string-array resources, and can then save it. A cancel is acted on in onStartCommand
 * on the main thread, which sets flags that the worker checks between steps.
 */
package com.selberia.radiotegal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents in order on a single worker thread and stops itself when
 * the queue is empty.
 */
public class Podcast21009_PlaylistManager extends IntentService {

    /**
     * Namespace shared by the action and broadcast names built below.
     */
    private static final String PACKAGE_PREFIX = "com.selberia.radiotegal.Podcast21009.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file where updateStatus persists the status under the
     * STATUS key.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.selberia.radiotegal.Podcast21009.PlaylistManager";

    // Actions
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    // Extras
    private static final String EXTRA_PREFIX = "com.selberia.radiotegal.PlaylistManager.extra.";

    /**
     * Value is in milliseconds. Zero or less turns off the staleness check in loadPlaylist, and
     * onHandleIntent uses one day when this extra is absent.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only by expand, and ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Status constants
    static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    // Broadcasts
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static so it outlives the service instance, which is destroyed when its queue empties. Load
     * and expand replace it, save writes it out, and other classes reach it through the accessors
     * below.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Holds the value that updateStatus last persisted; sendErrorBroadcast and the not-loaded
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never reset in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;


    //---------------------------------------------------------------------------------------------
    // Command methods

    static Intent createLoadIntent(Context context, String filename) {

        // An explicit component intent, so it is delivered to this service whatever its action.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast21009_PlaylistManager.class);

        // Specify a playlist filename
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the stale check in loadPlaylist, so a playlist loaded through
        // this intent is accepted however old its timestamp.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);

        return loadIntent;
    }

    //---------------------------------------------------------------------------------------------
    // Loading

    /**
     * @param filename The name of the file from which to load the Playlist
     * @param maxAge   The maximum age, in milliseconds, allowed for a Playlist. If the Playlist is
     *                 older, null is returned and PlaylistStatus is stored as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Stays null on a stale, missing or unreadable file, and when the loader reports finished.
        // onHandleIntent treats null as not loaded.
        Playlist playlist = null;
        // A new loader is made for each load. It is stored in the field so a cancel on the main
        // thread can change its state while load() runs.
        this.loader = new Playlist.Loader();

        if (loader != null) {
            try {
                // Captured before load(), so the age is measured from the moment the load began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // A playlist is built, or marked stale, only when after load() the loader neither
                // reports isFinished() nor has state FINISHED.
                if (!this.loader.isFinished() && !(this.loader.state == Playlist.Loader.State.FINISHED)) {
                    long age = now - this.loader.timestamp;

                    // Example: with maxAge 86,400,000 (one day) and a timestamp 172,800,000 ms
                    // before now, the age exceeds maxAge and the result is STALE. A timestamp
                    // later than now gives a negative age, which is also STALE. A maxAge of 0
                    // skips both checks.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Stale Playlist (i.e. past maxAge)
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(this.loader, this);
                        updateStatus(PlaylistStatus.FRESH);

                        // The fresh playlist goes to AudioService.playPendingTrack before
                        // onHandleIntent makes it the current playlist.
                        AudioService.playPendingTrack(playlist);
                    }
                }
            } catch (FileNotFoundException error) {
                // Normal when the Playlist file doesn't exist
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                // Any other read error is logged and recorded as ERROR_LOADING, and playlist stays
                // null.
                error.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Saved Preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // Returned as UNKNOWN when no status has been saved yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PLAYLIST_MANAGER_STATUS)) {
            // The stored string comes from name() in saveStatusPreference, so valueOf maps it back
            // to the constant. A string that names no constant makes valueOf throw
            // IllegalArgumentException.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    //---------------------------------------------------------------------------------------------
    // Behavior methods

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader for writing. It is kept in the field so onDestroy and
            // a cancel can see it.
            loader = new Playlist.Loader(playlist);

            if (loader == null) {
                return;
            }

            try {
                // SAVED is recorded and the saved broadcast sent only when save() returns without
                // an IOException. The early return keeps the error path below from running.
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException error) {
                error.printStackTrace();
            }
        }

        // Reached on invalid input or an IOException. The filename may be null here, and
        // sendErrorBroadcast then leaves it out.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Keeps the field and the persisted preference in step. The static helpers read only the
     * preference.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatusPreference(PLAYLIST_MANAGER_STATUS, playlistStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent responseIntent = new Intent();

        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(responseIntent);
    }

    private void saveStatusPreference(String key, PlaylistStatus playlistStatus) {

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes to disk before it returns, which briefly blocks the worker
                // thread.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent responseIntent = new Intent();

        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status just set, such as ERROR_SAVING or CANCELLED_LOADING, so receivers can
        // tell which step failed. The filename and playlist id are added only when they are
        // non-null.
        responseIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(responseIntent);
    }


    //---------------------------------------------------------------------------------------------
    // Static accessors

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * Replaces the playlist that ACTION_SAVE writes and that ACTION_EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is running, or when one of them was the last status recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static public String getPackagePrefix() {return PACKAGE_PREFIX;}

    //---------------------------------------------------------------------------------------------
    // Android override methods

    public Podcast21009_PlaylistManager() {
        // The name given to the worker thread.
        super("Podcast21009_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, and every broadcast path depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // When the service is torn down, a loader that is loading or saving is marked cancelled.
        // This is skipped when the recorded status is SAVING, so a save in progress is left alone.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.Loader.State.LOADING || loader.state == Playlist.Loader.State.SAVING) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }

        // Only a running or pending expander is cancelled.
        if (expander != null && (expander.state == Playlist.Expander.State.RUNNING
                || expander.state == Playlist.Expander.State.PENDING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // A load needs a non-empty filename. Without one it records ERROR_LOADING and sends an
            // error broadcast.
            if (ACTION_LOAD.equals(action)) {
                // Load
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // The load counts as not cancelled only when no cancel arrived, the loader
                    // does not report finished, and no expander was cancelled. Otherwise
                    // CANCELLED_LOADING is recorded and an error broadcast is sent.
                    if (!cancelled && (loader == null || !loader.isFinished()) &&
                            (expander == null || !expander.isCancelled())) {
                        // Not cancelled

                        if (playlist == null) {
                            Intent responseIntent = new Intent();

                            responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(responseIntent);
                        } else {
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Becomes the current playlist before the broadcast, so receivers
                                // that call getCurrentPlaylist see it.
                                Podcast21009_PlaylistManager.currentPlaylist = playlist;
                                responseIntent.putExtra(EXTRA_FILENAME, filename);
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                                localBroadcastManager.sendBroadcast(responseIntent);
                            }
                        }
                    } else {
                        // Cancelled
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            }// Load
            else if (ACTION_EXPAND.equals(action)) {
                // Expand

                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.playlistId;
                    // A missing resource id extra defaults to 0, which is not a valid resource id,
                    // so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards is off when the filename extra is an empty string. A
                    // missing (null) filename still turns it on, and savePlaylist then records
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that has already arrived skips building the expanded playlist.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, playlist.playlistId);
                    } else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {
                            // The new expander is kept in the field so a cancel or onDestroy can
                            // stop it while expand() runs.
                            expander = new Playlist.Expander(playlist.playlistId, playlist.ownerId);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the base URL and paths from the current playlist, so the
                                // expanded playlist uses the same locations.
                                expander.baseUrl = playlist.baseUrl;
                                expander.filesPath = playlist.filesPath;
                                expander.mediaPath = playlist.mediaPath;
                                expander.iconPath = playlist.iconPath;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() overrides any result. CANCELLED_EXPANDING is
                    // recorded and the expanded playlist never becomes current.
                    if (expander != null && expander.isCancelled() ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // Handed to AudioService.playPendingTrack before it becomes the
                            // current playlist and before the broadcast.
                            AudioService.playPendingTrack(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Podcast21009_PlaylistManager.currentPlaylist = expandedPlaylist;
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                localBroadcastManager.sendBroadcast(responseIntent);
                            }

                            // Saved only after the expanded broadcast, so receivers hear EXPANDED
                            // before SAVED or a save error.
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // No expanded playlist was built, so ERROR_EXPANDING is reported with
                            // the original playlist's id.
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }// Expand
            else if (ACTION_SAVE.equals(action)) {
                // Save
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }// Save
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do.
            }// Cancel
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread before the intent is queued, so a load or expand
            // already running on the worker thread sees the cancel.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() ends the service, and onDestroy then cancels any loader or expander
                // that is still active.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, which queues it like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

}
