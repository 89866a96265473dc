package com.selberia.radiotegal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary and the secondary text colour of a theme; -1 for one it does not set. (Opaque
     * white is -1 too, which is why the text colour is the secondary one.)
     */
    static int[] getThemeColors(Context context, int theme) {
        // The attributes in ascending id order, as obtainStyledAttributes needs them.
        TypedArray array = context.obtainStyledAttributes(theme,
                new int[]{android.R.attr.textColorSecondary, R.attr.colorPrimary});
        int[] colors = {array.getColor(1, -1), array.getColor(0, -1)};
        array.recycle();
        return colors;
    }

    static int getPrimaryColor(int[] colors) {
        return colors[0];
    }
}
