/*
 * Deletes files through AsyncTask: doInBackground does the deletions and onPostExecute passes the
 * single success flag to the callback, which may be null.
 */
package seven.quranamharic.music.sh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then reports on the main thread whether every file
 * is gone.
 */
public class AsyncDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean successful);
    }

    private final DeleteCallback callback;

    public AsyncDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted, and one failure only clears the flag, so the other
            // paths are still tried; with no paths the result is true.
            if (file.exists() && !file.delete()) {
                successful = false;
            }
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (callback != null) {
            callback.onResult(successful);
        }
    }
}
