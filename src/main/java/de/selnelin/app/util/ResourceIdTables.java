package de.selnelin.app.util;

import de.selnelin.app.R;

// Tables of four animation ids each: enter, exit, pop enter, pop exit.
public class ResourceIdTables {

    /**
     * Holds the same fade pair twice, so this table also has four entries.
     */
    public static int[] fadeAnimations = {
            android.R.anim.fade_in, android.R.anim.fade_out,
            android.R.anim.fade_in, android.R.anim.fade_out
    };

    public static int[] slideFromLeft = {
            R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left
    };

    /**
     * The four slideFromLeft values with the two halves swapped.
     */
    public static int[] slideFromRight = {
            R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right
    };
    public static int[] slideFromTop = {
            R.anim.slide_in_top, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_top
    };
    /**
     * slideFromTop with its two halves swapped.
     */
    public static int[] slideFromBottom = {
            R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom
    };
}
