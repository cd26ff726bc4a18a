/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag.
 */
package seven.quranamharic.music.sh;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
        private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
