package com.selberia.radiotegal;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preference screen and keeps list preference summaries in step with the selected value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newScreen = this.a.a(d_3, b());

        // Swap in the new screen and request a rebind when it changed
        PreferenceManager manager = this.a;
        boolean screenChanged;
        if (newScreen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = newScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }

        // Binding is requested only when the screen actually changed and is not null. Message 1 is
        // posted once even if this runs again before it is handled.
        if (screenChanged && newScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The key must match the one read by PodcastPreferences.getDefaultPlayMode.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is registered in onResume and removed here, so changes are tracked only
        // while visible.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needs playModePreference, which a() sets, so a() must run before onResume.
        playModePreference.a(playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null result fails the instanceof check and is ignored, as are non-list preferences.
        Preference preference = a(key);

        // Updates the summary for the preference
        if (preference instanceof ListPreference) {
            ListPreference etp = (ListPreference) preference;
            preference.a(etp.f());
        }
    }
}
