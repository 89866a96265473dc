/*
 * Lists podcast episodes in a RecyclerView and lets the user play, download, share and set them as
 * sounds. On start it binds to AudioService for playback and AudioCacheService for downloads, and
 * registers local broadcast receivers that redraw the list, move the seek bar and take in
 * playlists from the Podcast21009_PlaylistManager service. The playlist is built directly from
 * bundled resources or, when expandable, loaded from a saved JSON file and re-expanded from
 * resource arrays; it passes between the manager service and this activity through the manager's
 * static current playlist. A CacheSyncTask brings each item's cache state in line with stored
 * files and the player, and menu actions become service intents or direct service calls.
 * Track-info dialogs, pending permission requests and refresh state live in fields and are saved
 * to the instance bundle so they survive recreation.
 */
package com.selberia.radiotegal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the player buttons; refreshAdapter also passes this instance into
 * the EpisodeAdapter constructor, which takes item-click and context-menu listeners.
 */
public class Podcast21009 extends AndromoActivity implements View.OnClickListener,EpisodeAdapter.ItemClickListener,
								   EpisodeAdapter.ContextMenuListener
{
  /**
   * Shared by all instances; only isParentReachable uses it, asking whether the parent screen can
   * be reached under the "material" key.
   */
  private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

  /**
   * Static and never reassigned here, so the download entries of a row's context menu depend only
   * on the cache status checks.
   */
  private static boolean showCacheOptions = true;

  /**
   * Wraps the play intent in a service PendingIntent so the DOWNLOAD_AND_PLAY action can hand the
   * cache service a ready-made play request. The caller supplies requestCode; PendingIntents whose
   * intents match and whose request codes are equal resolve to the same token, so distinct codes
   * keep separate tokens.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
 Intent intent=buildPlayIntent(context,playlist,trackIndex,title);
    return PendingIntent.getService(context,requestCode,intent,0);
  }

  private static Intent buildPlayIntent(Context context,Playlist playlist,int trackIndex,String title)
  {
    // An explicit PLAY intent for AudioService; player type 2 is the same value this activity
    // writes to audioService.playerType elsewhere, and the playlist id is only added when a
    // playlist is given.
    Intent intent=new Intent("com.selberia.radiotegal.audio.action.PLAY",null,context,AudioService.class);
    intent.putExtra("com.selberia.radiotegal.extra.TRACK_INDEX",trackIndex);
    intent.putExtra("com.selberia.radiotegal.extra.PLAYER_TYPE",2);
    if (playlist!=null)
      intent.putExtra("com.selberia.radiotegal.extra.PLAYLIST_ID",playlist.playlistId);
    String packagePrefix=Podcast21009_PlaylistManager.getPackagePrefix();
    intent.putExtra("com.selberia.radiotegal.extra.PLAYLIST_MANAGER_PREFIX",packagePrefix);
    if ((title != null) && !title.isEmpty())
      intent.putExtra("com.selberia.radiotegal.extra.TITLE",title);
    // The nested PendingIntent wraps the intent from createLoadIntent for
    // Podcast21009_playlist.json, the file name savePlaylist and loadPlaylist also use, and takes
    // its own request code from RequestCodes.next().
    Intent loadIntent=Podcast21009_PlaylistManager.createLoadIntent(context,"Podcast21009_playlist.json");
    intent.putExtra("com.selberia.radiotegal.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(context,RequestCodes.next(),
                                                                                     loadIntent,0));
    return intent;
  }

  /**
   * Builds share text for one item. With a title, any author, album and date go in parentheses,
   * then the uri follows after a space; without a title the uri alone is used. For example title
   * "T", author "A", no album and a parseable date give "T (A, <short date>) <uri>", which becomes
   * the argument of the listening_to string. A null item gives listening_to with an empty
   * argument.
   */
  private String getTrackDescription(AudioItem audioItem)
  {
    String trackDescription="";
    if (audioItem!=null)
    {
      String description=audioItem.title;
      if ((description!=null) && (description.length()>0))
      {
        String author=audioItem.author;
        String album=audioItem.album;
        String dateString=audioItem.date;
        boolean hasAuthor=(author!=null) && (author.length()>0);
        boolean hasAlbum=(album!=null) && (album.length()>0);
        boolean hasDate=(dateString != null) && (dateString.length() > 0);
        // The parentheses appear only when at least one of author, album or date is non-empty;
        // otherwise the title stands alone before the uri.
        if (hasAuthor || hasAlbum || hasDate)
        {
          description+=" (";
          if (hasAuthor)
          {
            description+=author;
            // The album follows the author after a comma; without an author the branch below opens
            // with the album instead, so no leading comma appears.
            description=hasAlbum?(description+", "+album):description;
            if (hasDate)
            {
              // The raw date string goes through DateParser and is shown abbreviated, date only,
              // in the locale format DateUtils.formatDateTime picks.
              Date date=DateParser.parse(dateString);
              description+=", "+DateUtils.formatDateTime(Podcast21009.this,date.getTime(),DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasAlbum)
          {
            description+=album;
            if (hasDate)
            {
              Date date=DateParser.parse(dateString);
              description+=", "+DateUtils.formatDateTime(Podcast21009.this,date.getTime(),DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasDate)
          {
            // With neither author nor album the date opens the parentheses with no comma, e.g. "T
            // (<short date>) <uri>".
            Date date=DateParser.parse(dateString);
            description+=DateUtils.formatDateTime(Podcast21009.this,date.getTime(),DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
          }
          description+=")";
        }
        // The title is non-empty in this branch, so the uri is always separated from it by exactly
        // one space.
        trackDescription=((description.length()>0)?(description+" "):description)+audioItem.uri;
      }
      else
      {
        // Without a title only the uri is used; when the uri is empty too, trackDescription stays
        // "".
        String filename=audioItem.uri;
        if ((filename!=null) && (filename.length()>0))
          trackDescription=audioItem.uri;
      }
    }
    return getString(R.string.listening_to,trackDescription);
  }

    /**
     * Title and type strings this screen reports for analytics; the type is the fixed text
     * "Podcast".
     */
    protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast21009_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  /**
   * Returns false, so this screen does not ask for custom window colour handling.
   */
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Position of this class in activity_000_classes, set in onCreate; stays -1 when the class is
   * not listed. ActivityTitles.get uses it for the fallback share text.
   */
  int activityIndex=-1;

  /**
   * Comes from the same array onCreate searches to set activityIndex.
   */
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this,"material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  private CacheController audioSource;
  /**
   * Bound AudioService, set in audioServiceConnection.onServiceConnected; null until that callback
   * runs and again after onDestroy.
   */
  private AudioService audioService;
  /**
   * cacheBound is true while the cache connection is live; cacheBindRequested is set as soon as
   * onStart calls bindService, so a second onStart before the connection arrives does not bind
   * again. onStop unbinds when either flag is set and clears both.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Bound AudioCacheService, also handed to EpisodeAdapter as its cache controller; onStop sets it
   * to null after unbinding.
   */
  private AudioCacheService audioCacheService;
  /**
   * The most recently started sync pass; onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Receivers are created and registered with the LocalBroadcastManager in onStart, then
   * unregistered and reset to null in onStop; a null field means not registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Contents of the track-info dialog (id 2), filled by showTrackInfo or the TrackInfoLoader
   * listener and read by onPrepareDialog. They go into the instance bundle so the dialog shows the
   * same text after recreation; trackInfoScrollY keeps its scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
      public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.selberia.radiotegal.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.selberia.radiotegal.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles results of the playlist manager service. A loaded or expanded playlist replaces the
   * shown one while keeping the current repeat and shuffle modes, a failed load falls back to
   * expanding, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // updateService stays true only when the service is bound and either has no playlist or
        // has one isSameAs the playlist shown before this load. The check must run before playlist
        // is replaced below; otherwise the service keeps its own playlist.
        boolean updateService = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
        {
          updateService = false;
        }
        // The modes are read before the new playlist arrives and copied onto it, so a reload does
        // not reset repeat or shuffle.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast21009_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncWithService lines up the current track with what the service plays and hands it
          // the playlist; refreshAdapter then redraws the list and may start a pending autoplay.
          syncWithService(playlist);
          refreshAdapter();
          // A freshly loaded playlist is written back to Podcast21009_playlist.json through the
          // manager.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
        // expandPlaylist also starts the refresh spinner.
        expandPlaylist();
        return;
      }
      // Works like PLAYLIST_LOADED except nothing is saved here, because expandPlaylist already
      // asked the manager to save after expanding, and the spinner stops even when no playlist
      // came back.
      if ("com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Podcast21009_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshAdapter();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshSpinner();
        return;
      }
      // PLAYLIST_SAVED is ignored. For ERROR the status extra names a PlaylistStatus constant and
      // only ERROR_EXPANDING stops the spinner; valueOf throws IllegalArgumentException for a name
      // that is not a constant.
      if (!"com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.selberia.radiotegal.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reacts to cache service broadcasts: it redraws the list on status changes, reports deletions
   * of files from this playlist, starts a sync pass when a cache file was loaded and shows cache
   * error messages.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
{
    public void onReceive(Context context,Intent intent)
  {
      String action=intent.getAction();
      String uri;
      if ("com.selberia.radiotegal.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    {

        // A full redraw picks up the changed status of whichever item it concerns.
        RecyclerView.Adapter adapter=recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
    }
      else if ("com.selberia.radiotegal.AudioCache.broadcast.DOWNLOADED".equals(action))
      {
        uri=intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (playlist != null))
        {
          playlist.indexOf(uri);
        }
      }
      else if ("com.selberia.radiotegal.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        uri=intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (playlist != null))
        {
          playlist.indexOf(uri);
        }
      }
      else if ("com.selberia.radiotegal.AudioCache.broadcast.DELETED".equals(action))
      {
        uri=intent.getStringExtra("com.selberia.radiotegal.extra.FROM_URI");
        // The toast appears only for a uri that belongs to the shown playlist; indexOf gives -1
        // for any other.
        if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOf(uri) != -1))
          Toast.makeText(Podcast21009.this,R.string.downloaded_file_deleted,Toast.LENGTH_LONG).show();
      }
      else if ("com.selberia.radiotegal.AudioCache.broadcast.LOADED".equals(action))
      {
        uri=intent.getStringExtra("com.selberia.radiotegal.extra.FILENAME");
        // Only the two cache files this screen uses count: onStart and cacheServiceConnection
        // switch to audio_cache.dat and merge Podcast21009_cache.dat into it. Loading either one
        // starts a new sync pass and a redraw.
        if ((uri != null) && (uri.equals("audio_cache.dat") || uri.equals("Podcast21009_cache.dat")))
        {
          cacheSyncTask = new CacheSyncTask();
          if (cacheSyncTask != null)
          {
            cacheSyncTask.execute(new Void[0]);
          }
          RecyclerView.Adapter adapter=recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if (!"com.selberia.radiotegal.AudioCache.broadcast.CANCELLED".equals(action) &&"com.selberia.radiotegal.AudioCache.broadcast.ERROR".equals(action))
      {
        // CANCELLED is ignored; for ERROR the message is shown only when present and non-empty.
        String errorMessage=intent.getStringExtra("com.selberia.radiotegal.extra.ERROR_MESSAGE");
        if ((errorMessage != null) && (errorMessage.length() > 0))
          Toast.makeText(Podcast21009.this,errorMessage,Toast.LENGTH_LONG).show();
      }
    }
  }
    /**
     * Updates the seek bar, elapsed time and status text from AudioService broadcasts. Every
     * broadcast is dropped unless the service is playing this screen's playlist, so playback
     * started elsewhere never moves these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context,Intent intent)
    {
      String actionName=intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.selberia.radiotegal.broadcast.STATE_CHANGED".equals(actionName))
      {
        intent.getStringExtra("com.selberia.radiotegal.extra.STATE");
        intent.getIntExtra("com.selberia.radiotegal.extra.PLAYER_TYPE",0);
        RecyclerView.Adapter adapter=recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.selberia.radiotegal.broadcast.POSITION_CHANGED".equals(actionName))
      {
        int progress=0;
        if (seekBar != null)
        {
          // The same position goes to the seek bar and, formatted by TimeFormatter.formatMillis,
          // to the elapsed-time view, which is looked up once and then cached.
          progress=intent.getIntExtra("com.selberia.radiotegal.extra.SEEK_POSITION",0);
          seekBar.setProgress(progress);
          if (currentTimeView == null)
            currentTimeView=(TextView)findViewById(R.id.time_current);
          if (currentTimeView != null)
            currentTimeView.setText(TimeFormatter.formatMillis(progress));
        }
      }
      else if ("com.selberia.radiotegal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName))
      {
      }
      else if ("com.selberia.radiotegal.broadcast.TRACK_CHANGED".equals(actionName));
      else if ("com.selberia.radiotegal.broadcast.ERROR".equals(actionName))
      {
        // actionName is reused to hold the error message, which becomes the status text under the
        // track title.
        actionName=intent.getStringExtra("com.selberia.radiotegal.extra.ERROR_MESSAGE");
        if (actionName != null)
          setStatusText(actionName);
      }
    }
  }

    // Brings the cache status of every playlist item in line with the stored files and the player state
    final class CacheSyncTask extends AsyncTask
  {
      public CacheSyncTask() {}

      /**
       * Returns a Boolean telling onPostExecute whether any cache entry changed. With the audio
       * service bound it reconciles downloaded files and also mirrors the player state onto cache
       * statuses; without it only the file reconciliation runs.
       */
      protected final Object doInBackground(Object[] params)
    {
        Playlist localPlaylist=playlist;
        // The services are read once: onStop and onDestroy clear the fields while this may run.
        AudioCacheService audioCacheService=Podcast21009.this.audioCacheService;
        AudioService audioService=Podcast21009.this.audioService;
        boolean changed=false;
        if ((localPlaylist != null) && (audioCacheService != null))
        {
          // Cached files count as reachable when storage is mounted read-write or read-only.
          String storageState = Environment.getExternalStorageState();
          boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
          boolean networkAvailable = NetworkChecker.isNetworkAvailable(Podcast21009.this);
          if (audioService != null)
          {
              // isThisPlaylist decides whether the player state may be copied onto this playlist's
              // items at all.
              boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
              // When the service plays another playlist, AudioItem.empty() takes the place of its
              // current item.
              AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

              int count = playlist.size();
              // isCancelled is checked on every step so the cancel(true) in onStop ends the loop
              // early.
              for (int index = 0; (index < count) && !isCancelled(); index++)
              {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                  String uri = audioItem.uri;
                  boolean isCurrentItem = audioItem.isSameAs(currentItem);
                  if (audioCacheService.isCached(uri))
                  {
                      CacheItem cacheItem = audioCacheService.getItem(uri);
                      // A locked entry is unlocked when its file is gone or storage is
                      // unavailable. An unlocked DOWNLOADED entry is locked when its file exists,
                      // otherwise its status falls back to NONE. For example DOWNLOADED, unlocked
                      // and file present gives setLocked(uri, true) and changed = true.
                      if (cacheItem.locked)
                      {
                          if (!(storageAvailable && cacheFileExists(cacheItem.fileName)))
                          {
                              audioCacheService.setLocked(uri, false);
                              changed = true;
                          }
                      }
                      else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                      {
                          if (storageAvailable && cacheFileExists(cacheItem.fileName))
                              audioCacheService.setLocked(uri, true);
                          else
                              audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                          changed = true;
                      }

                    CacheItem.Status status=cacheItem.status;
                    // With a network, an entry still QUEUED has its download started again, but
                    // only for downloadable items that are not live streams.
                    if (networkAvailable && (status==CacheItem.Status.QUEUED))
                    {
                        if (audioItem.isDownloadable() && !audioItem.isLiveStream())
                          audioCacheService.downloadFile(audioItem.uri,false);
                    }
                    else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                             && (!isThisPlaylist || !isCurrentItem))
                    {
                        // PLAYING or STREAMING left on any item that is not the service's current
                        // item of this playlist becomes STOPPED; when the service plays another
                        // playlist this applies to every such item.
                        audioCacheService.setStatus(uri,CacheItem.Status.STOPPED);
                        changed = true;
                    }
                  }

                  // The current item's status follows the player: STREAMING or PLAYING while
                  // playing, PAUSED while paused; a stopped player leaves it as it is.
                  if (isThisPlaylist && isCurrentItem)
                  {
                    if (audioService.isPlaying())
                    {
                        if (audioService.isStreaming())
                            audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                        else
                            audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                        changed = true;
                    }
                    else if (audioService.isPaused())
                    {
                        audioCacheService.setStatus(uri,CacheItem.Status.PAUSED);
                        changed = true;
                    }
                  }
                }
              }
          }
          else
          {
            // Without the service only the lock state is reconciled, by the same rules as above;
            // the continue statements skip changed = true for entries that need nothing.
            int count = playlist.size();
            for (int index = 0; (index < count) && !isCancelled(); index++)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                  String uri = audioItem.uri;
                    if (audioCacheService.isCached(uri))
                    {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.locked)
                        {
                            if (storageAvailable && cacheFileExists(cacheItem.fileName))
                                continue;
                            audioCacheService.setLocked(uri, false);
                        }
                        else
                        {
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                continue;
                            if (storageAvailable && cacheFileExists(cacheItem.fileName))
                                audioCacheService.setLocked(uri, true);
                            else
                                audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                        }

                        changed=true;
                    }
                }
            }
          }
        }

      return changed;
    }

      protected final void onCancelled() {}

      /**
       * Redraws only when this pass changed something, was not cancelled and a RecyclerView
       * exists.
       */
      protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && (recyclerView != null))
      {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
              adapter.notifyDataSetChanged();
      }
    }
  }

  private SeekBar seekBar;

  private TextView trackTitleView;

  private TextView currentTimeView;

  /**
   * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as group id
   * and the row position as item id, and onContextItemSelected switches on the group id and reads
   * the position back from the item id, so the values must stay distinct.
   */
  private static final int AUDIO_CONTEXT_DOWNLOAD_AND_PLAY=11;
  private static final int AUDIO_CONTEXT_DOWNLOAD=12;
  private static final int AUDIO_CONTEXT_CANCEL=13;
  private static final int AUDIO_CONTEXT_STREAM=14;
  private static final int AUDIO_CONTEXT_PLAY=15;
  private static final int AUDIO_CONTEXT_PAUSE=16;
  static final int AUDIO_CONTEXT_STOP=17;
  private static final int AUDIO_CONTEXT_REWIND=18;
    private static final int AUDIO_CONTEXT_DELETE = 19;
    private static final int AUDIO_CONTEXT_SHARE = 4;
  private static final int AUDIO_CONTEXT_SET_RINGTONE=1;
  private static final int AUDIO_CONTEXT_SET_ALARM_SOUND=2;
    private static final int AUDIO_CONTEXT_SET_NOTIFICATION_SOUND = 3;
  private static final int AUDIO_CONTEXT_GET_TRACK_INFO=6;
  /**
   * Result of Playlist.isExpandable, kept in the instance bundle; when true, onStop saves the
   * playlist and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 plays once both playlist and service are ready; onCreate sets it false and
   * every autoplay path clears it after use.
   */
  private boolean playFirstOnLoad;

  private boolean retainingInstance;

  /**
   * Display rotation recorded at the end of onCreate.
   */
  private int lastRotation;
protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshing remembers a spinner request made before the options menu existed, and
   * onCreateOptionsMenu replays it; needsRefreshAction decides whether the refresh item stays in
   * the menu. Both go into the instance bundle.
   */
  private boolean refreshing;
  private boolean needsRefreshAction;
  /**
   * True while the track-info dialog (id 2) should be visible; its OK button and cancelling both
   * set it false again.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info is being fetched behind the progress dialog (id 3); saved in the bundle so the
   * fetch can start again after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Loader feeding dialog 3; cancelled with interruption when that dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoLoader trackInfoLoader;
  /**
   * Uri compared by isDifferentFromLastHtml; a live stream whose uri equals it skips the Shoutcast
   * request. It is saved in the bundle, and volatile makes writes from other threads visible.
   */
  volatile String lastBadHtml;
  /**
   * Instance-bundle keys; onSaveInstanceState writes and onCreate reads each under the same name,
   * so changing a key on only one side loses that value across recreation.
   */
  private static final String BUNDLE_GETTING_TRACK_INFO= "GettingTrackInfo";
  private static final String BUNDLE_LAST_BAD_HTML="LastBad7Html";
  private static final String BUNDLE_SHOWING_TRACK_INFO="ShowingTrackInfo";
  private static final String BUNDLE_TRACK_INFO_SCROLL_Y="TrackInfoScrollY";
  private static final String BUNDLE_TRACK_INFO_TITLE="TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String BUNDLE_TRACK_INFO_YEAR="TrackInfoYear";
  private static final String BUNDLE_TRACK_INFO_SHOUTCAST="TrackInfoShoutcast";
  private static final String BUNDLE_TRACK_INFO_DESCRIPTION="TrackInfoDescription";

  private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY="StartProgressWhenActionReady";
