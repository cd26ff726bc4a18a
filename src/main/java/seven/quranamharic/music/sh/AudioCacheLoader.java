/*
 * Runs one load per intent on the IntentService's worker thread. read opens the private file and
 * parses it with AudioCacheMap.read, and onHandleIntent turns the outcome into a broadcast action.
 * A loaded map is registered with AudioCacheService before the broadcast goes out, so a receiver
 * can fetch it at once. onDestroy sets the cancelled flag that the worker checks.
 */
package seven.quranamharic.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's private files, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The
 * MERGE_AND_DELETE extra is passed back with the answer.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "seven.quranamharic.music.sh.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "seven.quranamharic.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "seven.quranamharic.music.sh.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "seven.quranamharic.music.sh.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "seven.quranamharic.music.sh.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "seven.quranamharic.music.sh.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is destroyed while a file is being read; that read is then reported
     * cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater; try-with-resources closes the file even when parsing throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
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
        String action;
        try {
            AudioCacheMap map = read(this, filename);
            // Checked after the read, so a destroy during reading drops the map instead of
            // registering it.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag is only echoed, defaulting to false, so the receiver decides what to do with
        // the loaded map.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
