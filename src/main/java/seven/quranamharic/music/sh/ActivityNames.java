package seven.quranamharic.music.sh;

import android.content.Context;

/**
 * The name of an activity by its index in R.array.activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * "" for an index outside the array.
     */
    public static String get(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return (index >= 0 && index < names.length) ? names[index] : "";
    }
}
