package seven.quranamharic.music.sh;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts. Each broadcast carries
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. ACTION_CANCEL stops the download of its FROM_URI,
 * running or queued, and removes the partial file.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "seven.quranamharic.music.sh.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "seven.quranamharic.music.sh.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "seven.quranamharic.music.sh.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "seven.quranamharic.music.sh.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "seven.quranamharic.music.sh.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "seven.quranamharic.music.sh.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "seven.quranamharic.music.sh.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "seven.quranamharic.music.sh.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "seven.quranamharic.music.sh.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "seven.quranamharic.music.sh.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "seven.quranamharic.music.sh.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_AUTOPLAY = "seven.quranamharic.music.sh.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "seven.quranamharic.music.sh.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES = "seven.quranamharic.music.sh.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "seven.quranamharic.music.sh.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "seven.quranamharic.music.sh.extra.ERROR_MESSAGE";

    /**
     * URIs whose cancel arrived on the main thread. A CANCEL is queued behind the download it
     * stops, so the worker forgets the URI when it reaches that CANCEL.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) cancelledUris.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) cancelledUris.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (cancelledUris.contains(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                error(intent, "Unacceptable content type " + contentType);
                return;
            }

            long total = Math.max(connection.getContentLengthLong(), 0L);
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelledUris.contains(fromUri)) break;
                    out.write(buffer, 0, count);
                    done += count;
                    Intent progress = broadcastIntent(BROADCAST_PROGRESS, intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            if (cancelledUris.contains(fromUri)) {
                file.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }

            Intent downloaded = broadcastIntent(BROADCAST_DOWNLOADED, intent);
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            file.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void error(Intent request, String message) {
        Intent error = broadcastIntent(BROADCAST_ERROR, request);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(action, request));
    }

    private static Intent broadcastIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
