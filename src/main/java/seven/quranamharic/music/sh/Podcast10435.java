package seven.quranamharic.music.sh;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's episode list, the app's launcher. It asks the playlist manager for the saved
 * playlist and, when there is none, has the manager expand it from the podcast's resource arrays
 * and save it. A tap on an episode opens Podcast10435_Episode on it.
 */
public class Podcast10435 extends AndromoActivity {

    static final String PLAYLIST_FILENAME = "Podcast10435_playlist.dat";

    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    /**
     * The PendingIntent that plays the track of the playlist in AudioService, for the autoplay of a
     * finished download.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title,
                                          int requestCode) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context.getApplicationContext(), AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast10435_activity_title);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.podcast_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpActivity();

        ListView listView = (ListView) findViewById(R.id.episode_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast10435.this, Podcast10435_Episode.class);
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });

        IntentFilter filter = new IntentFilter(Podcast10435_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast10435_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Podcast10435_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Podcast10435_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // The saved audio cache is registered before an episode screen opens, so the screen's
        // setActiveFile adopts it.
        Intent loadCache = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, this, AudioCacheService.class);
        loadCache.putExtra("seven.quranamharic.music.sh.extra.FILENAME", AudioService.CACHE_FILENAME);
        startService(loadCache);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Expanding works on the manager's current playlist, so an empty one with the podcast's id is
     * made current first.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast10435", "Podcast10435");
        expander.title = getActivityTitle();
        Podcast10435_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(Podcast10435_PlaylistManager.ACTION_EXPAND, null, this,
                Podcast10435_PlaylistManager.class);
        intent.putExtra(Podcast10435_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast10435_titles);
        intent.putExtra(Podcast10435_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast10435_files);
        intent.putExtra(Podcast10435_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast10435_descriptions);
        intent.putExtra(Podcast10435_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast10435_track_types);
        intent.putExtra(Podcast10435_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Podcast10435_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showEpisodes(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < playlist.size(); index++) {
            titles.add(playlist.getItem(index).title);
        }
        ListView listView = (ListView) findViewById(R.id.episode_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Podcast10435_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (Podcast10435_PlaylistManager.getCurrentPlaylist() != null) {
                showEpisodes(Podcast10435_PlaylistManager.getCurrentPlaylist());
            }
        }
    }
}
