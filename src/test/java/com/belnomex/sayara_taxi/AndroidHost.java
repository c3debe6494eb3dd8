package com.belnomex.sayara_taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the Dart side's part and Android's around the app under Robolectric: launches MainActivity,
 * sends calls on the channel sayara/ringtone, and runs each service that the app starts, one
 * instance a class, until it stops itself.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AndroidHost(Intent launch) {
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The reply as text: the value of a success, "error <code>" or "notImplemented". */
    String call(String method, Map<String, Object> arguments) {
        AtomicReference<String> reply = new AtomicReference<>();
        activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().send(
            "sayara/ringtone",
            new MethodCall(method, arguments),
            new MethodChannel.Result() {
                public void success(Object result) { reply.set(String.valueOf(result)); }
                public void error(String code, String message, Object details) { reply.set("error " + code); }
                public void notImplemented() { reply.set("notImplemented"); }
            });
        if (!passUntil(10, () -> reply.get() != null)) throw new AssertionError("no reply to " + method);
        return reply.get();
    }

    static Map<String, Object> args(String json) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (String key : (Iterable<String>) object::keys) map.put(key, object.get(key));
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
        return map;
    }

    /**
     * Lets up to `seconds` pass, the main looper's clock kept with the real one, which the app's
     * own time checks and the network use; true once `done` holds.
     */
    boolean passUntil(double seconds, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); ; ) {
            runServices();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @SuppressWarnings("unchecked")
    void runServices() {
        for (boolean busy = true; busy; ) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                try {
                    if (service == null) {
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                        running.put(name, service);
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            for (String name : new ArrayList<>(running.keySet())) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    busy = true;
                    running.remove(name).destroy();
                }
            }
        }
    }

    /** The running instance of a service, or null. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = running.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }
}
