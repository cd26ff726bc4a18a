/*
 * Tests the playlist manager service by sending it intents and reading back the status it reports,
 * both in local broadcasts and in its shared preferences. One receiver, registered once per test,
 * appends every broadcast to answers in arrival order. request clears that list, starts the
 * service and waits through host.await until some answer carries a status. The tests cover a
 * launch that saves and a relaunch that reloads, the load outcomes, save and expand errors, a
 * cancel that arrives while an expand is queued, the status queries, and opening an episode.
 */
package seven.quranamharic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PlaylistManagerTest extends AppTestBase {

    /**
     * JUnit builds a new instance per test, so this starts empty in each test; request clears it
     * before every send, so answers.get(0) is the first broadcast for the latest request.
     */
    private final List<Intent> answers = new ArrayList<>();
    private boolean listening;

    private void listen() {
        // Registering a second receiver would add each broadcast twice, so later calls return at
        // once.
        if (listening) return;
        listening = true;
        IntentFilter filter = new IntentFilter(Podcast10435_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast10435_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Podcast10435_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Podcast10435_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(Podcast10435_PlaylistManager.BROADCAST_ERROR);
        // An intent that carries categories matches only if the filter lists each of them, so this
        // lets answers tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /**
     * Sends the request and returns the STATUS of its answer, the first one that carries a status.
     */
    private String request(Intent intent) throws Exception {
        listen();
        // Without this, a status left over from an earlier request would be returned at once.
        answers.clear();
        host.app.startService(intent);
        // If no answer with a status ever arrives, the wait gives false and the test fails here
        // rather than reading null.
        assertTrue(host.await(() -> status() != null));
        return status();
    }

    private String status() {
        // Scans in arrival order, so an earlier answer with a status wins over later ones; null
        // means nothing with a status has come yet, which request treats as still waiting.
        for (Intent answer : answers) {
            if (answer.hasExtra(Podcast10435_PlaylistManager.EXTRA_STATUS)) {
                return answer.getStringExtra(Podcast10435_PlaylistManager.EXTRA_STATUS);
            }
        }
        return null;
    }

    private Intent load(String filename, long maxAge) {
        Intent intent = Podcast10435_PlaylistManager.createLoadIntent(host.app, filename);
        intent.putExtra(Podcast10435_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    @Test
    public void firstLaunchExpandsAndSavesSecondLaunchLoadsTheFile() throws Exception {
        launch();
        assertTrue(host.app.getFileStreamPath(Podcast10435.PLAYLIST_FILENAME).exists());
        assertEquals("SAVED", storedStatus());

        // With no playlist in memory, the second launch must take its result from the file saved
        // by the first.
        Podcast10435_PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals("FRESH", storedStatus());
        Playlist playlist = Podcast10435_PlaylistManager.getCurrentPlaylist();
        assertEquals("Episode 2", playlist.getItem(1).title);
        assertEquals(MEDIA + "episode2.wav", playlist.getItem(1).uri);
        assertTrue(playlist.getItem(1).isDownloadable());
        // -1 means no episode is selected after a load.
        assertEquals(-1, playlist.getCurrentIndex());
        // The playlist holds three episodes, indexes 0 to 2, so index 3 is past the end and gives
        // null.
        assertNull(playlist.getItem(3));
    }

    private String storedStatus() {
        // Reads the same preferences the service writes its status into; "" when no status is
        // stored.
        return host.app.getSharedPreferences("seven.quranamharic.music.sh.Podcast10435.PlaylistManager", 0)
                .getString("STATUS", "");
    }

    @Test
    public void loadAnswersStaleNotFoundAndErrors() throws Exception {
        // The list screen would expand a stale playlist again, so it is closed first.
        launch().destroy();
        // Waiting 5 ms makes the saved file older than the 1 ms maximum age asked for next, so the
        // load reports STALE.
        Thread.sleep(5);
        assertEquals("STALE", request(load(Podcast10435.PLAYLIST_FILENAME, 1L)));
        // A stale file is reported with the not-loaded broadcast as its first answer.
        assertEquals(Podcast10435_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, answers.get(0).getAction());
        assertEquals("NOT_FOUND", request(load("missing.dat", 0L)));

        // Three arbitrary bytes are not a readable playlist, so loading this file fails with
        // ERROR_LOADING, as does an empty filename.
        try (FileOutputStream out = host.app.openFileOutput("damaged.dat", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals("ERROR_LOADING", request(load("damaged.dat", 0L)));
        assertEquals("ERROR_LOADING", request(load("", 0L)));
        assertEquals(Podcast10435_PlaylistManager.BROADCAST_ERROR, answers.get(0).getAction());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        // No playlist has been set in this test, so there is nothing to save.
        Intent save = new Intent(Podcast10435_PlaylistManager.ACTION_SAVE, null, host.app, Podcast10435_PlaylistManager.class);
        save.putExtra(Podcast10435_PlaylistManager.EXTRA_FILENAME, "any.dat");
        assertEquals("ERROR_SAVING", request(save));
    }

    @Test
    public void cancelledExpandIsReported() throws Exception {
        // Without a current playlist the expand would fail at once with ERROR_EXPANDING, as
        // expandWithoutCurrentPlaylistIsAnError shows.
        Podcast10435_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast10435", "f").build());
        Podcast10435_PlaylistManager manager = host.service(Podcast10435_PlaylistManager.class);
        // The worker is held, so the expand is still queued when the cancel arrives.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        Intent expand = new Intent(Podcast10435_PlaylistManager.ACTION_EXPAND, null, host.app, Podcast10435_PlaylistManager.class);
        expand.putExtra(Podcast10435_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast10435_files);
        // Calling onStartCommand directly queues both commands on the paused worker in this order,
        // the expand first and the cancel second.
        manager.onStartCommand(expand, 0, 1);
        manager.onStartCommand(new Intent(Podcast10435_PlaylistManager.ACTION_CANCEL), 0, 2);
        // The receiver must be registered before the worker runs, or the cancelled status
        // broadcast would be missed.
        listen();
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        host.run();
        // The broadcast status and the stored status must agree.
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each row gives isLoading, isExpanding and isSaving for the matching status; for example
        // EXPANDING makes all three true, SAVING only isSaving, and FRESH none.
        boolean[][] answers = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int index = 0; index < statuses.length; index++) {
            // commit writes synchronously, so the queries below see the new status.
            host.app.getSharedPreferences("seven.quranamharic.music.sh.Podcast10435.PlaylistManager", 0)
                    .edit().putString("STATUS", statuses[index]).commit();
            assertEquals(statuses[index], answers[index][0], Podcast10435_PlaylistManager.isLoading(host.app));
            assertEquals(statuses[index], answers[index][1], Podcast10435_PlaylistManager.isExpanding(host.app));
            assertEquals(statuses[index], answers[index][2], Podcast10435_PlaylistManager.isSaving(host.app));
        }
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() throws Exception {
        Intent expand = new Intent(Podcast10435_PlaylistManager.ACTION_EXPAND, null, host.app, Podcast10435_PlaylistManager.class);
        assertEquals("ERROR_EXPANDING", request(expand));
    }

    @Test
    public void tapOpensTheEpisode() throws Exception {
        // Index 1 is the second of three episodes, hence the track text 2 of 3.
        Podcast10435_Episode episode = openEpisode(1).get();
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }
}
