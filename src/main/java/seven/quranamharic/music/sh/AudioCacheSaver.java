/*
 * Handles each intent on the IntentService worker thread. onStartCommand first puts the service in
 * the foreground; onHandleIntent then fetches the registered map from AudioCacheService and writes
 * it through write. Afterwards it leaves the foreground and broadcasts the result. A name with no
 * registered map gives ERROR, and onDestroy's cancelled flag turns a later intent into CANCELLED.
 */
package seven.quranamharic.music.sh;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app's private file
 * of that name and answers SAVED, CANCELLED or ERROR. It is started with startForegroundService,
 * so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "seven.quranamharic.music.sh.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "seven.quranamharic.music.sh.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "seven.quranamharic.music.sh.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "seven.quranamharic.music.sh.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon after. The
     * notification uses AudioCacheService's channel.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services show the same notification id.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name, and the stream is closed even when
        // writing fails; AudioCacheUpdater writes through here as well.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, so the foreground
        // call is not held up by earlier work.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the answer when no map is registered under the name.
        String action = BROADCAST_ERROR;
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else if (map != null) {
            try {
                write(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        // Passing true also removes the notification.
        stopForeground(true);

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
