/*
 * Drives the player through the episode screens. It covers streaming, pausing and stopping,
 * seeking and rewinding, and resuming from a saved position after the services restart. It also
 * covers download-first mode, local items, player errors and going back to a playing track. The
 * Host's media-info provider makes every source a minute long, so time texts are predictable, and
 * host.advance moves playback along the main looper's clock. Screens are destroyed and reopened
 * with openEpisode, which checks that each new screen reads its state from the services rather
 * than from the old screen.
 */
package seven.quranamharic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

public class PlaybackTest extends AppTestBase {

    private static final String EPISODE = MEDIA + "episode1.wav";

    /**
     * performClick runs the view's listener at once; any service work it starts waits for host.run
     * or advance.
     */
    private static void click(Podcast10435_Episode episode, int id) {
        episode.findViewById(id).performClick();
    }

    private static int visibility(Podcast10435_Episode episode, int id) {
        return episode.findViewById(id).getVisibility();
    }

    @Test
    public void streamsPausesBlinksAndStops() throws Exception {
        ActivityController<Podcast10435_Episode> first = openEpisode(0);
        Podcast10435_Episode episode = first.get();
        AudioService player = host.service(AudioService.class);
        click(episode, R.id.play);
        // Advancing 200 ms of looper time lets the player's prepare and start run before the
        // checks.
        host.advance(200);
        assertTrue(player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        List<Integer> menu = EpisodeScreenTest.contextMenu(episode);
        // While streaming, the long-press menu holds 12 and 16 and no longer holds 14.
        assertTrue(menu.containsAll(List.of(12, 16)) && !menu.contains(14));
        assertEquals(View.VISIBLE, visibility(episode, R.id.pause));
        assertEquals(View.GONE, visibility(episode, R.id.play));
        // The provider's 60000 ms shows as 1:00.
        assertEquals("1:00", text(episode, R.id.time_total));

        host.advance(3000);
        // 3000 ms later the current time reads 0:03, in whole seconds.
        assertEquals("0:03", text(episode, R.id.time_current));

        click(episode, R.id.pause);
        host.run();
        assertTrue(player.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        // While paused, the current time blinks; 500 ms later its visibility must differ from the
        // value read here.
        int before = visibility(episode, R.id.time_current);
        host.advance(500);
        assertTrue(before != visibility(episode, R.id.time_current));

        click(episode, R.id.play);
        host.advance(200);
        assertTrue(player.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        // The old screen is destroyed and a new one opened, so the Streaming status must come from
        // the service, not from the old screen.
        first.pause().stop().destroy();
        episode = openEpisode(0).get();
        assertEquals("Streaming", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals("", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, visibility(episode, R.id.play));
    }

    @Test
    public void rewindAndDragMoveThePlayerAndAreStored() throws Exception {
        Podcast10435_Episode episode = openEpisode(0).get();
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        click(episode, R.id.play);
        host.advance(200);

        // A drag while playing seeks the player and stores the new position in the cache for that
        // episode.
        drag(episode, 30000);
        host.run();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals(30000, cache.getPosition(EPISODE));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.run();
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache.getPosition(EPISODE));

        ActivityController<Podcast10435_Episode> second = openEpisode(1);
        drag(second.get(), 20000);
        // Dragging on episode two's screen, which is not playing, leaves the player near 0 after
        // the rewind, but stores 20000 for episode two, shown as 0:20 after reopening.
        assertTrue(player.getCurrentPosition() < 1000);
        second.pause().stop().destroy();
        Podcast10435_Episode reopened = openEpisode(1).get();
        assertEquals("0:20", text(reopened, R.id.time_current));
    }

    @Test
    public void afterARestartTheFirstEpisodeOpenedShowsAndPlaysFromTheSavedPosition() throws Exception {
        ActivityController<Podcast10435_Episode> first = openEpisode(0);
        // Only a position, 45000 ms, is stored for episode one.
        drag(first.get(), 45000);
        ActivityController<Podcast10435_Episode> second = openEpisode(1);
        shadowOf(second.get()).clickMenuItem(R.id.download);
        assertTrue(host.await(() -> "Downloaded".equals(text(second.get(), R.id.status_text))));
        first.pause().stop().destroy();
        second.pause().stop().destroy();
        // Both services are destroyed; the await below then reads the file until it holds the
        // position and the download.
        host.destroy(AudioCacheService.class);
        host.destroy(AudioService.class);
        assertTrue(host.await(() -> {
            try {
                AudioCacheMap saved = AudioCacheLoader.read(host.app, "audio_cache.dat");
                return saved.getPosition(EPISODE) == 45000 && saved.isCached(MEDIA + "episode2.wav");
            } catch (IOException e) {
                return false;
            }
        }));

        // Calling startHost again acts as a restart: statics are cleared and a new Host builds
        // fresh services that must read the saved file.
        startHost();
        Podcast10435 list = launch().get();
        // Waits until the cache map is registered again, so the screen below opens with the saved
        // position.
        assertTrue(host.await(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null));
        Podcast10435_Episode episode = tap(list, 0).get();
        assertEquals("0:45", text(episode, R.id.time_current));
        click(episode, R.id.play);
        host.advance(200);
        AudioService player = host.service(AudioService.class);
        // Playback starts at the saved 45000 ms and may have moved on by up to the 200 ms
        // advanced.
        assertTrue(player.isPlaying() && player.getCurrentPosition() >= 45000);
        assertEquals(45000, host.service(AudioCacheService.class).getPosition(EPISODE));

        Podcast10435_Episode downloaded = tap(list, 1).get();
        assertEquals("Downloaded", text(downloaded, R.id.status_text));
        assertTrue(shadowOf(downloaded).getOptionsMenu().findItem(R.id.delete).isVisible());
    }

    private static void drag(Podcast10435_Episode episode, int position) {
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // setMax matches the 60000 ms duration, so progress values are milliseconds; 30000 seeks
        // to 0:30.
        seekBar.setMax(60000);
        // Calls the listener with fromUser true, as a real drag would; the bar's own progress is
        // left unchanged.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
    }

    @Test
    public void downloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
        // The default shared preferences file is the package name plus _preferences; commit writes
        // it before the screen reads it.
        host.app.getSharedPreferences(host.app.getPackageName() + "_preferences", 0)
                .edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast10435_Episode episode = openEpisode(0).get();
        AudioService player = host.service(AudioService.class);
        click(episode, R.id.play);
        assertTrue(host.await(() -> "Downloaded".equals(text(episode, R.id.status_text))));
        // In download mode the first tap only downloads, and the player stays Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());

        // The second tap plays the cached file instead of streaming.
        click(episode, R.id.play);
        host.advance(200);
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingLocalFile());
        assertFalse(player.isStreaming());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    @Test
    public void localItemPlaysDirectlyAndPlayerErrorsShow() throws Exception {
        Podcast10435 list = launch().get();
        Playlist playlist = Podcast10435_PlaylistManager.getCurrentPlaylist();
        // A local item plays from its path, and the player reports it as neither streaming nor a
        // cached local file.
        playlist.getItem(0).trackType = AudioItem.TRACK_TYPE_LOCAL;
        playlist.getItem(0).uri = "/sdcard/local.wav";
        // Setting episode two as a data source now throws IOException; the screen is expected to
        // show Error and the player to end Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "episode2.wav"), new IOException("bad file"));
        Podcast10435_Episode episode = tap(list, 0).get();
        AudioService player = host.service(AudioService.class);

        click(episode, R.id.play);
        host.advance(200);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming() || player.isPlayingLocalFile());

        Podcast10435_Episode second = tap(list, 1).get();
        click(second, R.id.play);
        host.run();
        assertEquals("Error", text(second, R.id.status_text));
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    @Test
    public void reopenedScreenShowsPlaybackInProgressAndGotoFindsIt() throws Exception {
        ActivityController<Podcast10435_Episode> first = openEpisode(0);
        click(first.get(), R.id.play);
        // 2200 ms of clock time shows as 0:02 on the reopened screen.
        host.advance(2200);
        first.pause().stop().destroy();

        Podcast10435_Episode reopened = openEpisode(0).get();
        assertEquals(View.VISIBLE, visibility(reopened, R.id.pause));
        assertEquals("0:02", text(reopened, R.id.time_current));

        Podcast10435_Episode other = openEpisode(2).get();
        // With episode one playing, another episode's screen offers the go-to item, which switches
        // it to track 1 of 3.
        assertTrue(shadowOf(other).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        assertEquals("1 of 3", text(other, R.id.track_text));
    }
}
