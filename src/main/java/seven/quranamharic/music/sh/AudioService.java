/*
 * Commands arrive as start intents (play, pause, stop) or through the bound LocalBinder; the start
 * commands and player callbacks run on the main thread. play builds a new MediaPlayer and calls
 * prepareAsync, onPrepared starts it and schedules positionUpdater, and onCompletion or onError
 * releases it. Every state change goes through setState, which updates the playlist, records the
 * state in the cache map registered under CACHE_FILENAME and broadcasts it. The playlist comes
 * from setPlaylist or, at the first play, from the playlist staged by the static hooks.
 */
package seven.quranamharic.music.sh;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: the cached file when the audio cache holds the
 * track, a local or embedded track directly, any other track by streaming its URI. State, position,
 * track and error changes are sent as local broadcasts, and the playlist's current index and state
 * follow what is played.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "seven.quranamharic.music.sh.audio.action.START";
    public static final String ACTION_PLAY = "seven.quranamharic.music.sh.audio.action.PLAY";
    public static final String ACTION_PAUSE = "seven.quranamharic.music.sh.audio.action.PAUSE";
    public static final String ACTION_STOP = "seven.quranamharic.music.sh.audio.action.STOP";

    public static final String BROADCAST_STATE_CHANGED = "seven.quranamharic.music.sh.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "seven.quranamharic.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "seven.quranamharic.music.sh.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "seven.quranamharic.music.sh.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "seven.quranamharic.music.sh.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "seven.quranamharic.music.sh.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "seven.quranamharic.music.sh.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = "seven.quranamharic.music.sh.extra.SEEK_TO";
    public static final String EXTRA_STATE = "seven.quranamharic.music.sh.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "seven.quranamharic.music.sh.extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = "seven.quranamharic.music.sh.extra.FILE";
    public static final String EXTRA_SEEK_POSITION = "seven.quranamharic.music.sh.extra.SEEK_POSITION";
    public static final String EXTRA_TEXT = "seven.quranamharic.music.sh.extra.TEXT";

    /**
     * The audio cache file whose map tells which tracks are downloaded.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The playlist that the playlist manager loaded or expanded last. A service with no playlist
     * plays from it.
     */
    private static volatile Playlist stagedPlaylist;

    /**
     * -1 means no track has been played; getCurrentItem then gives an empty item.
     */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Not used in playback; it is only taken from PLAY and sent with each state broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; until then getDuration and
     * getCurrentPosition return 0 and seekTo only stores the start.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingLocalFile;
    private boolean active;
    /**
     * Milliseconds to seek to once the player is prepared; 0 starts at the beginning.
     */
    private int startPosition;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sends the file URI and position once a second while Playing. A run that finds another state
     * does not repost, and pause and releasePlayer remove pending runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                send(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    static void onPlaylistLoaded(Playlist playlist) {
        stagedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        stagedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START, unknown actions and a null intent do nothing here; START_NOT_STICKY keeps
        // the system from restarting the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra keeps the current player type or track, and SEEK_TO defaults to 0.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex), intent.getIntExtra(EXTRA_SEEK_TO, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * An empty item, never null, when no track is current.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : new AudioItem();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingLocalFile() {
        return playingLocalFile;
    }

    /**
     * Milliseconds; 0 until the player is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * Before the player is prepared, the position is where playback will start.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            startPosition = position;
        }
    }

    /**
     * A paused track resumes where it is; any other track starts at seekTo milliseconds.
     */
    private void play(int trackIndex, int seekTo) {
        // The staged playlist is taken only when the service has none, so setPlaylist wins; with
        // no playlist, or a null item from getItem, nothing changes.
        if (playlist == null) playlist = stagedPlaylist;
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item == null) return;

        // Example: paused on track 2, PLAY with index 2 resumes where it stopped and ignores
        // seekTo. Index 3 with seekTo 30000 drops the old player, broadcasts TRACK_CHANGED with 3
        // and starts the new track at 30 s once prepared.
        if (trackIndex == currentTrackIndex && prepared && playbackState == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        releasePlayer();
        // Replaying the current track, such as after a stop, sends no TRACK_CHANGED.
        if (trackIndex != currentTrackIndex) {
            currentTrackIndex = trackIndex;
            Intent trackChanged = broadcastIntent(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            send(trackChanged);
        }
        playlist.setCurrentIndex(trackIndex);
        startPosition = seekTo;

        // A track pinned with a path in the cache map plays from that file; with no registered
        // map, or a key that is not cached, it falls back to the URI.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        playingLocalFile = cache != null && cache.isCached(item.uri);
        // Only tracks that are neither cached, local nor embedded count as streaming, which picks
        // STREAMING rather than PLAYING for the cache status.
        streaming = !playingLocalFile && !item.isLocal() && !item.isEmbedded();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (playingLocalFile) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else if (item.isEmbedded()) {
                player.setDataSource(this, Uri.parse(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing and the now-playing text are sent before prepareAsync, so receivers see
            // them before onPrepared can report Playing.
            setState(PlaybackState.Preparing);
            Intent text = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_TEXT, item.title);
            send(text);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A bad data source is handled like a player error: the player is released, the state
            // goes to Stopped, then ERROR is broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Only a playing track pauses; in Preparing or Stopped the command is ignored.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The seek happens before start, so playback begins at the stored position.
        if (startPosition > 0) mediaPlayer.seekTo(startPosition);
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        handler.postDelayed(positionUpdater, 1000);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback stops at the end of a track; nothing here moves to the next one.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * The player is dropped and the state goes to Stopped before ERROR is sent, so the screen
     * shows the error last.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        send(broadcastIntent(BROADCAST_ERROR));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called.
        return true;
    }

    private void releasePlayer() {
        // prepared is reset even when there is no player, so the getters go back to 0.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        // Keeps the playlist's state equal to the service's.
        if (playlist != null) playlist.state = state;
        recordCacheStatus(state);
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);
    }

    /**
     * The played item's cache entry follows the state: STREAMING or PLAYING while it plays, PAUSED,
     * or STOPPED. Preparing changes nothing.
     */
    private void recordCacheStatus(PlaybackState state) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        String key = getCurrentItem().uri;
        // Nothing is recorded without a registered map or a current item with a URI.
        if (cache == null || key.length() == 0 || state == PlaybackState.Preparing) return;
        if (state == PlaybackState.Playing) {
            cache.setStatus(key, streaming ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
        } else {
            cache.setStatus(key, state == PlaybackState.Paused ? CacheItem.CacheItemStatus.PAUSED
                    : CacheItem.CacheItemStatus.STOPPED);
        }
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so receivers that filter on it match.
     */
    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
