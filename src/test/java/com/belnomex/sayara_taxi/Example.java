package com.belnomex.sayara_taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and does the Dart side's part for the calls in
 * the file -Dcalls names, one a line: a method and its arguments as one JSON object, or "wait N"
 * to let N seconds pass. Prints each reply and the notifications shown after it. Not a test:
 * mvn -q test -Dtest=Example -Dcalls=example/start.calls
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost(null);
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) continue;
            if (call[0].equals("wait")) {
                host.passUntil(Double.parseDouble(call[1]), () -> false);
                System.out.println("waited " + call[1] + " s");
            } else {
                System.out.println(call[0] + " -> " + host.call(call[0], call.length > 1 ? AndroidHost.args(call[1]) : null));
            }
            for (StatusBarNotification shown : shadowOf(nm).getActiveNotifications()) {
                Notification n = shown.getNotification();
                StringBuilder actions = new StringBuilder();
                for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) actions.append(" [").append(a.title).append(']');
                System.out.println("  notification " + shown.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
            }
        }
    }
}
