/*
 * Gives screen activities a shared setup step: a subclass supplies its type, title and layout, and
 * opts into theme colours and ads by overriding two switches that default to off. The colour and
 * ad hooks do nothing here until a subclass overrides them. AdHelper turns an ad network name into
 * an on or off decision.
 */
package seven.quranamharic.music.sh;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: setUpActivity sets the content layout, the toolbar with the activity
 * title, the theme colours and the ads, as the subclass's overrides ask.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract void setContentLayout();

    protected boolean usesThemeColors() {
        return false;
    }

    protected boolean isAdEnabled() {
        return false;
    }

    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 keeps a colour as it is.
     */
    protected void applyColors(int backgroundColor, int textColor) {
    }

    public void reloadAds() {
    }

    /**
     * The layout must be set first, because the toolbar is looked up in it; a layout without a
     * toolbar keeps the default action bar and still gets the title.
     */
    protected void setUpActivity() {
        setContentLayout();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setTitle(getActivityTitle());

        // Theme colours are the layouts' own, so the colours are kept and the tint comes from
        // the theme.
        if (usesThemeColors()) {
            applyColors(-1, -1);
        }
        if (isAdEnabled()) {
            reloadAds();
        }
    }

    /**
     * Takes an inflater but inflates nothing, leaving the menu to the superclass's handling.
     */
    public boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public static class AdHelper {

        /**
         * The ad network "none" turns ads off.
         */
        public boolean isEnabled(Context context, String adNetwork) {
            // Null also means off, and the match is exact, so "None" or "NONE" turns ads on.
            return adNetwork != null && !"none".equals(adNetwork);
        }
    }
}
