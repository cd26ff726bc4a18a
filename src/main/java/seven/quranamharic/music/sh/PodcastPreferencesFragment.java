package seven.quranamharic.music.sh;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preferences and keeps each list preference's summary set to its chosen entry. The
 * listener is registered only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                      implements SharedPreferences.OnSharedPreferenceChangeListener
{
        private ListPreference playModePreference;


        @Override
        public final void a()
        {
                if (a_4 == null) {
                        throw new RuntimeException(
                                        "This should be called after super.onCreate.");
                }
                final PreferenceScreen preferenceScreen =
                                a_4.a(d_3, b());

                PreferenceManager manager = a_4;
                boolean screenChanged;

                // Replace the manager's current screen with the inflated one.
                if (preferenceScreen != manager.c) {
                        if (manager.c != null) {
                                manager.c.l();
                        }
                        manager.c = preferenceScreen;
                        screenChanged = true;
                } else {
                        screenChanged = false;
                }

                if (screenChanged && (null != preferenceScreen)) {
                        b = true;
                        if (c && !e.hasMessages(1)) {
                                e.obtainMessage(1).sendToTarget();
                        }
                }
                // This key must match the one read by PodcastPreferences.getDefaultPlayMode. The
                // cast throws ClassCastException if that preference is not a ListPreference.
                playModePreference =
                        (ListPreference) b().c(
                                                       "DEFAULT_PLAY_MODE");
        }


        @Override
        public void onPause()
        {
                super.onPause();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // This pairs with the registration in onResume, so changes made while paused
                // update no summary.
                if (null != prefs)
                        prefs.unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onResume()
        {
                super.onResume();

                // Update for preference summary.
                playModePreference.a(playModePreference.f().toString());

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                if (null != prefs)
                        prefs.registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
                // Only list preferences get a summary update. Other keys are ignored.
                Preference pref = a(key);

                if (pref instanceof ListPreference) {
                        ListPreference listPref = (ListPreference)pref;

                        pref.a(listPref.f());
                }
        }
}
