package seven.quranamharic.music.sh;

import android.content.Context;

/**
 * One entry of the audio cache: its status, the saved seek position in milliseconds, the path of
 * the downloaded file, and whether that file is kept (pinned).
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        CacheItemStatus(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public int position;
    public String path = "";
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.position = position;
        item.path = path;
        item.pinned = pinned;
        return item;
    }
}
