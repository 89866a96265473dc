/*
 * Hands the bundled asset's byte range to a MediaMetadataRetriever so the tag-reading base class
 * can read it.
 */
package com.selberia.radiotegal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled episode.
 */
public class AssetInfoLoader extends TrackInfoLoader.TagLoader<AssetFileDescriptor> {

    public AssetInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            // The offset and length pick out the asset's slice of the packed file, and the finally
            // closes fd even when setDataSource throws.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
