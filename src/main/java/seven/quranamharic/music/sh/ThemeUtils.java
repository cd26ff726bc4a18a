package seven.quranamharic.music.sh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes for the screens' colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute points at, or 0 when it does not resolve.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text colour of a theme, white when the theme has none.
     */
    public static int getTextColor(Context context, int themeId) {
        TypedArray attributes = context.obtainStyledAttributes(themeId, new int[] {android.R.attr.textColorPrimary});
        int color = attributes.getColor(0, Color.WHITE);
        attributes.recycle();
        return color;
    }

    /**
     * The colour at the alpha of the screens' icon tint (0xdf), so icons and text sit a little
     * softer than full strength.
     */
    public static int adjustColor(int color) {
        return (color & 0x00ffffff) | 0xdf000000;
    }
}
