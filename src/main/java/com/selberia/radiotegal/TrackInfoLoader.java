package com.selberia.radiotegal;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads an episode's tags off the main thread. P is what the episode is read from, Result what the loader reports; the result
 * goes to the Listener of a tag loader, or to the subclass's own.
 */
public abstract class TrackInfoLoader<P, Result> extends AsyncTask<P, Void, Result> {

    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year from a retriever whose data source is set; empty strings for
     * tags that are missing. The retriever is released.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String value = retriever.extractMetadata(keys[i]);
            tags[i] = value != null ? value : "";
        }
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
        return tags;
    }

    /**
     * The tag loaders' base: reports the four tags, or empty ones when they can't be read.
     */
    abstract static class TagLoader<P> extends TrackInfoLoader<P, String[]> {

        private final Listener listener;

        TagLoader(Listener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @SafeVarargs
        @Override
        protected final String[] doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                return readTags(retriever);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return new String[]{"", "", "", ""};
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
