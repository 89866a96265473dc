package com.selberia.radiotegal;

import android.content.Context;

/**
 * One entry of the audio cache: the episode's download and play status, its file in the cache
 * folder and the saved play position.
 */
public class CacheItem {

    public enum Status {
        NONE(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), READY(R.string.status_ready),
        PLAYING(R.string.status_playing), STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused), STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error);

        private final int descriptionId;

        Status(int descriptionId) {
            this.descriptionId = descriptionId;
        }

        /**
         * The text the screens show; empty for NONE.
         */
        public String getDescription(Context context) {
            return descriptionId != 0 ? context.getString(descriptionId) : "";
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    /**
     * A locked entry keeps its file when the cache grows past its size.
     */
    public boolean locked;
    public String fileName = "";
    /**
     * The saved play position in milliseconds.
     */
    public int progress;
    public String tempPath = "";

    public static CacheItem empty() {
        return EMPTY;
    }
}
