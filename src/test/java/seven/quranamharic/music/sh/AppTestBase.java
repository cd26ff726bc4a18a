/*
 * Sets up each Robolectric test with a fresh Host after clearing the app's static singletons. It
 * also gives subclasses helpers to open the episode list, tap an episode into its own screen and
 * read a TextView. startHost first lets the previous Host's worker threads drain. It then resets
 * the broadcast manager, the current playlist, the player's playlist and both cache-map
 * registrations before it builds a new Host. launch waits until the list shows three episodes and
 * the playlist manager is neither loading nor saving. tap turns a list click into the intent it
 * started and builds the episode screen from that intent.
 */
package seven.quranamharic.music.sh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Starts each test from a clean app on the Host; the app's static state outlives a Robolectric test,
 * so it is cleared here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Base of every episode URI the tests build and compare, as in MEDIA + "episode1.wav".
     */
    static final String MEDIA = "http://127.0.0.1:8765/";

    Host host;

    @Before
    public void startHost() throws Exception {
        // A second call within one test, which PlaybackTest makes to act as a restart, must let
        // the old host's queued worker work finish before the static state below is cleared.
        // Otherwise that work could land in the new run.
        if (host != null) host.finish();
        // LocalBroadcastManager keeps its singleton in a static field. Nulling it by reflection
        // makes the next getInstance build a new one, which drops receivers that earlier tests
        // registered.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        Podcast10435_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // Registering null for both cache file names drops any map an earlier test left in static
        // state for them.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast10435_cache.dat", null);
        host = new Host();
    }

    @After
    public void finishHost() {
        host.finish();
    }

    ActivityController<Podcast10435> launch() throws Exception {
        // setup() runs the create, start and resume steps and makes the screen visible, so the
        // list view exists before it is looked up.
        ActivityController<Podcast10435> controller = Robolectric.buildActivity(Podcast10435.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.episode_list);
        // The list shows once the playlist is expanded; the manager then saves it.
        assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3
                && !Podcast10435_PlaylistManager.isLoading(host.app) && !Podcast10435_PlaylistManager.isSaving(host.app)));
        return controller;
    }

    /**
     * Launches the app and taps the episode at the index.
     */
    ActivityController<Podcast10435_Episode> openEpisode(int index) throws Exception {
        return tap(launch().get(), index);
    }

    ActivityController<Podcast10435_Episode> tap(Podcast10435 activity, int index) {
        ListView list = (ListView) activity.findViewById(R.id.episode_list);
        // The click only records an activity start on the shadow. The episode screen is then built
        // from that recorded intent, and host.run delivers the service intents and main-thread
        // work its creation queued.
        shadowOf(list).performItemClick(index);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<Podcast10435_Episode> controller =
                Robolectric.buildActivity(Podcast10435_Episode.class, intent).setup();
        host.run();
        return controller;
    }

    /**
     * Reads a TextView's current text. The cast fails if the id names a view of another type.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
