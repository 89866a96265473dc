/*
 * Hosts the podcast settings screen: an activity with a toolbar, whose content area is filled by
 * PodcastPreferencesFragment. It also offers a static reader for the default play mode that those
 * settings store. The up button closes the screen, and AdManager is released each time the
 * activity stops.
 */
package com.selberia.radiotegal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the same default SharedPreferences the fragment writes, so any Context can call it. It
     * returns STREAM when the key is unset.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences != null) {
            // The stored value must be the name of a PlayMode constant, or valueOf throws
            // IllegalArgumentException.
            playMode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace() swaps out whatever the container holds, including a fragment restored after
        // recreation, so only one settings fragment shows.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content,
                        new PodcastPreferencesFragment()
                ).commit();

        // The layout may have no toolbar view, and then the action bar set up below is whatever
        // the theme provides, if any.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    } //Create

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up button finishes this activity instead of navigating to a parent; super still
            // runs afterwards.
            case android.R.id.home:
                // User pushed the up button
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs on every stop, not only when the activity finishes.
        AdManager.release(this);
    }
}
