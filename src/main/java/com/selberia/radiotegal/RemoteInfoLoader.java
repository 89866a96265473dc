package com.selberia.radiotegal;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an episode at a URL.
 */
public class RemoteInfoLoader extends TrackInfoLoader.TagLoader<String> {

    public RemoteInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
