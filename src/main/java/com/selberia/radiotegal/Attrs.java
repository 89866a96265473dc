package com.selberia.radiotegal;

/**
 * The styleable attribute sets the app's own views read.
 */
final class Attrs {

    private Attrs() {
    }

    static final class StyleableIds {

        /**
         * Index 0 is the scrim drawable.
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds() {
        }
    }
}
