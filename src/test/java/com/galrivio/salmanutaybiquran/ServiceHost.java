package com.galrivio.salmanutaybiquran;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android does for the app and Robolectric leaves out: one instance per
 * service class, handed out to bindService and given the intents that startService sent.
 */
final class ServiceHost {

    private static final Map<String, Service> services = new HashMap<>();
    private static Application application;
    private static int startId;

    private ServiceHost() {
    }

    /**
     * The running instance of a service, created on first use; bindService hands out its binder
     * for an intent naming the class with no action or with one of the given actions.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> type, String... bindActions) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            services.clear();
            application = app;
        }
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            Intent intent = new Intent(app, type);
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), binder);
            for (String action : bindActions) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, type), new ComponentName(app, type), binder);
            }
        }
        return (T) service;
    }

    /** Hands every intent sent with startService so far to its service; returns how many. */
    static int deliverStarted() throws ClassNotFoundException {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            get(type).onStartCommand(intent, 0, ++startId);
            count++;
        }
        return count;
    }
}
