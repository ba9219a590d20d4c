package de.selnelin.app.util;

// Tables of four resource ids each; the app's own ids are kept as raw numbers.
public class ResourceIdTables {

    /**
     * Holds the same fade pair twice, so this table also has four entries.
     */
    public static int[] androidIds = {
            android.R.anim.fade_in, android.R.anim.fade_out,
            android.R.anim.fade_in, android.R.anim.fade_out
    };

    public static int[] colorIds = {
            2131034129, 2131034134, 2131034130, 2131034133
    };

    /**
     * The four colorIds values with the two halves swapped.
     */
    public static int[] iconIds = {
            2131034130, 2131034133, 2131034129, 2131034134
    };
    public static int[] shuffledIconIds = {
            2131034131, 2131034132, 2131034128, 2131034135
    };
    /**
     * shuffledIconIds with its two halves swapped.
     */
    public static int[] swappedShuffledIconIds = {
            2131034128, 2131034135, 2131034131, 2131034132
    };
}