private static  final String BUNDLE_NEEDS_REFRESH_ACTION="NeedRefreshAction";
  private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE="PlaylistIsExpandable";
  private static final String BUNDLE_STATUS_TEXT="StatusText";
private Playlist playlist;
  private MenuItem refreshMenuItem;

  /**
   * pendingPermissionGroup and pendingPermissionItem hold the sound action and row position
   * waiting on a permission, with -1 meaning nothing pending. The group values 1 to 3 also serve
   * as request codes for requestPermissions and equal the PERMISSION_REQUEST_TO_SET_* values, so
   * onRequestPermissionsResult maps each back to its sound type.
   */
  private int pendingPermissionGroup=-1;
  static final int PENDING_PERMISSION_GROUP_RINGTONE=1;
  static final int PENDING_PERMISSION_GROUP_ALARM_SOUND=2;
  static final int PENDING_PERMISSION_GROUP_NOTIFICATION_SOUND=3;
  private int pendingPermissionItem=-1;
  private String statusText;
  private static final int PERMISSION_REQUEST_TO_SET_RINGTONE=1;
  private static final int PERMISSION_REQUEST_TO_SET_ALARM_SOUND=2;
  private static final int PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND=3;
  /**
   * Request code for the system write-settings screen, kept apart from the codes 1 to 3;
   * onActivityResult handles it.
   */
  private static final int PERMISSION_REQUEST_TO_WRITE_SETTINGS=50;
  /**
   * Default play mode from preferences, read again in each onStart.
   */
  private PlayMode playerType=PlayMode.STREAM;
  /**
   * One Toast is kept and its text replaced, so quick repeat-mode changes update a single toast.
   */
  private Toast toast=null;
  private int positionFlag=-536870913;
  private int durationFlag=-536870913;
/**
 * Binding flags for AudioService, used the same way as cacheBound and cacheBindRequested.
 */
private boolean serviceBound=false;
  private boolean serviceBindRequested=false;
  /**
   * Gate the ringtone, alarm-sound and notification-sound menu actions; while false those actions
   * do nothing but still report the item handled.
   */
  private boolean ringtoneAllowed=false;
  private boolean alarmAllowed=false;
private boolean notificationAllowed=false;
/**
 * showShare adds a Share entry to each row's context menu; showShareAction places the toolbar
 * share item on the action bar instead of removing it.
 */
