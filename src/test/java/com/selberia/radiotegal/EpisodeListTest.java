/*
 * Exercises the Podcast21009 episode list against the playlist it expands and saves, checking
 * rows, toolbar and row menus, started activities and the AudioService it controls. setUp builds
 * the activity and settles the host, so the playlist manager and the services finish their work
 * before rows are read. row measures and lays out the recycler at 480 by 800 before taking a
 * child, so the rows exist as child views. chooseFromRowMenu builds a row's long-press menu and
 * hands the chosen item back to the activity, as a real selection would.
 */
package com.selberia.radiotegal;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EpisodeListTest extends AppTest {

    private Podcast21009 list;

    @Before
    public void setUp() {
        list = Robolectric.buildActivity(Podcast21009.class).setup().get();
        host.settle();
    }

    private View row(int position) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // getChildAt returns null when fewer children than position were laid out.
        return recycler.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * The row's long-press menu, as the list builds it, with the entry titled title chosen.
     */
    private void chooseFromRowMenu(int position, String title) {
        // The internal menu builder lets the row populate a real context menu without a long-press
        // gesture.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                list.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        // Failing when the title is absent means a renamed or missing entry cannot let a test pass
        // silently.
        throw new AssertionError("No " + title + " on row " + position);
    }

    @Test
    public void startShowsOneRowPerEpisode() {
        assertEquals("Radio Tegal Podcast", list.getTitle().toString());
        // Four rows: the two episodes, a bundled track at index 2 and the live stream at index 3.
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 1: Market day", text(row(0), R.id.row_title));
        assertEquals("Aug 1, 2026", text(row(0), R.id.row_date));
        assertEquals("Radio Tegal live", text(row(3), R.id.row_title));
        // Starting the list also saves the expanded playlist to this file, which later tests edit
        // or delete.
        assertTrue(app.getFileStreamPath("Podcast21009_playlist.json").exists());
    }

    @Test
    public void aRowTapOpensItsEpisode() {
        row(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21009_Episode.class.getName(), opened.getComponent().getClassName());
        // The episode screen receives the row's adapter position in an unprefixed TRACK_INDEX
        // extra.
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodeText() {
        // Row 0 has author, album and date, so they appear in parentheses after the title, with
        // the URI at the end. Row 2, the bundled track, has none, so only its title and file name
        // follow.
        chooseFromRowMenu(0, "Share");
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 1: Market day (Sari Wulan, Tegal Stories, Aug 1, 2026) "
                + Fixtures.EPISODE_1, sent.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromRowMenu(2, "Share");
        sent = shadowOf(list).getNextStartedActivity();
        assertEquals("Listening to Welcome to Radio Tegal welcome.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        // Deleting the saved file first means its reappearance proves the refresh expanded and
        // saved again. The refresh item's action view expands as soon as the item is chosen,
        // before settle runs the expansion, and collapses once it is done.
        app.getFileStreamPath("Podcast21009_playlist.json").delete();
        list.onOptionsItemSelected(menuItem(R.id.refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(menuItem(R.id.refresh)));
        host.settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(menuItem(R.id.refresh)));
        assertTrue(app.getFileStreamPath("Podcast21009_playlist.json").exists());
    }

    @Test
    public void playFromTheControlBarMovesTheListStatusAndTime() {
        // Play on the control bar starts row 0 streaming; two seconds of main-looper time then
        // move the current-time label to 0:02.
        list.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals("Streaming", text(row(0), R.id.row_status));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", ((TextView) list.findViewById(R.id.time_current)).getText().toString());

        list.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals("Paused", text(row(0), R.id.row_status));
    }

    @Test
    public void goToCurrentOpensThePlayingEpisodeOrSaysThereIsNone() {
        // With nothing played yet, the menu item only shows a toast and starts no activity.
        list.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // After Stream on row 1, the same menu item opens the episode screen at index 1.
        chooseFromRowMenu(1, "Stream");
        list.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21009_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void theRepeatItemsStoreTheMode() {
        // The chosen repeat mode is stored by name under REPEAT_MODE and also set on the service's
        // playlist.
        list.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.selberia.radiotegal.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getPlaylist().repeatMode);
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromItsFile() {
        // Download & play on row 0 ends with the service playing from its cache, and the row shows
        // Playing rather than Streaming.
        chooseFromRowMenu(0, "Download & play");
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingFromCache());
        assertEquals("Playing", text(row(0), R.id.row_status));
    }

    /**
     * Within a day the saved playlist is loaded, not expanded again: an edit to the saved file
     * shows. Once stale it is expanded again.
     */
    @Test
    public void reopeningLoadsTheSavedPlaylistUntilItIsStale() throws Exception {
        // The title of item 0 is changed in the saved JSON. A new activity showing Edited proves
        // the file was loaded rather than expanded again.
        File file = app.getFileStreamPath("Podcast21009_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(0).put("title", "Edited");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        list = Robolectric.buildActivity(Podcast21009.class).setup().get();
        host.settle();
        assertEquals("Edited", text(row(0), R.id.row_title));

        // Backdating the timestamp by 25 hours puts the file past the one-day limit, so the next
        // start expands again from the resources and the original title returns.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        list = Robolectric.buildActivity(Podcast21009.class).setup().get();
        host.settle();
        assertEquals("Episode 1: Market day", text(row(0), R.id.row_title));
    }
}
