/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * showing its chosen entry. The play-mode summary is set on resume, and later changes come through
 * the change listener, which is registered only between onResume and onPause.
 */
package seven.quranamharic.music.sh;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                      implements SharedPreferences.OnSharedPreferenceChangeListener
{
        private ListPreference playModePreference;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
                addPreferencesFromResource(R.xml.podcast_preferences);
                // The same key that PodcastPreferences.getDefaultPlayMode reads.
                playModePreference =
                        (ListPreference) findPreference(
                                                       "DEFAULT_PLAY_MODE");
        }


        @Override
        public void onPause()
        {
                super.onPause();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                if (null != prefs)
                        prefs.unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onResume()
        {
                super.onResume();

                // Update for preference summary.
                playModePreference.setSummary(playModePreference.getEntry().toString());

                // Registered here and removed in onPause, so no callbacks reach the fragment while
                // it is paused.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                if (null != prefs)
                        prefs.registerOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
                // Changed keys that have no ListPreference on this screen are ignored.
                Preference pref = findPreference(key);

                if (pref instanceof ListPreference) {
                        ListPreference listPref = (ListPreference)pref;

                        pref.setSummary(listPref.getEntry());
                }
        }
}
