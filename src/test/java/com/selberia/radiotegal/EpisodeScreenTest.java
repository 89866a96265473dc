/*
 * Checks the Podcast21009_Episode screen: its text fields, play and pause buttons, seek bar,
 * options menu and the play button's context menu, each against the services it drives. open goes
 * through the list activity, so the playlist is already expanded, then builds the episode screen
 * from the exact intent the row click started. Each user action is followed by host.settle, so the
 * service intents it starts are delivered before the assertions.
 */
package com.selberia.radiotegal;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EpisodeScreenTest extends AppTest {

    private Podcast21009_Episode episode;
    private AudioService player;

    /**
     * The list starts and expands its playlist; its row at position opens the episode screen.
     */
    private void open(int position) {
        Podcast21009 list = Robolectric.buildActivity(Podcast21009.class).setup().get();
        host.settle();
        // The started intent is read next, so nothing may start another activity between the click
        // and getNextStartedActivity.
        list.onItemClick(position);
        Intent opened = shadowOf(list).getNextStartedActivity();
        episode = Robolectric.buildActivity(Podcast21009_Episode.class, opened).setup().get();
        host.settle();
        // Fetched after the screens are up, this is the same AudioService instance the screen is
        // driving through the host.
        player = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * RoboMenuItem carries only the id, which is all onOptionsItemSelected needs here; settle then
     * delivers any service intent the item started.
     */
    private void menu(int id) {
        episode.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    @Test
    public void showsTheEpisodeAndPlaysAndPausesIt() {
        open(1);
        assertEquals("Episode 2: The harbour", text(R.id.title_text));
        // The track counter is one-based: index 1 of 4 shows as 2 of 4.
        assertEquals("2 of 4", text(R.id.track_text));
        assertTrue(text(R.id.date_text).startsWith("Aug 8"));
        assertEquals("Fishing boats, ferries and the people of the harbour.", text(R.id.description_text));
        // DURATION_MILLIS, 90000 ms, shown as minutes and seconds.
        assertEquals("1:30", text(R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(player.isPlaying());
        assertEquals(Fixtures.EPISODE_2, player.getCurrentItem().uri);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag (fromUser true) to 30000 ms. The player
        // seeks there, the label reads 0:30, and the cache service records 30000 as the episode's
        // progress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertTrue(player.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, host.service(AudioCacheService.class).getProgress(Fixtures.EPISODE_2));

        episode.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(player.isPaused());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void movesToTheTrackTheServiceChangesTo() {
        open(0);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        // Starting the service's next action directly moves playback from track 0 to track 1, and
        // the screen follows to episode 2 without any click.
        app.startService(new Intent(player.getNextAction(), null, app, AudioService.class));
        host.settle();
        assertEquals("Episode 2: The harbour", text(R.id.title_text));
        assertEquals("2 of 4", text(R.id.track_text));
    }

    @Test
    public void theMenuDownloadsAndDeletesTheEpisode() {
        open(0);
        // Download writes the file at the cache service's path for EPISODE_1; delete then removes
        // it, and the status text follows each step.
        menu(R.id.download);
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(Fixtures.EPISODE_1));
        assertTrue(file.exists());
        assertEquals("Downloaded", text(R.id.status_text));

        menu(R.id.delete);
        assertFalse(file.exists());
        assertEquals("Deleted", text(R.id.status_text));
    }

    @Test
    public void shareSendsTheEpisodeText() {
        open(0);
        menu(R.id.share);
        Intent sent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 1: Market day (Sari Wulan, Tegal Stories, Aug 1, 2026) "
                + Fixtures.EPISODE_1, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theButtonsContextMenuOffersWhatFitsTheEpisode() {
        open(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.play).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // For a remote episode that is not downloaded, the menu offers these three entries in this
        // order, so index 2 is Stream.
        assertEquals(List.of("Download & play", "Download", "Stream"), titles);
        episode.onContextItemSelected(menu.getItem(2));
        host.settle();
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
    }
}
