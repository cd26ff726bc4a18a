/*
 * Exercises the audio cache service under Robolectric. It covers downloads from the episode
 * screen's menu and by service intents, progress and cancel against a throttled local HttpServer,
 * refused downloads, and saving and reloading the cache map file. Each test drives the app through
 * AppTestBase's launch or openEpisode and reaches services through the Host. It waits with
 * host.await until the services' threads have changed the screen or the cache. Broadcasts are
 * observed by receivers on the LocalBroadcastManager that startHost reset, so no receiver carries
 * over into another test.
 */
package seven.quranamharic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends AppTestBase {

    /**
     * URI that the first episode's cache entry is keyed by in these tests.
     */
    private static final String EPISODE = MEDIA + "episode1.wav";

    /**
     * Whether the screen's options menu currently shows the item; the download and delete items
     * are expected to swap as the file is cached and removed.
     */
    private static boolean visible(Podcast10435_Episode episode, int menuItemId) {
        return shadowOf(episode).getOptionsMenu().findItem(menuItemId).isVisible();
    }

    @Test
    public void downloadThenDelete() throws Exception {
        Podcast10435_Episode episode = openEpisode(0).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(visible(episode, R.id.download));
        assertFalse(visible(episode, R.id.delete));

        shadowOf(episode).clickMenuItem(R.id.download);
        // The download runs on a service thread. await keeps the main looper and started intents
        // moving until the status text changes, for up to ten seconds.
        assertTrue(host.await(() -> "Downloaded".equals(text(episode, R.id.status_text))));
        File file = new File(cache.getFilePath(EPISODE));
        // Exact byte count of the fetched file, so a short or padded download fails here.
        assertEquals(16044, file.length());
        // The file must sit inside the cache map's own directory.
        assertTrue(file.getPath().startsWith(cache.cacheMap.getDirectory()));
        assertTrue(cache.isCachedFile(EPISODE));
        assertFalse(visible(episode, R.id.download));
        assertTrue(visible(episode, R.id.delete));

        shadowOf(episode).clickMenuItem(R.id.delete);
        assertTrue(host.await(() -> !file.exists() && "Deleted".equals(text(episode, R.id.status_text))));
        assertFalse(cache.isCachedFile(EPISODE));
    }

    @Test
    public void downloadShowsProgressAndCancelRemovesThePartialFile() throws Exception {
        // start holds back the first half until the screen shows the plain Downloading status.
        // release holds back the second half until the cancel has been delivered, so both states
        // are seen in a fixed order.
        CountDownLatch start = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the OS pick a free port; the URI below reads it back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // A fixed length of 16384 tells the client the total, which the notification is
            // expected to report as its progress maximum.
            exchange.sendResponseHeaders(200, 16384);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first bytes wait until the screen shows DOWNLOADING, so their progress is shown last.
                start.await(10, TimeUnit.SECONDS);
                out.write(new byte[8192]);
                out.flush();
                // Until release is counted down, the first 8192 bytes are the only progress the
                // client can report.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[8192]);
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.wav";
            Podcast10435 list = launch().get();
            // The playlist exists only after launch, so the item is changed between launch and
            // tap, before the episode screen reads it.
            Podcast10435_PlaylistManager.getCurrentPlaylist().getItem(0).uri = uri;
            Podcast10435_Episode episode = tap(list, 0).get();
            AudioCacheService cache = host.service(AudioCacheService.class);

            shadowOf(episode).clickMenuItem(R.id.download);
            assertTrue(host.await(() -> "Downloading".equals(text(episode, R.id.status_text))));
            start.countDown();
            // Once the first 8192 bytes arrive, the status text is expected to carry a progress
            // figure that begins with 8.
            assertTrue(host.await(() -> text(episode, R.id.status_text).startsWith("Downloading 8")));
            assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
            assertTrue(visible(episode, R.id.cancel_download));
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The download notification is looked up by its id and must show 8192 of 16384 as its
            // progress.
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            assertEquals(8192, notification.extras.getInt(Notification.EXTRA_PROGRESS));
            assertEquals(16384, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

            shadowOf(episode).clickMenuItem(R.id.cancel_download);
            // The cancel reaches the downloader before the rest of the file does.
            host.run();
            // Only now may the server send the rest, so the downloader meets the cancel while it
            // still waits for data.
            release.countDown();
            assertTrue(host.await(() -> "Cancelled".equals(text(episode, R.id.status_text))));
            assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getStatus(uri));
            // The cancel must remove the partial file at the cache path, not just mark the entry.
            assertFalse(new File(cache.cacheMap.makePath(uri)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedDownloadsEndInTheErrorStatus() throws Exception {
        Podcast10435 list = launch().get();
        Playlist playlist = Podcast10435_PlaylistManager.getCurrentPlaylist();
        // Two refusals: one URI the server answers with 404, and the base URI, whose response has
        // an HTML content type, as the expected messages below show.
        playlist.getItem(0).uri = MEDIA + "missing.wav";
        playlist.getItem(1).uri = MEDIA;
        Podcast10435_Episode episode = tap(list, 0).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<String> messages = new ArrayList<>();
        // An intent's categories must all appear in a filter for LocalBroadcastManager to deliver
        // it, so CATEGORY_DEFAULT is added.
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            }
        }, filter);

        // Both downloads are requested back to back. The test waits only for the second URI's
        // ERROR and then expects both messages in request order, the 404 first.
        cache.download(MEDIA + "missing.wav", false);
        cache.download(MEDIA, false);
        assertTrue(host.await(() -> cache.getStatus(MEDIA) == CacheItem.CacheItemStatus.ERROR));
        assertEquals(List.of("HTTP 404 File not found", "Unacceptable content type text/html; charset=utf-8"), messages);
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getStatus(MEDIA + "missing.wav"));
        // The open screen is for item 0, whose URI now gives the 404, so its status reads Error.
        assertEquals("Error", text(episode, R.id.status_text));
        // No file may be left at the cache path for a refused response.
        assertFalse(new File(cache.cacheMap.makePath(MEDIA)).exists());
    }

    @Test
    public void downloadAndPlayFiresTheAutoplayIntent() throws Exception {
        Podcast10435_Episode episode = openEpisode(0).get();
        // Calls the context-menu handler with a menu item that carries only the id 11, the first
        // entry the long-press menu offers for an uncached episode (see EpisodeScreenTest).
        episode.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(11));
        AudioService player = host.service(AudioService.class);
        // The player reaching Preparing on a local file shows that the download finished and
        // playback began on it.
        assertTrue(host.await(() -> player.playbackState == AudioService.PlaybackState.Preparing));
        assertTrue(player.isPlayingLocalFile());
        assertEquals(0, player.currentTrackIndex);
    }

    @Test
    public void downloadAndDeleteByIntentWhileUnbound() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The service is given its cache file name before any intent arrives.
        cache.setActiveFile("audio_cache.dat");
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class);
        download.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", EPISODE);
        // Under Robolectric, startService only records the intent; host.await hands it to
        // onStartCommand through Host.run.
        host.app.startService(download);
        assertTrue(host.await(() -> cache.getStatus(EPISODE) == CacheItem.CacheItemStatus.DOWNLOADED));
        File file = new File(cache.getFilePath(EPISODE));
        assertTrue(file.exists());
        // A download of a cached episode is answered from the cache and ends its notification.
        host.app.startService(download);
        host.run();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, host.app, AudioCacheService.class);
        delete.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", EPISODE);
        // The service ends before the delete does; the entry is cleared all the same.
        cache.onStartCommand(delete, 0, 0);
        host.destroy(AudioCacheService.class);
        // The new instance starts empty and must be told the cache file again before it reads
        // entries.
        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.setActiveFile("audio_cache.dat");
        assertTrue(host.await(() -> !file.exists() && !restarted.isCachedFile(EPISODE)));
    }

    @Test
    public void cacheIsSavedAndLoadedBack() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_SAVED);
        // One receiver hears both the save broadcast and the loader's file-not-found, so results
        // counts every load and save outcome in order.
        filter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        cache.setActiveFile("audio_cache.dat");
        // The first load finds no file and ends before the changes. Ending after the save, it would
        // count as a change, and the save at destroy would write the next instance's empty map.
        assertTrue(host.await(() -> results.size() == 1));
        // Three changes to one entry: position 4000 with status PAUSED, a file path, and the
        // pinned flag.
        cache.setPositionAndStatus(EPISODE, 4000, CacheItem.CacheItemStatus.PAUSED);
        cache.cacheMap.setPath(EPISODE, "/x/episode1.wav");
        cache.setPinned(EPISODE, true);
        // saveCache is static and takes null as its second argument here; the save broadcast is
        // the only sign that it finished.
        AudioCacheService.saveCache(host.app, null);
        assertTrue(host.await(() -> results.size() == 2));

        host.destroy(AudioCacheService.class);
        // Drops the map the destroyed service left registered, so the restarted service must read
        // the file to find the entry.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.setActiveFile("audio_cache.dat");
        assertTrue(host.await(() -> restarted.getStatus(EPISODE) == CacheItem.CacheItemStatus.PAUSED));
        assertEquals(4000, restarted.getPosition(EPISODE));
        // Position, status and path all come back from the file.
        assertEquals("/x/episode1.wav", restarted.getFilePath(EPISODE));
        assertTrue(restarted.isCachedFile(EPISODE));

        // LOAD_CACHE reads the active file again and adds what it holds.
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "audio_cache.dat");
        // Adds an entry for the second episode to the file directly, without going through the
        // running service.
        saved.setStatus(MEDIA + "episode2.wav", CacheItem.CacheItemStatus.STOPPED);
        AudioCacheSaver.write(host.app, "audio_cache.dat", saved);
        host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class));
        assertTrue(host.await(() -> restarted.getStatus(MEDIA + "episode2.wav") == CacheItem.CacheItemStatus.STOPPED));
    }

    /**
     * The saved map once it holds the episode, else null.
     */
    private AudioCacheMap saved(String filename) {
        try {
            AudioCacheMap map = AudioCacheLoader.read(host.app, filename);
            // Returns null both when the file can't be read yet and when it lacks the entry, so
            // await retries in either case.
            return map.hasEntry(EPISODE) ? map : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void oldPodcastCacheIsMergedAndDeleted() throws Exception {
        // Writes an entry into the old per-podcast cache file before the app starts, so the first
        // launch finds it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPositionAndStatus(EPISODE, 7000, CacheItem.CacheItemStatus.STOPPED);
        AudioCacheSaver.write(host.app, "Podcast10435_cache.dat", old);

        Podcast10435_Episode episode = openEpisode(0).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(host.await(() -> cache.getPosition(EPISODE) == 7000
                && !host.app.getFileStreamPath("Podcast10435_cache.dat").exists()));
        assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getStatus(EPISODE));
        // After the merge, the service's preferences hold a not-found flag for the old file, keyed
        // by its name.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Podcast10435_cache.dat", false));
        assertNotNull(episode);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setActiveFile("audio_cache.dat");
        // Sends the downloader's completion broadcast by hand and names a cache file other than
        // the active one.
        Intent downloaded = new Intent(FileDownloader.BROADCAST_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(FileDownloader.EXTRA_FROM_URI, EPISODE);
        downloaded.putExtra(FileDownloader.EXTRA_TO_PATH, "/x/episode1.wav");
        downloaded.putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloaded);

        // The record must reach that other file on disk; the test polls the file until it holds
        // the entry.
        assertTrue(host.await(() -> saved("other_cache.dat") != null));
        AudioCacheMap other = saved("other_cache.dat");
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, other.getStatus(EPISODE));
        assertTrue(other.isCached(EPISODE));
        assertEquals("/x/episode1.wav", other.getFilePath(EPISODE));
    }
}
