package seven.quranamharic.music.sh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh PendingIntent request code on each call.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
