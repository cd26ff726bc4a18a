/*
 * Checks what the episode screen shows and offers: the text fields for a chosen item, the share
 * text, toasts from the go-to-current-track item, the preferences item and back, and which
 * long-press menu ids appear before and after an episode is cached. Tests change fields of
 * playlist items after launch and before tapping, so the screen reads the changed values when it
 * opens. contextMenu builds a fresh menu on each call, so it reflects the current cache state, and
 * PlaybackTest reuses it.
 */
package seven.quranamharic.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EpisodeScreenTest extends AppTestBase {

    /**
     * An hour before the class loads. Its RSS-style text goes into the items, and the expected
     * strings are built from the same Date.
     */
    private static final Date HOUR_AGO = new Date(System.currentTimeMillis() - 3600000L);
    /**
     * RFC 822 style, as an RSS pubDate uses. The US locale keeps the day and month names in
     * English whatever the machine's locale is.
     */
    private static final String RSS_HOUR_AGO =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(HOUR_AGO);

    @Test
    public void showsTheEpisodeItOpensOn() throws Exception {
        Podcast10435 list = launch().get();
        Playlist playlist = Podcast10435_PlaylistManager.getCurrentPlaylist();
        playlist.getItem(1).date = RSS_HOUR_AGO;
        // 95 is expected to show as 1:35 (1 × 60 + 35), so the screen reads this field as seconds.
        playlist.getItem(1).duration = 95;
        // A date the screen cannot parse; it is expected to be shown as it stands.
        playlist.getItem(0).date = "spring";
        playlist.getItem(0).description = null;

        ActivityController<Podcast10435_Episode> controller = tap(list, 1);
        Podcast10435_Episode episode = controller.get();
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals(DateUtils.getRelativeTimeSpanString(HOUR_AGO.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(),
                text(episode, R.id.date_text));
        assertEquals("The second episode.", text(episode, R.id.description_text));
        assertEquals("1:35", text(episode, R.id.time_total));

        // newIntent reuses the same activity with another track index. The fields must update in
        // place, and a null description shows as No description.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals("spring", text(episode, R.id.date_text));
        assertEquals("No description", text(episode, R.id.description_text));
    }

    @Test
    public void sharesTheEpisodeAsText() throws Exception {
        Podcast10435 list = launch().get();
        AudioItem item = Podcast10435_PlaylistManager.getCurrentPlaylist().getItem(1);
        item.country = "Ethiopia";
        item.location = "Addis Ababa";
        item.date = RSS_HOUR_AGO;
        Podcast10435_Episode episode = tap(list, 1).get();

        // The expected share text is the title, then country, location and the short formatted
        // date in parentheses, then the URI.
        assertEquals("Listening to Episode 2 (Ethiopia, Addis Ababa, "
                        + DateUtils.formatDateTime(episode, HOUR_AGO.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + ") " + MEDIA + "episode2.wav",
                share(episode));

        item.country = null;
        item.location = null;
        item.date = "spring";
        // With no country or location and an unparseable date, the parentheses stay empty; with no
        // date at all they are dropped.
        assertEquals("Listening to Episode 2 () " + MEDIA + "episode2.wav", share(episode));

        item.date = null;
        assertEquals("Listening to Episode 2 " + MEDIA + "episode2.wav", share(episode));
    }

    private static String share(Podcast10435_Episode episode) {
        // Each share starts a new activity, and getNextStartedActivity consumes it, so repeated
        // calls each see their own intent.
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent intent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void gotoCurrentTrackToastsWhenThereIsNone() throws Exception {
        // Built without an intent, and after startHost cleared the current playlist, this screen
        // has no playlist to go to.
        Podcast10435_Episode empty = Robolectric.buildActivity(Podcast10435_Episode.class).setup().get();
        host.run();
        shadowOf(empty).clickMenuItem(R.id.goto_current_track);
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());

        // Once a playlist is loaded but nothing plays, the toast text changes.
        Podcast10435_Episode episode = openEpisode(0).get();
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferencesItemOpensPreferencesAndBackCloses() throws Exception {
        Podcast10435_Episode episode = openEpisode(0).get();
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        episode.onBackPressed();
        assertTrue(episode.isFinishing());
    }

    @Test
    public void longPressMenuFollowsTheCacheState() throws Exception {
        Podcast10435_Episode episode = openEpisode(0).get();
        // For an uncached episode the long-press menu holds ids 11, 12 and 14; once the entry has
        // a path and is pinned, it holds 15 and 19.
        assertEquals(List.of(11, 12, 14), contextMenu(episode));

        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.cacheMap.setPath(MEDIA + "episode1.wav", "/x/episode1.wav");
        cache.setPinned(MEDIA + "episode1.wav", true);
        assertEquals(List.of(15, 19), contextMenu(episode));
    }

    static List<Integer> contextMenu(Podcast10435_Episode episode) {
        View play = episode.findViewById(R.id.play);
        // ContextMenuBuilder is the platform's internal menu class. It is used because
        // onCreateContextMenu needs a real ContextMenu to fill.
        ContextMenu menu = new ContextMenuBuilder(episode);
        // The play button is passed as the view the menu is for, with no menu info.
        episode.onCreateContextMenu(menu, play, null);
        List<Integer> ids = new ArrayList<>();
        for (int index = 0; index < menu.size(); index++) {
            ids.add(menu.getItem(index).getItemId());
        }
        return ids;
    }
}
