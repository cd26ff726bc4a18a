/*
 * Hosts the settings screen. onCreate places PodcastPreferencesFragment in the layout and sets up
 * the toolbar as an action bar with a title and an up button, and up closes the screen.
 * getDefaultPlayMode reads the play mode that the fragment edits, falling back to STREAM when none
 * is stored.
 */
package seven.quranamharic.music.sh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
        protected Toolbar toolbar;


        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.podcast_preferences_layout);

                // Display the fragment as the main content.
                getSupportFragmentManager().beginTransaction()
                                          .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                                          .commit();
                // If the layout has no toolbar, the theme's action bar, if there is one, is set up
                // below instead.
                toolbar = (Toolbar) findViewById(R.id.toolbar);

                if (null != toolbar)
                        setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();

                if (null != actionBar)
                {
                        actionBar.show();
                        actionBar.setDisplayShowCustomEnabled(false);
                        actionBar.setDisplayShowTitleEnabled(true);
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeButtonEnabled(true);
                        actionBar.setTitle(R.string.options_menu_preferences);
                }
        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                // Up finishes this activity instead of going to a parent screen, which returns to
                // whatever opened it. The item is still passed to super.
                if (item.getItemId() == android.R.id.home)
                {
                        finish();
                }

                return (super.onOptionsItemSelected(item));
        }


        @Override
        protected void onStart()
        {
                super.onStart();
        }


        @Override
        protected void onResume()
        {
                super.onResume();
        }


        @Override
        protected void onStop()
        {
                super.onStop();
                // AdLoader is told only after the activity has stopped.
                AdLoader.onActivityStopped(this);
        }


        /**
         * The key matches the one the fragment edits. An unset value gives STREAM, but a stored
         * string that is not a PlayMode name makes valueOf throw IllegalArgumentException.
         */
        public static PlayMode getDefaultPlayMode(Context context)
        {
                PlayMode playMode = PlayMode.STREAM;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                if (null != prefs)
                        playMode = PlayMode.valueOf(prefs.getString(
                                                    "DEFAULT_PLAY_MODE",
                                                    PlayMode.STREAM.name()));
                return (playMode);
        }
}
