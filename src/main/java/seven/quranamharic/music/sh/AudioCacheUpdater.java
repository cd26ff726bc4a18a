/*
 * onStartCommand enters the foreground through AudioCacheSaver's shared notification, and
 * onHandleIntent does the whole update on the worker thread. It finds the map, checks the
 * cancelled flag set by onDestroy, changes the entry and writes the file with
 * AudioCacheSaver.write. The result intent starts as ERROR and its action is replaced as the steps
 * succeed. The filename and key are added whatever the outcome.
 */
package seven.quranamharic.music.sh;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's active one:
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * map, else the saved file, else a new map), saves that file and answers SAVED with KEY, PATH and
 * the autoplay extras, or CANCELLED or ERROR with KEY. It runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "seven.quranamharic.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "seven.quranamharic.music.sh.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "seven.quranamharic.music.sh.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "seven.quranamharic.music.sh.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "seven.quranamharic.music.sh.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "seven.quranamharic.music.sh.extra.KEY";
    static final String EXTRA_PATH = "seven.quranamharic.music.sh.extra.PATH";
    static final String EXTRA_AUTOPLAY = "seven.quranamharic.music.sh.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "seven.quranamharic.music.sh.extra.AUTOPLAY_INTENT";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            // The registered map is changed in place, so its other users see the download at once.
            // Only when none is registered is the file read, and a missing file starts an empty
            // map. Any other read or write failure lands in the IOException branch as ERROR.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Checked after loading and before any change, so a cancelled run leaves both the map
            // and the file untouched.
            if (cancelled) {
                result.setAction(BROADCAST_CANCELLED);
            } else {
                map.setPath(key, path);
                map.setPinned(key, true);
                // Status is set last, so a status listener already finds the entry pinned with its
                // path; with a non-empty path, isCached is then true.
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result.setAction(BROADCAST_SAVED);
                result.putExtra(EXTRA_PATH, path);
                result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                // The autoplay extras are only echoed on SAVED, for the receiver to act on.
                result.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
        } catch (IOException e) {
            result.setAction(BROADCAST_ERROR);
        }
        stopForeground(true);

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
