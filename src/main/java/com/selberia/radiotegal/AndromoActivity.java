package com.selberia.radiotegal;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar, with an up arrow for a
 * detail screen or one whose parent can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Tells whether an activity's parent screen can be reached from it: some class in its
     * getParentClassNamesArray other than itself.
     */
    public static class NavigationHelper {

        public boolean isReachable(AndromoActivity activity, String style) {
            String self = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && (isDetailActivity() || isParentReachable())) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs once the screen's own onCreate is done, so the toolbar colours reach its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && toolbar != null) {
            int[] colors = ThemeUtils.getThemeColors(this, ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme));
            onToolbarSwatchReady(ThemeUtils.getPrimaryColor(colors), colors[1]);
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A hook for loading the screen's banner again later; the app shows no ads.
     */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called with the toolbar's background and text colours; -1 when one is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }
}
