package com.selberia.radiotegal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The uri is the key for the cache, the player and the broadcasts: a
 * URL for remote items and live streams, a path for local files, and a name inside the playlist
 * folder for bundled assets.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        LOCAL_FILE, BUNDLED, REMOTE, LIVE_STREAM
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String description = "";
    public String uri = "";
    public String author = "";
    public String album = "";
    public String date = "";
    /**
     * In seconds; 0 when unknown.
     */
    public int duration;
    public Type type = Type.REMOTE;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isBundled() {
        return type == Type.BUNDLED;
    }

    public boolean isLiveStream() {
        return type == Type.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    /**
     * Where a bundled episode lies in assets: its uri inside the playlist folder.
     */
    public String getAssetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /**
     * Only remote episodes can be fetched into the cache; a live stream has no end.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE && uri != null && uri.length() > 0;
    }

    /**
     * Two items are the same episode when their type and uri match; titles and tags may differ
     * between a saved and a freshly expanded playlist.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && ObjectUtils.equal(uri, other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return isSameAs(other) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(author, other.author) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(date, other.date) && duration == other.duration;
    }

    @Override
    public int hashCode() {
        return (uri != null ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        author = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(author);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
