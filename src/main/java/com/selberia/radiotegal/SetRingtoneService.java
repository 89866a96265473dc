/*
 * Handles each intent on the IntentService's worker thread: reads an AudioItem, its playlist
 * folder and a ringtone type from extras named with PREFIX, picks the public folder for that type,
 * copies the episode's bytes there through open() and Playlist.Loader.copy, registers the copy in
 * the media store and makes it the default sound of that type. From Android Q on, the media store
 * row is inserted first with a RELATIVE_PATH and the bytes go to the returned URI. Before Q, the
 * file is written directly and then inserted with its DATA path. Whatever happens, one local
 * broadcast with category DEFAULT ends the work: PREFIX plus RINGTONE_SET or ERROR.
 */
package com.selberia.radiotegal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an episode a default sound: copies its audio into the public folder of RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM) through the media store and
 * sets it. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and both answer actions are this prefix plus a name, so senders and
     * receivers must build them the same way.
     */
    private static final String PREFIX = "com.selberia.radiotegal.SetRingtoneService.";

    public SetRingtoneService() {
        // The name labels the IntentService's worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is nothing to set, and no answer is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only once the default is set, so an exception
        // or a null insert result leaves ERROR.
        String result = "ERROR";
        try {
            // Alarm and notification get their own folders; any other type value, TYPE_RINGTONE
            // included, goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The name is everything after the last '/', e.g. "a/b/ep1.mp3" gives "ep1.mp3"; with
            // no '/' lastIndexOf gives -1, so the whole URI is used.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // An unknown extension gives a null MIME type, which falls back to audio/mpeg below.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(item.uri));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one flag is true; for any other type value all
            // three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the public folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The media store creates the file in the folder given by RELATIVE_PATH and
                // returns the URI its bytes are written through.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                    Playlist.Loader.copy(in, out);
                }
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Makes sure the public folder exists; if it can't be made, opening the
                // FileOutputStream throws and the answer is ERROR.
                target.getParentFile().mkdirs();
                try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                    Playlist.Loader.copy(in, out);
                }
                // The row is inserted only after the copy, and DATA points it at the finished
                // file.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // insert can return null; then no default is set and the answer stays ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Caught rather than thrown, so the answer below is still broadcast.
            e.printStackTrace();
        }
        Intent response = new Intent(PREFIX + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    /**
     * A bundled episode is read from the playlist folder in assets, a local one from its path and
     * a remote one from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Checked first, because a live stream's bytes would never end and the copy would never
        // finish.
        if (item.isLiveStream()) {
            throw new IOException("A live stream has no end");
        } else if (item.isBundled()) {
            return getAssets().open(item.getAssetPath(folder));
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // Anything that is not live, bundled or local is read from its URL.
        return new URL(item.uri).openStream();
    }
}
