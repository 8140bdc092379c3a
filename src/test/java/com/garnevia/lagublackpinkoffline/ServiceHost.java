package com.garnevia.lagublackpinkoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plays Android's part for the tests, which Robolectric only records: builds each service the app
 * starts or binds, hands it the started intents, registers its binder for bindService, runs
 * AsyncTask work, and idles the main and background loopers until nothing is left to do.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * A concurrent queue, since AsyncTask may hand work to the executor from any thread.
     */
    private final Queue<Runnable> backgroundTasks = new ConcurrentLinkedQueue<>();
    /**
     * Rises by one for each delivered start, as Android's start ids do.
     */
    private int startId;

    ServiceHost() {
        // AsyncTask work is only queued here, so it runs when run() polls it rather than on its
        // own thread.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
    }

    /**
     * Creates the service as BIND_AUTO_CREATE would, so that bindService with a plain intent for
     * it, or with one of the given actions, connects to its onBind binder.
     */
    <S extends Service> S bindable(Class<S> type, String... actions) {
        S service = service(type);
        ComponentName component = new ComponentName(app, type);
        register(service, new Intent(app, type), component);
        for (String action : actions) {
            register(service, new Intent(action, null, app, type), component);
        }
        return service;
    }

    private void register(Service service, Intent intent, ComponentName component) {
        // onBind is called once per registered intent, and that binder answers bindService for
        // that exact intent.
        IBinder binder = service.onBind(intent);
        // FilterComparison matches intents by action, data, type, component and categories, so
        // intents Robolectric records later compare equal to these.
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    /**
     * The running instance of the service, created when there is none.
     */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create() runs onCreate once. Caching by class name makes starts and binds reach the
            // same instance.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (S) controller.get();
    }

    /**
     * Delivers every started service intent and runs every task and message, round after round,
     * until a round finds nothing more. Delayed main-looper messages stay for the test's clock.
     */
    void run() {
        // Capped at 200 rounds, so a service that keeps posting work cannot hang the test. After
        // the cap run() simply returns.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records bindService among the started intents too; Android starts
                // nothing on a bind, so the intents registered for binding are not delivered.
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    start(intent);
                }
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            Runnable task;
            while ((task = backgroundTasks.poll()) != null) {
                task.run();
                busy = true;
            }
            stopFinished();
            // Finishes only when a round delivered and ran nothing and the main looper holds no
            // due message.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent) {
        try {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type);
            ServiceController controller = services.get(type.getName());
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Destroys every service still running, as Android does once they are stopped and unbound, so
     * that none outlives its test and hears the next one's broadcasts through the process-wide
     * LocalBroadcastManager.
     */
    void destroyAll() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /**
     * A service that stopped itself and has no bound client is destroyed, as Android does.
     */
    private void stopFinished() {
        services.entrySet().removeIf(entry -> {
            ServiceController<? extends Service> controller = entry.getValue();
            // Only the plain class intent counts as bound. bindable always registers it, so a
            // bindable service is never destroyed here.
            Intent plain = new Intent().setClassName(app, entry.getKey());
            boolean bound = bindIntents.contains(new Intent.FilterComparison(plain));
            if (shadowOf(controller.get()).isStoppedBySelf() && !bound) {
                controller.destroy();
                return true;
            }
            return false;
        });
    }
}
