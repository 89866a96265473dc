package com.selberia.radiotegal;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The episodes of one podcast with the current position and the play modes. A playlist is named
 * by its playlistId, the asset folder it comes from, and its ownerId, the class name of the
 * activity that lists it; the folder, the detail activity and the owner's name follow from them.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum SortOrder {MANUAL}

    /**
     * MANUAL is a next or previous asked for by the user, COMPLETED the end of a track.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    private static Random random;

    public List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public SortOrder sortOrder = SortOrder.MANUAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    public String playlistId;
    public String ownerId;
    public String title;
    public String name;
    public String source;
    public String folder;
    public String detailActivity;
    public String activityName;
    public String baseUrl;
    public String filesPath;
    public String mediaPath;
    public String iconPath;

    Playlist() {
    }

    /**
     * Builds the playlist that loader last read.
     */
    public Playlist(Loader loader, Context context) {
        JSONObject json = loader.json;
        playlistId = json.optString("playlistId", null);
        ownerId = json.optString("ownerId", null);
        title = json.optString("title", null);
        name = json.optString("name", null);
        source = json.optString("source", null);
        folder = json.optString("folder", null);
        detailActivity = json.optString("detailActivity", null);
        activityName = json.optString("activityName", null);
        baseUrl = json.optString("baseUrl", null);
        filesPath = json.optString("filesPath", null);
        mediaPath = json.optString("mediaPath", null);
        iconPath = json.optString("iconPath", null);
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        sortOrder = SortOrder.valueOf(json.optString("sortOrder", SortOrder.MANUAL.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = entry.optString("title");
            item.description = entry.optString("description");
            item.uri = entry.optString("uri");
            item.author = entry.optString("author");
            item.album = entry.optString("album");
            item.date = entry.optString("date");
            item.duration = entry.optInt("duration");
            item.type = AudioItem.Type.valueOf(entry.optString("type", AudioItem.Type.REMOTE.name()));
            items.add(item);
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId).put("ownerId", ownerId).put("title", title)
                .put("name", name).put("source", source).put("folder", folder)
                .put("detailActivity", detailActivity).put("activityName", activityName)
                .put("baseUrl", baseUrl).put("filesPath", filesPath).put("mediaPath", mediaPath)
                .put("iconPath", iconPath).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("sortOrder", sortOrder.name())
                .put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("author", item.author).put("album", item.album)
                    .put("date", item.date).put("duration", item.duration).put("type", item.type.name()));
        }
        return json.put("items", array);
    }

    /**
     * A podcast is expanded from its track arrays when it has any; otherwise its playlist is the
     * asset folder as it is.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Podcast21009_track_files).length > 0;
    }

    /**
     * Prepares the shared random source that shuffle mode draws from.
     */
    static synchronized void init() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index with no item.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index with no item leaves the current one as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : "";
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track; false at the first one.
     */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track that follows the current one: the same track again when one that
     * completed repeats, a random one in shuffle mode, the first after the last when all tracks
     * repeat. Returns false, staying where it is, past the last track with repeat off.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            init();
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * The same podcast listed by the same activity, whatever its items and position.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId)
                && ObjectUtils.equal(ownerId, other.ownerId);
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. timestamp is the time the
     * file was saved. CANCELLED, set from outside, stops a load or save; a load that was not
     * stopped leaves the state LOADED.
     */
    public static class Loader {

        public enum State {IDLE, LOADING, LOADED, SAVING, SAVED, FINISHED, CANCELLED}

        public volatile State state = State.IDLE;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Stopped without a result.
         */
        public boolean isFinished() {
            return state == State.FINISHED || state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.LOADING;
            String text;
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            }
            try {
                JSONObject loaded = new JSONObject(text);
                if (state == State.CANCELLED) {
                    return;
                }
                json = loaded;
                timestamp = loaded.getLong("timestamp");
                state = State.LOADED;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes to a temporary file first, so an interrupted save leaves the old file whole.
         */
        public void save(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.SAVING;
            byte[] data;
            try {
                data = playlist.toJson().put("timestamp", System.currentTimeMillis()).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(data);
            }
            if (state == State.CANCELLED || !temp.renameTo(file)) {
                temp.delete();
                if (state != State.CANCELLED) {
                    throw new IOException("Unable to write " + file);
                }
                return;
            }
            state = State.SAVED;
        }

        static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }

        static void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[16384];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Builds a playlist. Expander(Context) makes the skeleton the list screen hands to the
     * playlist manager, which then expands it with Expander(playlistId, ownerId) from the track
     * arrays, reading each remote episode's tags.
     */
    public static class Expander {

        public enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        public volatile State state = State.PENDING;
        public String path;
        public String detailActivity;
        public String baseUrl;
        public String filesPath;
        public String mediaPath;
        public String iconPath;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String ownerId;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(Context context) {
            ownerId = context.getClass().getName();
        }

        public Expander(String playlistId, String ownerId) {
            this.path = playlistId;
            this.ownerId = ownerId;
        }

        /**
         * Lists the files bundled in the asset folder path as the playlist's items.
         */
        public Expander initialize(Context context) {
            try {
                String[] names = context.getAssets().list(path);
                for (String fileName : names != null ? names : new String[0]) {
                    AudioItem item = new AudioItem();
                    item.type = AudioItem.Type.BUNDLED;
                    item.uri = fileName;
                    item.title = fileName;
                    items.add(item);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * One item per entry of the arrays; the types are AudioItem.Type names. A relative remote
         * file resolves against baseUrl. Stops where it is when cancelled.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem item = new AudioItem();
                item.type = AudioItem.Type.valueOf(types[i]);
                item.uri = files[i];
                item.title = i < titles.length ? titles[i] : files[i];
                item.description = i < descriptions.length ? descriptions[i] : "";
                if (item.isRemote() && baseUrl != null && baseUrl.length() > 0 && !files[i].contains("://")) {
                    try {
                        item.uri = new URL(new URL(baseUrl), files[i]).toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (item.isDownloadable()) {
                    readTags(item);
                }
                items.add(item);
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        private static void readTags(AudioItem item) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.uri, new HashMap<String, String>());
                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                item.date = date != null ? date : "";
                item.duration = duration != null ? (int) (Long.parseLong(duration) / 1000) : 0;
                item.author = artist != null ? artist : "";
                item.album = album != null ? album : "";
            } catch (RuntimeException e) {
                // An episode whose tags can't be read is listed without them.
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = path;
            playlist.ownerId = ownerId;
            playlist.folder = path;
            playlist.detailActivity = detailActivity != null ? detailActivity : ownerId + "_Episode";
            playlist.activityName = ownerId.substring(ownerId.lastIndexOf('.') + 1);
            playlist.name = playlist.activityName;
            playlist.baseUrl = baseUrl;
            playlist.filesPath = filesPath;
            playlist.mediaPath = mediaPath;
            playlist.iconPath = iconPath;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
