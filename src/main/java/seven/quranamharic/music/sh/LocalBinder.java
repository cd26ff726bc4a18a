package seven.quranamharic.music.sh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service in this process. The weak reference keeps a bound client from holding a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
