/*
 * Tests the reading of the live stream's status page, the track info dialogs and
 * SetRingtoneService. The status page is read from the server and from literal pages, and pages
 * that do not parse, or a closed server, give the shared empty instance. Track info context items
 * on three list rows must show the expected title, artist and stream text. SetRingtoneService must
 * answer with a single RINGTONE_SET broadcast and make a media store copy of the episode the
 * default alarm sound.
 */
package com.selberia.radiotegal;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TrackInfoTest extends AppTest {


    private static ShoutcastInfo loadStatus() {
        // The lambda cannot assign a local variable, so a one-element array carries the loaded
        // info back out.
        ShoutcastInfo[] result = new ShoutcastInfo[1];
        new ShoutcastInfoLoader(info -> result[0] = info).execute(Fixtures.LIVE);
        // A static method cannot reach the instance host field, so it uses a new Host. result[0]
        // is read only after settle, and stays null if the callback has not run by then.
        new Host().settle();
        return result[0];
    }

    @Test
    public void theLiveStreamsStatusPageIsRead() {
        ShoutcastInfo info = loadStatus();
        // The served page lists current listeners, status, peak, max, unique listeners, bitrate
        // and song. Status is 1 when the live folder holds audio, no client is streaming, and the
        // title is the first live file's name without its extension.
        assertEquals(1, info.streamStatus);
        assertEquals(0, info.currentListeners);
        assertEquals(PodcastServer.MAX_LISTENERS, info.maxListeners);
        assertEquals(PodcastServer.BITRATE, info.bitrate);
        assertEquals("Morning news", info.getSongTitle());

        // A page that does not parse gives the single empty() instance rather than a new object,
        // hence assertSame.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>Not a status page</body></html>"));
        // A non-numeric third field makes the whole page be rejected, not just that field.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>1,1,x,32,1,128,Song</body></html>"));
        // The title is everything after the sixth comma, so a comma inside it survives as "News,
        // weather".
        assertEquals("News, weather", ShoutcastInfo.parse("<html><body>2,1,3,32,2,64,News, weather</body></html>")
                .getSongTitle());

        server.close();
        // With the server closed the request fails, and the loader reports empty() rather than
        // null.
        assertSame(ShoutcastInfo.empty(), loadStatus());
    }

    /**
     * Track info (context group 6) on the list's rows, through its progress dialog to the info
     * dialog.
     */
    @Test
    public void trackInfoShowsEachKindOfEpisode() {
        Podcast21009 list = Robolectric.buildActivity(Podcast21009.class).setup().get();
        host.settle();
        // Each row holds the menu item id, the title, the artist and the first line of the stream
        // text. The artist and stream text are empty when their views are hidden.
        String[][] expected = {
                {"0", "Episode 1: Market day", "Sari Wulan", ""},
                {"2", "Welcome to Radio Tegal", "", ""},
                {"3", "Radio Tegal live" + System.lineSeparator() + System.lineSeparator() + "Morning news", "",
                        "The stream is online"}};
        for (String[] row : expected) {
            RoboMenuItem item = new RoboMenuItem(Integer.parseInt(row[0]));
            // The item ids alone do not select an action; group 6 makes them track info items.
            item.setGroupId(6);
            list.onContextItemSelected(item);
            host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(row[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            TextView artist = dialog.findViewById(R.id.artist_text);
            assertEquals(row[2], artist.getVisibility() == View.VISIBLE ? artist.getText().toString() : "");
            TextView shoutcast = dialog.findViewById(R.id.shoutcast_text);
            // Only the first line of the stream text is compared.
            assertEquals(row[3], shoutcast.getVisibility() == View.VISIBLE
                    ? shoutcast.getText().toString().split(System.lineSeparator())[0] : "");
            dialog.dismiss();
            // Robolectric prepares a managed dialog only when it creates it; a phone prepares it
            // at each showDialog.
            list.removeDialog(2);
        }
    }

    @Test
    public void setRingtoneServiceMakesAnEpisodeTheDefaultSound() throws Exception {
        // Both the success and the error action are recorded. An error therefore shows up as a
        // wrong first action or as more than one answer.
        List<Intent> answers = record("com.selberia.radiotegal.SetRingtoneService.RINGTONE_SET",
                "com.selberia.radiotegal.SetRingtoneService.ERROR");
        AudioItem item = new AudioItem();
        item.type = AudioItem.Type.REMOTE;
        item.uri = Fixtures.EPISODE_1;
        item.title = "Episode 1";
        String prefix = "com.selberia.radiotegal.SetRingtoneService.";
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(prefix + "AUDIO_ITEM", item)
                .putExtra(prefix + "AUDIO_FOLDER", "Podcast21009/podcast_playlist_0")
                .putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.settle();
        assertEquals(prefix + "RINGTONE_SET", answers.get(0).getAction());
        assertEquals(1, answers.size());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The new default points to a media store entry under external audio, not to the episode's
        // URL.
        assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // The copy is read back through the content resolver, and its length is compared with
            // Fixtures.silence(2).
            assertEquals(Fixtures.silence(2).length, Playlist.Loader.readAll(copy).length);
        }
    }
}
