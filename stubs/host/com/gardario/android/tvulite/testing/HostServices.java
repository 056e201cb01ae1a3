/*
 * Host part (Robolectric): plays the system's service manager for the app. A bound service is
 * built from the manifest entry its intent resolves to, given the real bind intent, connected to
 * its client at once, and destroyed when its last client unbinds. Started services are only recorded by Robolectric:
 * runStartedServices() runs them.
 */
package com.gardario.android.tvulite.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HostServices {
    private static Application owner;
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static final Map<ServiceConnection, Intent> connections = new HashMap<>();

    static void prepareBind(Intent intent, ServiceConnection conn) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) { // a new test: the last one's services are gone
            services.clear();
            connections.clear();
            owner = app;
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return;
        }
        ComponentName cn = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        Service service = services.computeIfAbsent(cn, c -> build(c, intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, service.onBind(intent));
        // Robolectric's create() has already run the service's first messages; a device would
        // connect the client right after: so connect it now, not at some later idle.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent bound = new Intent(intent).setComponent(cn);
        connections.put(conn, bound);
    }

    static void unbound(ServiceConnection conn) {
        Intent intent = connections.remove(conn);
        if (intent == null || RuntimeEnvironment.getApplication() != owner) {
            return;
        }
        for (Intent other : connections.values()) {
            if (other.getComponent().equals(intent.getComponent())) {
                return;
            }
        }
        Service service = services.remove(intent.getComponent());
        service.onUnbind(intent);
        service.onDestroy();
    }

    /** The running instance of a bound service, or null. */
    public static <T extends Service> T bound(Class<T> cls) {
        return cls.cast(services.get(new ComponentName(RuntimeEnvironment.getApplication(), cls)));
    }

    /** Creates and starts each service the app asked to start since the last call; returns them. */
    public static List<Service> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // Robolectric also lists the (implicit) bind intents here
            }
            started.add(Robolectric.buildService(serviceClass(intent.getComponent()), intent)
                    .create().startCommand(0, 1).get());
        }
        return started;
    }

    /**
     * Runs the main looper (without moving its clock) while the app's background threads work,
     * until the condition holds; false on time-out.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private static Service build(ComponentName cn, Intent intent) {
        return Robolectric.buildService(serviceClass(cn), intent).create().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName cn) {
        try {
            return (Class<? extends Service>) Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
