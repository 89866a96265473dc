/*
 * Binds each Playlist item to a row: the cache status comes from the CacheController by the item's
 * uri, and the playlist's player state overrides it on the current index only. Either source can
 * be replaced later, and each setter redraws every row. Clicks and context menus report the
 * holder's adapter position to the two listeners.
 */
package com.selberia.radiotegal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per episode of the playlist: its title, its date (or its duration when it has none)
 * and its status, the play state for the current track and the cache status otherwise.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    private CacheController cacheController;

    public EpisodeAdapter(Context context, ItemClickListener clickListener,
                          ContextMenuListener contextMenuListener, Playlist playlist,
                          CacheController cacheController) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
    }

    /**
     * Positions, count and current index may all change with a new playlist, so every row is
     * redrawn; null leaves the list empty.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * A null controller is allowed: rows then show NONE, whose text is empty, unless the current
     * track's player state overrides it.
     */
    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // the playlist and the item are not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // An unreadable or empty date falls back to the duration in seconds, and a duration of 0
        // leaves the field blank.
        Date date = DateParser.parse(item.date);
        if (date != null) {
            holder.date.setText(DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        } else {
            holder.date.setText(item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");
        }
        // Looked up even for the current row, since being DOWNLOADED decides between PLAYING and
        // STREAMING below.
        CacheItem.Status status = cacheController != null ? cacheController.getStatus(item.uri) : CacheItem.Status.NONE;
        // Preparing shows the buffering text instead of any status; Playing and Paused replace the
        // cache status for the current row, and any other state leaves it shown.
        if (playlist.isCurrent(position) && playlist.playerState == AudioService.PlayerState.Preparing) {
            holder.status.setText(R.string.buffering);
        } else {
            if (playlist.isCurrent(position) && playlist.playerState == AudioService.PlayerState.Playing) {
                // An item that is not remote, or a remote one already DOWNLOADED, counts as
                // playing; a remote one in any other cache state, DOWNLOADING included, counts as
                // streaming.
                status = status == CacheItem.Status.DOWNLOADED || !item.isRemote()
                        ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING;
            } else if (playlist.isCurrent(position) && playlist.playerState == AudioService.PlayerState.Paused) {
                status = CacheItem.Status.PAUSED;
            }
            holder.status.setText(status.getDescription(context));
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView date;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            date = (TextView) view.findViewById(R.id.row_date);
            status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION (-1) while the row is being removed, and
                    // the listener receives that value as is.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
