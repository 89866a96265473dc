/*
 * Checks that the play mode chosen in settings is shown, stored and followed. It starts the list
 * activity and opens settings from the list's options menu. It changes the play mode list
 * preference from Stream to Download first and checks both the summary and getDefaultPlayMode
 * before and after. It closes settings with the home button, then opens the first episode and
 * presses play. The audio service must not be playing, and the episode's cache file must exist.
 */
package com.selberia.radiotegal;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppTest {


    /**
     * Settings opened from the list; the mode picked as the list dialog picks it. The episode
     * screen then downloads on Play instead of streaming.
     */
    @Test
    public void thePickedPlayModeIsShownStoredAndFollowed() {
        Podcast21009 list = Robolectric.buildActivity(Podcast21009.class).setup().get();
        host.settle();
        // The preferences menu item makes the list start the settings activity. The shadow
        // captures that intent, and the settings activity is built from it so it gets the list's
        // extras.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent settingsIntent = shadowOf(list).getNextStartedActivity();
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, settingsIntent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing chosen yet, Stream is both the summary text and what getDefaultPlayMode
        // returns.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(settings));

        // The change listener runs first and may reject the value, and setValue runs only if it
        // accepts. If it rejected, the summary would stay at Stream and the next assertions would
        // fail.
        if (playMode.callChangeListener("DOWNLOAD_FIRST")) {
            playMode.setValue("DOWNLOAD_FIRST");
        }
        assertEquals("Download first", playMode.getSummary().toString());
        // getDefaultPlayMode reads the mode back through the settings context, which shows that
        // setValue stored it.
        assertEquals(PlayMode.DOWNLOAD_FIRST, PodcastPreferences.getDefaultPlayMode(settings));
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());

        list.onItemClick(0);
        Podcast21009_Episode episode = Robolectric.buildActivity(Podcast21009_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.settle();
        episode.findViewById(R.id.play).performClick();
        host.settle();
        // Under DOWNLOAD_FIRST, pressing play leaves the audio service not playing, while the
        // cache service has written the episode's file.
        assertFalse(host.service(AudioService.class).isPlaying());
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(new File(cache.getFilePath(Fixtures.EPISODE_1)).exists());
    }
}
