package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;

/**
 * The app's services as Android runs them, for the host and the tests (Robolectric only records a
 * start or a bind): a started service is created once and gets each start command; a bind by a
 * given intent creates the service at that moment and hands over its binder.
 */
public final class Services {
    private static final Map<Application, Map<String, Service>> RUNNING = new WeakHashMap<>();

    private Services() {
    }

    /** Creates (once) and starts each service the app asked to start since the last call. */
    public static void startRequested(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = get(app, intent);
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Lets a bind with this intent (action and package) create its service then and get its binder. */
    public static void bindOnDemand(final Application app, final Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return;
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        IBinder binder = get(app, intent).onBind(intent);
                        return binder == null ? null : binder.queryLocalInterface(descriptor);
                    }
                });
    }

    private static synchronized Service get(Application app, Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return null;
            }
            name = info.serviceInfo.name;
        }
        Map<String, Service> running = RUNNING.get(app);
        if (running == null) {
            running = new HashMap<>();
            RUNNING.put(app, running);
        }
        if (!running.containsKey(name)) {
            try {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return running.get(name);
    }
}
