package com.selberia.radiotegal;

import android.content.Context;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the activity at index of activity_000_classes: its string
     * "&lt;class&gt;_activity_title", or the app's name for an index with no activity.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : classes[index];
    }
}
