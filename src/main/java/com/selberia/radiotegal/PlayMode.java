package com.selberia.radiotegal;

/**
 * How the episode screen plays a remote episode that is not in the cache yet. The names are the
 * values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM, DOWNLOAD_FIRST
}
