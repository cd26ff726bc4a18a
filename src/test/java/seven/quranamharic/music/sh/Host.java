/*
 * Acts as the device around the app under Robolectric. Services are created lazily and kept per
 * class name, and started intents are pulled from the shadow application and fed to
 * onStartCommand. Binds are answered with binders registered for every action a service's manifest
 * filters declare. run and await step the main looper and deliver intents in a loop; await also
 * polls a condition while the services' own threads work in real time. advance moves the main
 * looper's clock. destroy removes a service and registers binders again, and finish drains
 * IntentService worker loopers before the next test clears static state.
 */
package seven.quranamharic.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a device does and Robolectric leaves to its caller: external storage is
 * mounted, the player knows every data source (a minute of audio), the app's services are created,
 * each started intent reaches its service's onStartCommand, and a bind with a service's action is
 * answered with that service's binder.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class name. An entry means the service has been created and not
     * yet destroyed.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start id handed to onStartCommand, incremented before each use, so the first id is 1.
     */
    private int startId;

    Host() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source is reported as 60000 ms long, which is why the screens show a total of
        // 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        registerBinders();
    }

    /**
     * Each action of a service's intent filters binds to that service.
     */
    private void registerBinders() throws Exception {
        PackageManager packageManager = app.getPackageManager();
        // Reading each binder calls service(), so registering creates every declared service up
        // front.
        for (ServiceInfo info : packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ComponentName name = new ComponentName(app, info.name);
            for (IntentFilter filter : shadowOf(packageManager).getIntentFiltersForService(name)) {
                for (int index = 0; index < filter.countActions(); index++) {
                    Intent intent = new Intent(filter.getAction(index)).setComponent(name);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            intent, name, service(info.name).onBind(intent));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(serviceClass.getName());
    }

    private Service service(String className) {
        // computeIfAbsent builds and creates each service once; later calls return the same
        // instance until destroy removes it.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }).get();
    }

    /**
     * Destroys a service as the system does when it stops it; the next use creates it again.
     */
    void destroy(Class<? extends Service> serviceClass) throws Exception {
        ServiceController<? extends Service> controller = services.remove(serviceClass.getName());
        if (controller != null) controller.destroy();
        // The old binders came from the destroyed instance. Registering again builds a new
        // instance and points binds at its binder.
        registerBinders();
    }

    /**
     * Waits until each worker thread has done the work queued on it, so that none of it reaches
     * the app's static state after this host ends.
     */
    void finish() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                // IntentService keeps its worker looper in a private field, which is read by
                // reflection; idling that looper returns once the work queued there is done.
                Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(worker).idle();
            }
        }
    }

    /**
     * Runs the main thread and hands every started intent to its service until none is left.
     */
    void run() {
        Intent intent;
        do {
            // Main-thread work may start more services, and their onStartCommand may post more
            // work, so the loop repeats until a pass finds no intent.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /**
     * Runs the host until the condition holds, while the services' threads work; false after ten
     * seconds.
     */
    boolean await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit measured on the wall clock, not on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            run();
            if (condition.getAsBoolean()) return true;
            // The short sleep gives worker threads and local HTTP exchanges time to progress
            // between polls.
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Lets the given time pass on the main thread's clock, as the player and the screens see it.
     */
    void advance(long millis) {
        run();
        // The run before delivers work already due; idleFor then fires callbacks due within the
        // span, and the run after delivers intents those callbacks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }
}