private boolean showShare=true;
  private boolean showShareAction=true;
  /**
   * Flipped by blinkTask on each run.
   */
  private boolean timeVisible=false;

  /**
   * Created with the activity on the main thread, so runnables posted to it run there; dialog work
   * triggered by loader callbacks goes through it.
   */
  private final Handler handler=new Handler();

  /**
   * Extra keys for download and play intents sent to the cache and audio services.
   */
  private static final String AUTOPLAY_INTENT="com.selberia.radiotegal.extra.AUTOPLAY_INTENT";
  private static final String FROM_URI= "com.selberia.radiotegal.extra.FROM_URI";

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; refreshAdapter or the audio
     * service connection plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
  private static final String AUTOPLAY="com.selberia.radiotegal.extra.AUTOPLAY";
  private static final String TRACK_INDEX="com.selberia.radiotegal.extra.TRACK_INDEX";

  /**
   * Shared cache file the cache service is switched to on every connection and start.
   */
  private static final String CACHE_FILENAME="audio_cache.dat";

  /**
   * Intent extra read in onCreate into autoPlayTrack.
   */
  private static final String AUTOPLAY_TRACK="AutoPlayTrack";

  private int toolbarColor;

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode==null)
    {
      if (playlist!=null)
        shuffleMode=playlist.shuffleMode;
      else if (audioService!=null)
        shuffleMode=audioService.getShuffleMode();
      else
        shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Falls back to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
   * stored text is not a RepeatMode constant name.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    // The mode that setRepeatMode stores.
    return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selberia.radiotegal.SoundBoardActivity", MODE_PRIVATE)
        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * getPreferences uses a preferences file private to this activity class; the row index written
   * by saveListState is scrolled to, defaulting to 0.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
    if (sharedPrefs!=null)
    {
        int listIndex = sharedPrefs.getInt("listIndex", 0);
        if (layoutManager!=null)
      {
      layoutManager.scrollToPosition(listIndex);
    }
    }
  }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index;
     * nothing is stored before layoutManager exists.
     */
    private void saveListState()
  {
      int listIndex;
      if (layoutManager != null)
      {
          listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
          // -1 means no row is fully visible, and is stored as 0 so restoreScrollPosition scrolls
          // to the top.
          if (listIndex == -1)
          {
              listIndex = 0;
          }

          SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
          if (sharedPrefs!=null)
          {
              SharedPreferences.Editor editor = sharedPrefs.edit();
              if (editor!=null)
              {
                  editor.putInt("listIndex", listIndex);
                  if (playlist != null)
                  {
                      editor.putString("playerState", playlist.playerState.name());
                      editor.putInt("currentTrack", playlist.getCurrentIndex());
                  }
                  editor.commit();
              }
          }
      }
    }

  /**
   * True only when the bound service's playlist isSameAs the shown one; controls use it to route
   * commands to the service, and AudioServiceReceiver uses it to filter broadcasts.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService!=null) &&(playlist!=null) &&playlist.isSameAs(audioService.getPlaylist());
  }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true; from
     * API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE blocks
      // ringtones.
      return (tm==null) || (tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Requires read-write mounting, unlike CacheSyncTask, which also accepts read-only storage.
     */
    private static boolean isExternalStorageMounted()
  {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

    /**
     * The file name is turned into a path by the cache service; false when the service is unbound
     * or the name is null or empty.
     */
    private boolean cacheFileExists(String fileName)
  {
      return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
             && new File(audioCacheService.getFilePath(fileName)).exists();
  }

    /**
     * With the refresh item present its action view is expanded; without it, refreshing is set so
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing=false;
        }
        else
            refreshing=true;
    }

    /**
     * Clears refreshing in every case, so a stopped refresh is never replayed by
     * onCreateOptionsMenu.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing=false;
    }

    /**
     * The playlist is published through the manager's static current playlist before the SAVE
     * intent starts the service, which names Podcast21009_playlist.json as the target; swapping
     * these two steps would hand the manager an older playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selberia.radiotegal.Podcast21009.PlaylistManager.action.SAVE", null, Podcast21009.this, Podcast21009_PlaylistManager.class);

        intent.putExtra("com.selberia.radiotegal.PlaylistManager.extra.FILENAME", "Podcast21009_playlist.json");
        Podcast21009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

  /**
   * Opens the episode detail screen for a row; negative positions are ignored. The playlist is
   * shared through the manager's static holder, not the intent, and the launch runs through an
   * interstitial ad via ActivityLauncher.
   */
  @Override
  public void onItemClick(int position)
  {
      if (position < 0)
          return;
    Intent intent = new Intent(this,Podcast21009_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX",position);
    Podcast21009_PlaylistManager.setCurrentPlaylist(playlist);
    ActivityLauncher launcher=new ActivityLauncher(this,intent);
    AdManager.showInterstitial(this,launcher);
  }

  /**
   * Builds a row's context menu from its cache and player state. Downloadable remote items not
   * stored yet get download, cancel and stream entries; local or already stored items get play and
   * delete. For example, a remote item with status NONE that is not current gets Download and
   * play, Download, Stream, Rewind when saved progress is above 0, and Share.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
{
    if ((playlist != null) && playlist.isValidIndex(position))
    {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
              contextMenu.setHeaderTitle(audioItem.title);
          }
          else
          {
              contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
          }

          // Without the cache service only the header and the Share entry appear.
          if (audioCacheService != null)
          {
              boolean isOnThisPlaylist;
              if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.isLocalFile()) && (!audioCacheService.hasFile(audioItem.uri)))
              {
                  if (showCacheOptions)
                  {
                      CacheItem.Status status = audioCacheService.getStatus(audioItem.uri);
                      // Download entries are withheld while the item is queued, downloading,
                      // downloaded or playing; Download and play is also withheld while it
                      // streams.
                      boolean canDownload = (status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING)
                                            && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING);
                      if (canDownload)
                      {
                          if (audioCacheService.getStatus(audioItem.uri) != CacheItem.Status.STREAMING)
                          {
                              contextMenu.add(AUDIO_CONTEXT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                          }
                          contextMenu.add(AUDIO_CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                      }
                  }

                  if (audioCacheService.getStatus(audioItem.uri) == CacheItem.Status.DOWNLOADING)
                  {
                      contextMenu.add(AUDIO_CONTEXT_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                  }

                  CacheItem.Status status = audioCacheService.getStatus(audioItem.uri);
                  // Streaming is offered unless the item is already streaming, downloading,
                  // downloaded or playing.
                  if ((status != CacheItem.Status.STREAMING) && (status != CacheItem.Status.DOWNLOADING)
                      && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING))
                  {
                      contextMenu.add(AUDIO_CONTEXT_STREAM, position, 0, R.string.audio_context_menu_stream);
                  }

                  // Pause and Stop apply only to the row that is current in the playlist the
                  // service plays; for any other row Rewind depends on progress the cache service
                  // saved.
                  isOnThisPlaylist = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                  if (isOnThisPlaylist && audioService.isPlaying())
                  {
                      contextMenu.add(AUDIO_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                  }

                  if (isOnThisPlaylist && (audioService.isPlaying() || audioService.isPaused()))
                  {
                      contextMenu.add(AUDIO_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                      if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                      {
                          contextMenu.add(AUDIO_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                      }
                  }
                  else if (audioCacheService.getProgress(audioItem.uri) > 0)
                  {
                      contextMenu.add(AUDIO_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                  }
              }
              else
              {
                  isOnThisPlaylist = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);

                  // This branch reads the player state kept on the playlist, which syncWithService
                  // copies from the service; Play is offered unless this row is current and that
                  // state is Playing.
                  AudioService.PlayerState playerState = playlist.playerState;
                  if (!isOnThisPlaylist || (playerState != AudioService.PlayerState.Playing))
                  {
                      contextMenu.add(AUDIO_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
                  }

                  if (isOnThisPlaylist)
                  {
                      if ((playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Preparing))
                      {
                          contextMenu.add(AUDIO_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                      }

                      if (playerState != AudioService.PlayerState.Stopped)
                      {
                          contextMenu.add(AUDIO_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                      }

                      if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                      {
                          contextMenu.add(AUDIO_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                      }
                  }
                  else if (audioCacheService.getProgress(audioItem.uri) > 0)
                  {
                      contextMenu.add(AUDIO_CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                  }

                  if ((audioItem != null) && audioCacheService.hasFile(audioItem.uri))
                  {
                      contextMenu.add(AUDIO_CONTEXT_DELETE, position, 0, R.string.audio_context_menu_delete);
                  }
              }
          }

          if (showShare)
          {
              contextMenu.add(AUDIO_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
          }
    }
}

  /**
   * Fills the track-info fields and swaps the progress dialog (3) for the info dialog (2). The
   * loader references are cleared first, and the dialog work is posted to the main-thread handler
   * because loader callbacks call this method. With Shoutcast data the song title is added after
   * two line separators and a listener summary is built; otherwise only the item title and
   * description show.
   */
  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
  {trackInfoLoader=null;
    pendingTrackItem=null;
    if (handler!=null)
    {
      handler.post(new Runnable()
        {
                public final void run()
            {
              removeDialog(3);
                if ((shoutcastInfo != null) &&
            (shoutcastInfo!=ShoutcastInfo.empty()))
              {
              final String line_separator=System.getProperty("line.separator");
              trackInfoTitle=(shoutcastInfo.getSongTitle().length()>0)? (audioItem.title+line_separator+line_separator+shoutcastInfo.getSongTitle()):audioItem.title;
              // The status line reads online when streamStatus is non-zero, followed by current
              // and unique listeners, peak, maximum and bitrate, one per line.
              trackInfoShoutcast=getString(shoutcastInfo.streamStatus!=0?R.string.metadata_status_online:R.string.metadata_status_offline)+line_separator+getString(R.string.metadata_current_listeners,Integer.valueOf(shoutcastInfo.currentListeners),Integer.valueOf(shoutcastInfo.uniqueListeners))
                            +line_separator+getString(R.string.metadata_peak_listeners,Integer.valueOf(shoutcastInfo.peakListeners))
                            +line_separator+getString(R.string.metadata_max_listeners,Integer.valueOf(shoutcastInfo.maxListeners))
                            +line_separator+getString(R.string.metadata_bitrate,Integer.valueOf(shoutcastInfo.bitrate));
              }
              else
              {
              trackInfoTitle=audioItem.title;
              trackInfoShoutcast="";
              }
              trackInfoArtist="";
              trackInfoAlbum="";
              trackInfoYear="";
              trackInfoDescription=audioItem.description;
              trackInfoScrollY=0;
              showingTrackInfo=true;
              showDialog(2);
              isDifferentFromLastHtml(audioItem.uri);

            }
      });
     }
  }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE,
     * where getRepeatMode reads it back. A toast shows only for a non-empty description; the
     * options-menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }


        SharedPreferences sharedPrefs = getSharedPreferences("com.selberia.radiotegal.SoundBoardActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPrefs != null)
        {
            editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((description != null) && (description.length() > 0))
        {
            if (toast == null)
            {
                toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(description);
                toast.show();
            }
        }
    }

  /**
   * Both buttons share one listener, which tells them apart by the button constant; the cancel
   * listener covers the dialog being cancelled.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder=new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok,clickListener);
    builder.setNegativeButton(android.R.string.cancel,clickListener).setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * False for a null argument; true only when it differs from lastBadHtml.
   */
  private boolean isDifferentFromLastHtml(String html)
  {
    return (html!=null) && !html.equals(lastBadHtml);
  }

    /**
     * Records the pending action, then asks before opening the system write-settings screen for
     * this package; the result returns to onActivityResult under request code 50. Any answer other
     * than OK, and cancelling, clear the pending action.
     */
    private void requestWriteSettings(int group, int position)
    {
        pendingPermissionGroup = group;
        pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selberia.radiotegal"));
                        startActivityForResult(intent, PERMISSION_REQUEST_TO_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                    default:
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }

        }

                        , new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * statusText keeps the text for onSaveInstanceState; the title view is looked up lazily
     * because onStop and playTrack drop the cached reference.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    // type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private String getSoundTypeName(int type)
    {
        // Any other type throws IllegalArgumentException.
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Starts SetRingtoneService for the item at position. It needs mounted external storage. It
     * refuses with a toast when there is no playlist, when the position is invalid, when the item
     * is a live stream, or when a ringtone is asked for on a device without telephony.
     */
    private void setAsSound(final int position, final int type)
    {
        // Storage is checked first; without it the toast names the sound type from
        // getSoundTypeName.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // item stays null when the position is not valid for the playlist, which ends in the
            // could-not-get-item toast.
            if (item != null)
            {
                if (item.isLiveStream())
                {

                    String typeName = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    return;
                }
                // Without telephony only the ringtone type is refused; alarm and notification
                // sounds go ahead.
                if (!hasTelephony())
                {
                    if (type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // playlist is non-null here because the null case returned above; its folder travels
            // with the item and the sound type.
            Intent startIntent = new Intent(this, SetRingtoneService.class);
            startIntent.putExtra("com.selberia.radiotegal.SetRingtoneService.AUDIO_ITEM", item);
            startIntent.putExtra("com.selberia.radiotegal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            startIntent.putExtra("com.selberia.radiotegal.SetRingtoneService.RINGTONE_TYPE", type);
            startService(startIntent);
        }
            else
            {
                String name = getSoundTypeName(type);
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Stores the pending action first, since each asynchronous path below reads it later.
         * Without the storage permission it either explains and then asks, or asks directly, using
         * group as request code; with the permission already granted it runs the action at once.
         */
        private void checkStoragePermission(int group, int position)
    {
        pendingPermissionGroup=group;
        pendingPermissionItem=position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {

                  public final void onClick(DialogInterface dialog, int which)
                  {
                    // The positive button goes on to the system permission request. The negative
                    // button, any other value, and cancelling all clear the pending item.
                    switch (which)
                    {
                      case DialogInterface.BUTTON_NEGATIVE:
                       {
                            pendingPermissionGroup=-1;
                            pendingPermissionItem=-1;
                        break;
                      }
                      case DialogInterface.BUTTON_POSITIVE:
                          ActivityCompat.requestPermissions(Podcast21009.this,
                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                        break;
                      default:
                          {
                          pendingPermissionGroup=-1;
                          pendingPermissionItem=-1;
                        break;
                      }
                    }
                  }
                }

                        , new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });

            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        }
        else
        {
            // The permission is already granted, so the action runs at once.
            // onRequestPermissionsResult must map each group to the same setAsSound type as this
            // switch does.
            switch (group)
            {
                case PENDING_PERMISSION_GROUP_RINGTONE:
                {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PENDING_PERMISSION_GROUP_ALARM_SOUND:
                {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case PENDING_PERMISSION_GROUP_NOTIFICATION_SOUND:
                {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
            }

            // Cleared only after the direct run; the asynchronous paths clear these in
            // onRequestPermissionsResult or in the dialog callbacks.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }


    /**
     * On return from the write-settings screen the result code is ignored and canWrite is checked
     * again; if granted and an action is pending, the chain continues with the storage permission
     * check, otherwise the pending action is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_TO_WRITE_SETTINGS:
            {
              if (canWriteSettings())
                {
                    if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1))
                    {
                        checkStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons. Play hands the playlist to the service and asks it to play the
   * current index, or 0 without a playlist; Pause and Stop reach the service only when bound.
   * Previous and Next go to the service when it plays this playlist, else they move the playlist's
   * own current index and redraw the list.
   */
  public void onClick(View view)
  {
      Intent serviceIntent;
    if (view!=null)
    {
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.selberia.radiotegal.extra.TRACK_INDEX", (playlist !=  null)?playlist.getCurrentIndex():0);
                serviceIntent.putExtra("com.selberia.radiotegal.extra.PLAYER_TYPE", 2);
                startService(serviceIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            return;
        }
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            return;
        }
        if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }
        if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
            return;
        }
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
        // new mode; a stored ONE_TRACK, for example, becomes ALL_TRACKS.
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                }
            }
        }
    }
  }

    /**
     * The item id carries the row position and the group id the action; an item id of -1 and
     * unknown groups go to the superclass. Handled groups return true even when nothing could be
     * done.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            switch (groupId)
            {
                case AUDIO_CONTEXT_SHARE:
                {
                    if (showShare)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // The text is sent as plain text with ACTION_SEND; a missing item
                                // or playlist gives a toast and no intent.
                                String description = getTrackDescription(audioItem);
                                if (description.length() == 0)
                                {
                                    String notice = ActivityTitles.get(this, activityIndex);
                                    description = getString(R.string.listening_to, notice);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case AUDIO_CONTEXT_SET_RINGTONE:
                {
                    // Setting a sound needs write-settings access and then the storage permission.
                    // With write access already present the storage check runs now; otherwise
                    // requestWriteSettings runs and onActivityResult resumes the chain.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(PENDING_PERMISSION_GROUP_RINGTONE, itemId);
                            return true;
                        }
                        requestWriteSettings(PENDING_PERMISSION_GROUP_RINGTONE, itemId);
                    }
                    return true;
                }
                case AUDIO_CONTEXT_SET_ALARM_SOUND:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(PENDING_PERMISSION_GROUP_ALARM_SOUND, itemId);
                            return true;
                        }
                        requestWriteSettings(PENDING_PERMISSION_GROUP_ALARM_SOUND, itemId);
                    }
                    return true;
                }
                case AUDIO_CONTEXT_SET_NOTIFICATION_SOUND:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(PENDING_PERMISSION_GROUP_NOTIFICATION_SOUND, itemId);
                            return true;
                        }
                        requestWriteSettings(PENDING_PERMISSION_GROUP_NOTIFICATION_SOUND, itemId);
                    }
                    return true;
                }
                case AUDIO_CONTEXT_PAUSE:
                {
                    // Pause and Stop act only when the chosen row is the current item of the
                    // playlist the service plays; caching is switched on for the service before
                    // the intent is sent.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlaying = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(itemId))
                        {
                            isPlaying = true;
                        }

                        if (isPlaying)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                }
                case AUDIO_CONTEXT_STOP:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlaying = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(itemId))
                        {
                            isPlaying = true;
                        }

                        if (isPlaying)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                }
                case AUDIO_CONTEXT_REWIND:
                {
                    // Rewind on the current row seeks the player to 0 and clears saved progress;
                    // on any other row only the saved progress is cleared. Either way the list is
                    // redrawn.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlaying = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(itemId))
                        {
                            isPlaying = true;
                        }

                        boolean updated = false;
                        if (isPlaying)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);

                            updated = true;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case AUDIO_CONTEXT_DOWNLOAD_AND_PLAY:
                {
                    // Download and play gives the cache service a PendingIntent for the play
                    // intent as its autoplay target. When the cache service is not bound yet, the
                    // same request goes out as a DOWNLOAD intent carrying AUTOPLAY and
                    // AUTOPLAY_INTENT extras.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are ignored without a
                        // message.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.isLiveStream()))
                        {
                            Intent serviceIntent;
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(Podcast21009.this, playlist, itemId, audioItem.title, requestCode);
                            if (playIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    serviceIntent = new Intent("com.selberia.radiotegal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra(FROM_URI, audioItem.uri);
                                    serviceIntent.putExtra(AUTOPLAY, true);
                                    serviceIntent.putExtra(AUTOPLAY_INTENT, playIntent);
                                    startService(serviceIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();

                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            }

                        }
                    }
                    return true;
                }
                case AUDIO_CONTEXT_DOWNLOAD:
                {
                    // Without a bound cache service the download is requested by intent with
                    // AUTOPLAY false.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.isLiveStream()))
                        {
                            Intent serviceIntent;
                            if (audioCacheService == null)
                            {
                                serviceIntent = new Intent("com.selberia.radiotegal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(FROM_URI, audioItem.uri);
                                serviceIntent.putExtra(AUTOPLAY, false);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }

                        }
                    }
                    return true;
                }
                case AUDIO_CONTEXT_CANCEL:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                case AUDIO_CONTEXT_STREAM:
                case AUDIO_CONTEXT_PLAY:
                {
                    playTrack(itemId);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();

                    return true;
                }
                // The row is remembered and the progress dialog (3) shown; onPrepareDialog then
                // starts the matching info loader.
                case AUDIO_CONTEXT_GET_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case AUDIO_CONTEXT_DELETE:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            Intent serviceIntent;
                            if (audioCacheService == null)
                            {
                                serviceIntent = new Intent("com.selberia.radiotegal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(FROM_URI, audioItem.uri);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    return true;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

  /**
   * Sets up the list, restores saved dialog and refresh state, then obtains the playlist: it waits
   * for the manager when that is already busy, loads the saved JSON when the playlist is
   * expandable, and otherwise builds it directly from resources. It finishes by loading the banner
   * ad and recording the display rotation.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager=LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast21009_activity_title);
    recyclerView=(RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

      // activityIndex is the position of this class in activity_000_classes, matched as the
      // package plus "." plus the entry. For example, the entry "Podcast21009" matches
      // com.selberia.radiotegal.Podcast21009. The index stays -1 when there is no match.
      if (activityIndex == -1)
    {
        String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);

        String activityClassName = getClass().getName();
        String packagePrefix;
        packagePrefix=getPackageName() + ".";
        int index = -1;

          int length = activityClasses.length;
          int i = 0;

          while (i < length)
        {

              if (activityClassName.equals(packagePrefix + activityClasses[i])) {
                  index=i;
                  break;
              }

            i++;
        }
        activityIndex=index;
    }

    boolean pendingTrackInfo = false;
      // Restored values come before the playlist decision below, which depends on showingTrackInfo
      // and on a pending track item.
      if (savedInstanceState != null)
      {
          showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);

          lastBadHtml=savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);

        pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
          if (pendingTrackItem != null)
          {
              pendingTrackInfo = true;
          }
          trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
          trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
          trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
          trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
          trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
          trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

        trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
        statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
          // Restored status text goes straight back into the title view.
          if (statusText != null)
              setStatusText(statusText);

        refreshing = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
        needsRefreshAction =savedInstanceState.getBoolean(BUNDLE_NEEDS_REFRESH_ACTION);
        playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
    }

      Intent intent = getIntent();
      if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
        intent.getBooleanExtra("fromNotification", false);
    }
      playFirstOnLoad = false;
      Playlist.Expander expander;
      // No new load or expansion starts while the manager is busy; the running job's result
      // arrives through PlaylistManagerReceiver.
      if (!Podcast21009_PlaylistManager.isLoadingOrExpanding(this))
      {
          playlistExpandable = Playlist.isExpandable(this);
          if (playlistExpandable)
          {
              needsRefreshAction = true;
              if ((!showingTrackInfo) && (!pendingTrackInfo))
              {
                  // One day is passed as the maximum age of the saved playlist.
                  loadPlaylist(DateUtils.DAY_IN_MILLIS);
              }
              else
              {
                  // A track-info dialog is being restored, so the load is requested with 0 as
                  // maximum age instead of one day.
                  loadPlaylist(0L);
              }
          }
          else
          {
              // A non-expandable playlist is built in place from podcast_playlist_0 with manual
              // order and repeat off; expandPlaylist uses the same settings for its template.
              expander = new Playlist.Expander(Podcast21009.this);
              expander.path = "Podcast21009/podcast_playlist_0";
              expander = expander.initialize(Podcast21009.this);
              expander.sortOrder = Playlist.SortOrder.MANUAL;
              expander.shuffleMode = getShuffleMode();
              expander.repeatMode = Playlist.RepeatMode.OFF;
              expander.detailActivity = "com.selberia.radiotegal.Podcast21009_Episode";
              playlist = expander.build();
              refreshAdapter();
          }

      }
      else
      {
          // On a fresh start the flags come from Playlist.isExpandable; after recreation the
          // bundle values read above are kept.
          if (savedInstanceState == null)
          {
              needsRefreshAction = Playlist.isExpandable(this);
              playlistExpandable = needsRefreshAction;
          }
          if (Podcast21009_PlaylistManager.isExpanding(this))
          {
              startRefreshSpinner();
          }
      }
      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout innerContainer=(LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(Podcast21009.this, innerContainer);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
    {
      lastRotation=display.getRotation();
    }
  }

  /**
   * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress shown while
   * info loads. onCreateDialog runs once per id until removeDialog, and onPrepareDialog fills the
   * content each time it shows; trackInfoView is kept so onPrepareDialog and onSaveInstanceState
   * can reach its views.
   */
  protected Dialog onCreateDialog(int dialogId)
  {
    ProgressDialog progressDialog;
      DialogInterface.OnCancelListener cancelListener;
    switch (dialogId)
    {
    case 2:
        trackInfoView = LayoutInflater.from(Podcast21009.this).inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder=new AlertDialog.Builder(Podcast21009.this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        return builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo=false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
          {
          showingTrackInfo=false;
          }
        }).create();

    case 3:
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        cancelListener = new DialogInterface.OnCancelListener()
      {
          public void onCancel(DialogInterface dialog)
        {
            // Cancelling stops the loader with interruption and removes the dialog so the next
            // request builds a new one.
            if (trackInfoLoader != null)
            {
                trackInfoLoader.cancel(true);
                trackInfoLoader = null;
                pendingTrackItem = null;
                removeDialog(3);
          }
        }
        };
        progressDialog.setOnCancelListener(cancelListener);
        return progressDialog;

      default:
      return super.onCreateDialog(dialogId);
    }
  }

  /**
   * The share item goes on the action bar with an icon when showShareAction is set, else it is
   * removed. The refresh item stays only when needsRefreshAction is set, and a spinner requested
   * before the menu existed starts now.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
   MenuInflater inflater=getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu,menu);
      if (showShareAction)
      {
          MenuItem shareItem = menu.findItem(R.id.share);
          if (shareItem != null)
          {
              shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
              shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
      }
      else
      {
          menu.removeItem(R.id.share);
      }
      if (needsRefreshAction)
    {
      refreshMenuItem=menu.findItem(R.id.refresh);
      if (refreshing)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem=null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

    public void onDelayedAdLoad()
  {
      super.onDelayedAdLoad();
      LinearLayout innerContainer=(LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(Podcast21009.this, innerContainer);
  }

  public void onDestroy()
  {
    if (trackInfoLoader!=null)
      {
          trackInfoLoader.cancel(true);
          trackInfoLoader = null;
      }
    pendingTrackItem=null;
    audioService=null;
    super.onDestroy();
  }

  /**
   * Handles the toolbar items; anything left unhandled goes to the superclass.
   */
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
      Intent audioSettingsIntent;
      boolean handled = false;

      switch (menuItem.getItemId())
    {
    case R.id.preferences:
        audioSettingsIntent = new Intent(Podcast21009.this,PodcastPreferences.class);
        startActivity(audioSettingsIntent);
        handled=true;
        break;

    case R.id.share:
        // Share text prefers the service's now-playing text plus the current item's uri, e.g. now
        // playing "X" gives listening_to("X"), a space and the uri; a now-playing text equal to
        // no_track is skipped. Without a current track it uses the playlist's current item, and
        // with nothing at all the activity title.
        String description="";

        if ((audioService != null) && (audioService.hasCurrentTrack()))
        {
            String nowPlaying = audioService.getNowPlayingText();
            if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
            {
                description = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
                if (description.length() > 0)
                {
                    description += " ";
                }
                description += audioItem.uri;
            }
        }
        else if ((playlist!=null) && (playlist.getCurrentIndex()!=-1))
        {
            description=getTrackDescription(playlist.getCurrentItem());
        }

        if (description.length()==0)
        {
            String notice= ActivityTitles.get(this, activityIndex);
            description=getString(R.string.listening_to,notice);
        }

        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,description);
        startActivity(intent);
        handled=true;
        break;

    case R.id.refresh:
        // The scroll position is saved before the expansion rebuilds the list.
        saveListState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled=true;
        break;

    case R.id.goto_current_track:
    {
      // Opens the detail screen of the current track only when the service plays this playlist and
      // a track is current; otherwise a toast says there is none.
      if ((playlist!=null) && (audioService!=null))
      {
          boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
        int currentTrackIndex=playlist.getCurrentIndex();
          if (isPlaying && (currentTrackIndex != -1))
          {
              Intent currentTrackIntent = new Intent(this, Podcast21009_Episode.class);
              currentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              currentTrackIntent.putExtra("TRACK_INDEX", currentTrackIndex);
              Podcast21009_PlaylistManager.setCurrentPlaylist(playlist);
              startActivity(currentTrackIntent);
              handled=true;
              break;
          }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled=true;
      break;
    }
    case R.id.shuffle_mode_on:
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      break;
    case R.id.shuffle_mode_off:
        Playlist.ShuffleMode shuffleMode1 = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    case R.id.repeat_mode_off:
    {
        // Repeat items need a playlist; without one they stay unhandled and reach the superclass.
        if (playlist != null)
      {
          setRepeatMode(Playlist.RepeatMode.OFF,null);
        handled=true;
      }
    }
    break;

    case R.id.repeat_mode_single:
        {
        if (playlist != null)
      {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
          handled=true;
      }
      }
      break;

    case R.id.repeat_mode_all:
        {
        if (playlist != null)
      {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
          handled=true;
      }
    }
        break;

    case R.id.stop:
    {
    if (audioService!=null)
    {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
    }
        handled=true;

    }
  break;
    }
      if (!handled)
      {
          handled = super.onOptionsItemSelected(menuItem);
      }

      return handled;
  }

  /**
   * Saves scroll position and player state each time the screen leaves the foreground.
   */
  public void onPause()
  {
   super.onPause();
    saveListState();
    retainingInstance=false;
  }


  /**
   * For dialog 2 each section shows only when its field is non-empty, and the saved scroll offset
   * is applied in a posted runnable so it runs after layout. For dialog 3 the pending item picks
   * the loader: a Shoutcast loader for live streams, an asset loader for bundled items and a
   * remote loader otherwise.
   */
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
   super.onPrepareDialog(dialogId,dialog);
    if (dialogId==2)
    {
          if (showingTrackInfo && (trackInfoView != null))
          {
        TextView titleTextView=(TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView!=null)
        {
          String text=(trackInfoTitle!=null) && (trackInfoTitle.length()>0)?trackInfoTitle:getString(R.string.track_has_no_title);

          titleTextView.setText(text);
        }
        View artistHeadingView=trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView=trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView=(TextView)trackInfoView.findViewById(R.id.artist_text);

        int artistVisibility=View.GONE;
        if ((trackInfoArtist!=null)&&(trackInfoArtist.length()>0))
        {
            artistVisibility = View.VISIBLE;
        }
        if (artistHeadingView!=null)
            artistHeadingView.setVisibility(artistVisibility);
        if (artistLineView!=null)
            artistLineView.setVisibility(artistVisibility);
        if (artistTextView!=null)
        {
            if (artistVisibility==View.VISIBLE)
                artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(artistVisibility);
        }

        View albumHeadingView=trackInfoView.findViewById(R.id.album_heading);
        View albumLineView=trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView=(TextView)trackInfoView.findViewById(R.id.album_text);

        int albumVisibility=View.GONE;
        if ((trackInfoAlbum!=null)&&(trackInfoAlbum.length()>0))
        {
            albumVisibility = View.VISIBLE;
        }
        if (albumHeadingView!=null)
            albumHeadingView.setVisibility(albumVisibility);
        if (albumLineView!=null)
            albumLineView.setVisibility(albumVisibility);
        if (albumTextView!=null)
        {
            if (albumVisibility==View.VISIBLE)
                albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(albumVisibility);
        }

        View yearHeadingView=trackInfoView.findViewById(R.id.year_heading);
        View yearLineView=trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView=(TextView)trackInfoView.findViewById(R.id.year_text);

        int yearVisibility=View.GONE;
        if ((trackInfoYear!=null)&&(trackInfoYear.length()>0))
        {
            yearVisibility = View.VISIBLE;
        }
        if (yearHeadingView!=null)
            yearHeadingView.setVisibility(yearVisibility);
        if (yearLineView!=null)
            yearLineView.setVisibility(yearVisibility);
        if (yearTextView!=null)
        {
            if (yearVisibility==View.VISIBLE)
                yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(yearVisibility);
        }

        View shoutcastHeadingView=trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView=trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        int shoutcastVisibility=View.GONE;
        if ((trackInfoShoutcast!=null)&&(trackInfoShoutcast.length()>0))
        {
            shoutcastVisibility = View.VISIBLE;
        }
        if (shoutcastHeadingView!=null)
            shoutcastHeadingView.setVisibility(shoutcastVisibility);
        if (shoutcastLineView!=null)
            shoutcastLineView.setVisibility(shoutcastVisibility);
        if (shoutcastTextView!=null)
        {
            if (shoutcastVisibility==View.VISIBLE)
                shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(shoutcastVisibility);
        }

        View descriptionHeadingView=trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView=trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView=(TextView)trackInfoView.findViewById(R.id.description_text);

        int descriptionVisibility=View.GONE;
        if ((trackInfoDescription!=null) && (trackInfoDescription.length()>0))
        {
            descriptionVisibility = View.VISIBLE;
        }
        if (descriptionHeadingView!=null)
            descriptionHeadingView.setVisibility(descriptionVisibility);
        if (descriptionLineView!=null)
            descriptionLineView.setVisibility(descriptionVisibility);
        if (descriptionTextView!=null)
        {
            if (descriptionVisibility==View.VISIBLE)
            {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(descriptionVisibility);
            final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
            {
              scrollView.post(new Runnable()
                {
                      public final void run()
                  {
                      scrollView.scrollTo(0, trackInfoScrollY);
                  }
            });
            }
            }
            else
                descriptionTextView.setVisibility(descriptionVisibility);
        }

      }
    }
    else if (dialogId==3)
    {
          if (pendingTrackItem != null)
          {
              final AudioItem audioItem = pendingTrackItem;
              // A live stream whose uri equals lastBadHtml skips the Shoutcast request and shows
              // the dialog without listener data.
              if (audioItem.isLiveStream())
              {
                  if (isDifferentFromLastHtml(audioItem.uri))
                  {
                      pendingTrackItem = audioItem;
                      ShoutcastInfoLoader shoutcastInfoLoader = new ShoutcastInfoLoader(new ShoutcastInfoLoader.Listener()
                      {
                          public void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo)
                          {
                              showTrackInfo(audioItem, shoutcastInfo);
                          }
                      });
                      trackInfoLoader = shoutcastInfoLoader;
                      shoutcastInfoLoader.execute(new String[]{audioItem.uri});
                      return;
                  }
                  showTrackInfo(audioItem, ShoutcastInfo.empty());
                  return;
              }
              else
              {
                  pendingTrackItem = audioItem;
                  TrackInfoLoader.Listener trackInfoLoaderFinishedListener = new TrackInfoLoader.Listener()
                  {
                      public void onTrackInfoLoaded(String title, String album, String artist, String year)
                      {
                          trackInfoLoader = null;
                          pendingTrackItem = null;
                          removeDialog(3);
                          // An empty or missing loaded title falls back to the item's own title;
                          // the Shoutcast section is blanked for these items.
                          trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                          trackInfoAlbum = album;
                          trackInfoArtist = artist;
                          trackInfoYear = year;
                          trackInfoShoutcast = "";
                          trackInfoDescription = audioItem.description;
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;
                          showDialog(2);
                      }
                  };
                  if (audioItem.isBundled())
                  {
                      trackInfoLoader = new AssetInfoLoader(trackInfoLoaderFinishedListener);
                      try
                      {
                          // Bundled items are opened from assets under the playlist folder when
                          // one is set, e.g. folder "f" and uri "a.mp3" give "f/a.mp3". If the
                          // asset cannot be opened, the dialog is shown without loaded tags
                          // through the handler.
                          String filePath = audioItem.uri;
                          String folder = playlist.folder;
                          if ((folder != null) && (!"".equals(folder)))
                          {
                              filePath = folder + "/" + filePath;
                          }
                          AssetFileDescriptor fd = getAssets().openFd(filePath);
                          trackInfoLoader.execute(new AssetFileDescriptor[]{fd});

                      }
                      catch (IOException ex)
                      {
                          ex.printStackTrace();
                          trackInfoLoader = null;
                          pendingTrackItem = null;
                          if (handler != null)
                              handler.post(new Runnable()
                              {
                                  public void run()
                                  {
                                      showTrackInfo(audioItem, ShoutcastInfo.empty());
                                  }
                              });

                      }
                  } else {
                      trackInfoLoader = new RemoteInfoLoader(trackInfoLoaderFinishedListener);
                      trackInfoLoader.execute(new String[]{audioItem.uri});

                  }
              }
              return;
          }
          // Without a pending item the progress dialog is removed in a posted runnable instead of
          // loading anything.
          if (handler != null)
          {
              handler.post(new Runnable()
              {
                  public void run()
                  {
                      removeDialog(3);
                  }
              });
          }
      }

  }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The item is shown only when the service plays this playlist and a track is current.
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null)
        {
            boolean enabled = false;
            if (playlist != null)
            {
                boolean isPlaying = false;
                if (audioService != null)
                {
                    isPlaying = playlist.isSameAs(audioService.getPlaylist());

                    int currentTrackIndex = playlist.getCurrentIndex();
                    if ((isPlaying) && (currentTrackIndex != -1))
                    {
                        enabled = true;
                    }
                }
            }
            gotoCurrentItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the pending group values 1 to 3; only the first result is checked
     * because a single permission is requested. The pending action is cleared afterwards in every
     * case, including codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_TO_SET_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_TO_SET_ALARM_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            case PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

  /**
   * For an expandable playlist the manager's saved status decides: EXPANDED starts a new
   * expansion, SAVED reloads the file with a one-day maximum age, and any other status does
   * nothing. AdManager is reset first.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
    AdManager.reset();
    PlaylistStatus status=Podcast21009_PlaylistManager.readStatus(this);
    if (status== PlaylistStatus.EXPANDED)
    {
          expandPlaylist();
    }
    else if (status== PlaylistStatus.SAVED)
    {
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onResume()
  {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
   // Marks that the instance is being retained across a configuration change; onPause clears it.
   retainingInstance=true;
      return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog view and saved only while the track-info dialog
   * shows; otherwise onCreate falls back to 0.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem!=null)
    {
      outState.putParcelable(BUNDLE_GETTING_TRACK_INFO,pendingTrackItem);
     }
      outState.putString(BUNDLE_LAST_BAD_HTML,lastBadHtml);
      outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO,showingTrackInfo);

    if (showingTrackInfo)
    {
        View scrollView;
        if (trackInfoView != null)
        {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
    }
      outState.putString(BUNDLE_TRACK_INFO_TITLE,trackInfoTitle);
      outState.putString(BUNDLE_TRACK_INFO_ALBUM,trackInfoAlbum);
      outState.putString(BUNDLE_TRACK_INFO_ARTIST,trackInfoArtist);
      outState.putString(BUNDLE_TRACK_INFO_YEAR,trackInfoYear);
      outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST,trackInfoShoutcast);
      outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION,trackInfoDescription);

      outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY,refreshing);
      outState.putBoolean(BUNDLE_NEEDS_REFRESH_ACTION, needsRefreshAction);
      outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE,playlistExpandable);
      outState.putString(BUNDLE_STATUS_TEXT,statusText);
  }

    /**
     * Binds AudioService and AudioCacheService at most once per start and registers the four local
     * receivers. The cache service is started before binding so it keeps running after onStop
     * unbinds; AudioService is only bound with BIND_AUTO_CREATE.
     */
    public void onStart()
  {
    super.onStart();
    playerType=PodcastPreferences.getDefaultPlayMode(this);
    seekBar=(SeekBar)findViewById(R.id.seekbar);
      if (!serviceBound && !serviceBindRequested)
      {
          serviceBindRequested = true;
          Intent startIntent = new Intent("com.selberia.radiotegal.audio.action.START", null, this, AudioService.class);
          startIntent.putExtra("com.selberia.radiotegal.extra.PLAYER_TYPE", 2);
          bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBindRequested)
      {
          cacheBindRequested = true;

          Intent startIntent = new Intent("com.selberia.radiotegal.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
          startService(startIntent);
          // BIND_IMPORTANT asks the system to treat the cache service as being as important as
          // this client.
          bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (cacheBound && (audioCacheService != null))
      {
          // When the cache binding is still in place, the same file switch and merge run here as
          // in onServiceConnected.
          audioCacheService.switchFile(CACHE_FILENAME);
          audioCacheService.mergeAndDelete("Podcast21009_cache.dat");
      }

      IntentFilter audioCacheFilter;
      // Each receiver is registered only while its field is null; onStop unregisters and resets
      // it, so one registration exists per start.
      if (audioCacheReceiver == null)
      {
          audioCacheFilter = new IntentFilter("com.selberia.radiotegal.AudioCache.broadcast.DOWNLOADED");
          audioCacheFilter.addAction("com.selberia.radiotegal.AudioCache.broadcast.STATUS_CHANGE");
          audioCacheFilter.addAction("com.selberia.radiotegal.AudioCache.broadcast.ALREADY_IN_CACHE");
          audioCacheFilter.addAction("com.selberia.radiotegal.AudioCache.broadcast.DELETED");
          audioCacheFilter.addAction("com.selberia.radiotegal.AudioCache.broadcast.LOADED");
          audioCacheFilter.addAction("com.selberia.radiotegal.AudioCache.broadcast.CANCELLED");
          audioCacheFilter.addAction("com.selberia.radiotegal.AudioCache.broadcast.ERROR");
          audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
          audioCacheReceiver=new AudioCacheServiceReceiver();
          if (audioCacheReceiver != null)
              localBroadcastManager.registerReceiver(audioCacheReceiver,audioCacheFilter);
      }

    IntentFilter audioServiceFilter;
      if (audioServiceReceiver==null)
      {
          audioServiceFilter = new IntentFilter("com.selberia.radiotegal.broadcast.STATE_CHANGED");
          audioServiceFilter.addAction("com.selberia.radiotegal.broadcast.NOW_PLAYING_TEXT_CHANGED");
          audioServiceFilter.addAction("com.selberia.radiotegal.broadcast.POSITION_CHANGED");
          audioServiceFilter.addAction("com.selberia.radiotegal.broadcast.TRACK_CHANGED");
          audioServiceFilter.addAction("com.selberia.radiotegal.broadcast.ERROR");
          audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
          audioServiceReceiver=new AudioServiceReceiver();
          if (audioServiceReceiver != null)
              localBroadcastManager.registerReceiver(audioServiceReceiver,audioServiceFilter);
      }
      IntentFilter setRingtoneFilter;
      if (setRingtoneReceiver==null)
      {
          setRingtoneFilter = new IntentFilter("com.selberia.radiotegal.SetRingtoneService.RINGTONE_SET");
          setRingtoneFilter.addAction("com.selberia.radiotegal.SetRingtoneService.ERROR");
          setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
          setRingtoneReceiver=new SetRingtoneReceiver();
          if (setRingtoneReceiver != null)
              localBroadcastManager.registerReceiver(setRingtoneReceiver,setRingtoneFilter);
      }

      IntentFilter playlistManagerFilter;
      if (playlistManagerReceiver==null)
      {
          playlistManagerFilter = new IntentFilter("com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistManagerFilter.addAction("com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistManagerFilter.addAction("com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistManagerFilter.addAction("com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistManagerFilter.addAction("com.selberia.radiotegal.Podcast21009.PlaylistManager.broadcast.ERROR");
          playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver=new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null)
              localBroadcastManager.registerReceiver(playlistManagerReceiver,playlistManagerFilter);
      }
        }

      /**
       * Makes trackIndex current and asks the service to play it, seeking to the progress saved by
       * the cache service when that is 0 or more. The item comes from the adapter, so nothing
       * plays before the adapter exists, and nothing plays while the service is unbound. When
       * serviceBound is false, the play intent is also used to bind.
       */
      private void playTrack(int trackIndex)
      {
          if (playlist != null)
          {
              playlist.setCurrentIndex(trackIndex);
          }

          AudioItem audioItem = null;
          EpisodeAdapter adapter=(EpisodeAdapter)recyclerView.getAdapter();
          if (adapter != null)
              audioItem = adapter.getItem(trackIndex);

          if (audioItem != null)
          {
              if (audioService != null)
              {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
                  audioService.setCacheEnabled(true);
                  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra(TRACK_INDEX, trackIndex);
                  if (audioCacheService != null)
                  {
                      int progress = audioCacheService.getProgress(audioItem.uri);
                      if (progress >= 0)
                          intent.putExtra("com.selberia.radiotegal.extra.SEEK_TO", progress);
                  }
                  startService(intent);

                  trackTitleView=null;

                  if (!serviceBound)
                  {
                      serviceBindRequested = true;
                      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                  }

              }
          }
      }

      // Hands the playlist to the audio service, keeping the current track where the service already plays it
      private void syncWithService(Playlist newPlaylist)
      {
          // When the shown playlist differs from the service's by any compared field but the
          // service's isSameAs the new one, the current track is re-located. The service's own
          // index is kept when its item is still the playing one; otherwise the playing item is
          // searched in the new list by equals and then by uri. For example, a service index of -1
          // with the playing item at index 4 of the new list makes 4 current. A service playing an
          // unrelated playlist is left untouched.
          if ((audioService != null) && (newPlaylist != null))
          {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (servicePlaylist != null)
              {
                  Playlist.init();
                  Playlist currentPlaylist = playlist;
                  boolean samePlaylist = true;
                  if (currentPlaylist != servicePlaylist)
                  {
                      if (currentPlaylist instanceof Playlist)
                      {
                          if (!ObjectUtils.equal(servicePlaylist.sortOrder, currentPlaylist.sortOrder)
                              || !ObjectUtils.equal(servicePlaylist.playlistId, currentPlaylist.playlistId)
                              || !ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source)
                              || !ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                              || !ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                              || !ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
                              || !ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                              || !ObjectUtils.equal(servicePlaylist.title, currentPlaylist.title)
                              || !ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
                              || !ObjectUtils.equal(servicePlaylist.detailActivity, currentPlaylist.detailActivity))
                          {
                              samePlaylist = false;
                          }
                      }
                      else
                      {
                          samePlaylist = false;
                      }
                  }
                  if (!samePlaylist)
                  {
                      if (!servicePlaylist.isSameAs(newPlaylist))
                      {
                          return;
                      }
                      int trackIndex = servicePlaylist.getCurrentIndex();
                      // An index of -1, or another item at the service's index, means the
                      // service's cursor no longer points at what it plays.
                      if ((trackIndex == -1) || !servicePlaylist.getItem(trackIndex).isSameAs(audioService.getCurrentItem()))
                      {
                          AudioItem currentItem = audioService.getCurrentItem();
                          trackIndex = -1;
                          if (currentItem != null)
                          {
                              if (newPlaylist.items != null)
                              {
                                  int size = newPlaylist.items.size();
                                  for (int i = 0; i < size; i++)
                                  {
                                      if (currentItem.equals(newPlaylist.items.get(i)))
                                      {
                                          trackIndex = i;
                                          break;
                                      }
                                  }
                              }
                              if (trackIndex == -1)
                              {
                                  trackIndex = newPlaylist.indexOf(currentItem.uri);
                              }
                          }
                      }
                      if (newPlaylist.isValidIndex(trackIndex))
                      {
                          newPlaylist.setCurrentIndex(trackIndex);
                      }
                  }
                  // The player state is copied from the service whenever the service has a
                  // playlist, even when nothing else changed.
                  newPlaylist.playerState = audioService.getPlayerState();
              }
              audioService.setPlaylist(newPlaylist);
              audioService.playerType = 2;
          }
      }

      /**
       * Builds "podcast_event" from the screen type.
       */
      private static String getAnalyticsEvent()
      {
          String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
      }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * sync task, unbinds both services and unregisters every receiver. The adapter loses its cache
   * controller and the cache state is saved before audioCacheService is cleared, and cached views
   * are dropped so they are looked up again on the next start.
   */
  public void onStop()
  {
      super.onStop();

      if (playlistExpandable && !Podcast21009_PlaylistManager.isSavingOrExpanding(this))
      {
          savePlaylist();
      }
      if (cacheSyncTask!=null)
      {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
      }
      if (serviceBound || serviceBindRequested)
      {
          unbindService(audioServiceConnection);
          serviceBound = false;
          serviceBindRequested = false;
      }

    EpisodeAdapter adapter=(EpisodeAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
          adapter.setCacheController(null);
      }
      AudioCacheService.requestSave(this, audioCacheService);
      if (cacheBound || cacheBindRequested)
      {
          unbindService(cacheServiceConnection);
          cacheBound = false;
          cacheBindRequested = false;
          audioCacheService = null;
      }
    if (audioCacheReceiver !=null)
    {
          localBroadcastManager.unregisterReceiver(audioCacheReceiver);
          audioCacheReceiver = null;
    }
    if (audioServiceReceiver!=null)
    {
          localBroadcastManager.unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
    }
    if (setRingtoneReceiver!=null)
    {
          localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
          setRingtoneReceiver = null;
    }
        if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
    }
      trackTitleView = null;
    seekBar=null;
      stopRefreshSpinner();
  }

  /**
   * Flips the elapsed-time view between visible and invisible on each run; BlinkController decides
   * when runs happen.
   */
  private BlinkController blinkTask = new BlinkController(new Runnable()
  {
        public void run()
    {
      if (currentTimeView !=null)
      {
      if (timeVisible)
        currentTimeView.setVisibility(View.VISIBLE);
      else
        currentTimeView.setVisibility(View.INVISIBLE);
      timeVisible=!timeVisible;
      }
    }
  });

  /**
   * Copies the service position to the seek bar and elapsed time, showing "0:00" when the position
   * is -1, and posts itself again every 1000 ms while the service plays. It stops once playback
   * stops, the seek bar is gone or the service is unbound.
   */
  private Runnable progressUpdater = new Runnable()
  {
        public void run()
    {
      int position;
        if (audioService != null)
        {
            if (seekBar != null)
            {
                position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
                else
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }
  };

  /**
   * On connection the cache service is switched to audio_cache.dat with the per-screen file merged
   * in, caching is turned on for the player if it plays this playlist, the adapter gets the
   * service as cache controller, and a sync pass starts.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound=true;

        audioCacheService.switchFile(CACHE_FILENAME);
        audioCacheService.mergeAndDelete("Podcast21009_cache.dat");

        if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
      {
            audioService.setCacheEnabled(true);
      }

      EpisodeAdapter adapter=(EpisodeAdapter)recyclerView.getAdapter();
      if (adapter!=null)
          adapter.setCacheController(audioCacheService);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute(new Void[0]);
      }

    }

        // Only the bound flag and the adapter's controller are cleared; audioCacheService keeps
        // its value until onStop.
        public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheBound=false;

      audioSource=null;
      EpisodeAdapter adapter=(EpisodeAdapter)recyclerView.getAdapter();
      if (adapter!=null)
          adapter.setCacheController(null);

    }
  };

    /**
     * Adopts the service's playlist when it isSameAs the shown one, so the list shows the
     * service's live current track; gives the shown playlist to a service with none or an empty
     * one; leaves a service playing another playlist alone. A sync pass and any pending autoplay
     * follow, with autoPlayTrack taking precedence over playFirstOnLoad.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound=true;

        if ((playlist != null)&&(audioService!=null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
                boolean isProbablySame = Podcast21009.this.playlist.isSameAs(servicePlaylist);
                if (isProbablySame)
                {
                    Podcast21009.this.playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    EpisodeAdapter adapter=(EpisodeAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                       adapter.setPlaylist(servicePlaylist);
                }
            } else
                {
                    audioService.setPlaylist(Podcast21009.this.playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }


                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute(new Void[0]);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }

                else if (playFirstOnLoad)
                {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
        }
        // The menu is rebuilt on every connection so the go-to-current-track item reflects the
        // service.
        supportInvalidateOptionsMenu();
    }

        public final void onServiceDisconnected(ComponentName componentName)
    {
      serviceBound=false;

    }
  };

  protected void onToolbarSwatchReady(int color, int type)
  {
    // A colour of -1 is ignored, keeping the previous value.
    if (color!=-1)
      toolbarColor=color;
  }

  protected void onUserLeaveHint()
  {
  }

  /**
   * The whole screen uses the audio_main layout.
   */
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

        /**
         * Publishes a template playlist with the same path and settings as onCreate's direct
         * build, then asks the manager to fill it from four parallel resource arrays of files,
         * titles, descriptions and types and to save the result to Podcast21009_playlist.json. The
         * outcome returns as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and either one
         * stops the spinner started here.
         */
        private void expandPlaylist()
    {
        Intent intent = new Intent("com.selberia.radiotegal.Podcast21009.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21009_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Podcast21009/podcast_playlist_0";
        expander.sortOrder = Playlist.SortOrder.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivity = "com.selberia.radiotegal.Podcast21009_Episode";
        Podcast21009_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selberia.radiotegal.PlaylistManager.extra.FILES_RES_ID",R.array.Podcast21009_track_files);
        intent.putExtra("com.selberia.radiotegal.PlaylistManager.extra.TITLES_RES_ID",R.array.Podcast21009_track_titles);
        intent.putExtra("com.selberia.radiotegal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Podcast21009_track_descriptions);
        intent.putExtra("com.selberia.radiotegal.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Podcast21009_track_types);

        intent.putExtra("com.selberia.radiotegal.PlaylistManager.extra.FILENAME", "Podcast21009_playlist.json");
        intent.putExtra("com.selberia.radiotegal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache
     * controller, then restores the scroll position. With playlist and service ready it runs any
     * pending autoplay: a track plays when the service is stopped, or paused on another playlist.
     * For example, autoPlayTrack 2 while the service is paused on this same playlist plays
     * nothing, yet both autoplay flags are cleared.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter()==null)
        {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
        }
        else
        {
            EpisodeAdapter adapter=((EpisodeAdapter)recyclerView.getAdapter());
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            boolean isMatch = false;
            if (autoPlayTrack >= 0)
            {
                isMatch = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped())|| (audioService.isPaused() && !isMatch))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstOnLoad = false;
                return;
            }

            if (!playFirstOnLoad)
                return;

            isMatch = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped()) ||(audioService.isPaused() && !isMatch))
            {
                playTrack(0);
            }
            playFirstOnLoad = false;
        }
    }

        /**
         * Asks the manager to read Podcast21009_playlist.json with maxAgeMillis as maximum age;
         * the result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which the
         * receiver expands instead.
         */
        private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.selberia.radiotegal.Podcast21009.PlaylistManager.action.LOAD", null, this, Podcast21009_PlaylistManager.class);

        intent.putExtra("com.selberia.radiotegal.PlaylistManager.extra.FILENAME", "Podcast21009_playlist.json");
        intent.putExtra("com.selberia.radiotegal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
}
