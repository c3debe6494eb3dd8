/*
 * Hosts the Flutter UI and bridges one method channel to two Android services: an alarm service
 * for offers and a watch service that needs a token. Each channel call is handed in turn to one
 * background thread, which reads the arguments, fills defaults for missing ones, calls the
 * matching service helper and then posts exactly one reply back to the UI thread. The activity
 * also turns an `open_inbox` launch extra into a stored flag in the preferences file used by
 * Flutter's shared_preferences plugin. At creation it asks for location, audio and notification
 * permissions that are not yet granted.
 */
package com.belnomex.sayara_taxi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity {
    private static final ExecutorService CHANNEL_THREAD =
        Executors.newSingleThreadExecutor(r -> new Thread(r, "sayara-ringtone-ch"));

    /**
     * All calls share one thread, so two quick calls such as start then stop reach the services
     * in the order they were sent.
     */
    private static void handleChannelCall(final MainActivity activity, final MethodCall call, final MethodChannel.Result result) {
        // Channel work runs off the UI thread; replies are posted back to it.
        CHANNEL_THREAD.execute(() -> processChannelCall(call, activity, result));
    }

    /**
     * Every branch picks a single reply Runnable that is posted once, because a channel Result
     * must be answered only once. Any exception skips that reply and posts an error instead.
     */
    private static void processChannelCall(
        final MethodCall call,
        final MainActivity activity,
        final MethodChannel.Result result
    ) {
        try {
            Runnable reply;
            // A null method name becomes the empty string, which falls through to the default
            // branch and is answered with notImplemented.
            switch (call.method != null ? call.method : "") {
                case "start": {
                    // These assignments throw ClassCastException if Dart sends another type, for
                    // example a number for `code`. The catch below turns that into a
                    // `ringtone_error` reply.
                    final String codeArg = call.argument("code");
                    // Missing text arguments get built-in defaults. The default body embeds
                    // `code`, so `code` must be resolved before `body`.
                    final String code = codeArg != null ? codeArg : "\u0637\u0644\u0628";
                    final String titleArg = call.argument("title");
                    final String title = titleArg != null ? titleArg
                        : "\u0637\u0644\u0628 \u062a\u0627\u0643\u0633\u064a \u062c\u062f\u064a\u062f";
                    final String bodyArg = call.argument("body");
                    final String body = bodyArg != null
                        ? bodyArg
                        : "\u0637\u0644\u0628 " + code + " \u2014 \u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0644\u0645\u0648\u0627\u0641\u0642\u0629 \u0623\u0648 \u0627\u0644\u0631\u0641\u0636";
                    final Integer tripIdArg = call.argument("trip_id");
                    // A missing `trip_id` becomes 0.
                    final int tripId = tripIdArg != null ? tripIdArg.intValue() : 0;
                    final String kindArg = call.argument("kind");
                    final String kind = kindArg != null ? kindArg : "offer";
                    final Double pickupLatArg = call.argument("pickup_lat");
                    // Missing coordinates become NaN rather than 0, so a real point at 0,0 stays
                    // distinct from no location. Dart must send doubles here, since an integer
                    // would fail the assignment to Double.
                    final double pickupLat = pickupLatArg != null ? pickupLatArg.doubleValue() : Double.NaN;
                    final Double pickupLngArg = call.argument("pickup_lng");
                    final double pickupLng = pickupLngArg != null ? pickupLngArg.doubleValue() : Double.NaN;
                    // `maps_url` has no default and stays null when absent.
                    final String mapsUrl = call.argument("maps_url");
                    // The application context is passed so the service start holds no reference to
                    // the activity.
                    OfferAlarmService.Companion.startOfferAlarm(
                        activity.getApplicationContext(),
                        code,
                        title,
                        body,
                        tripId,
                        kind,
                        pickupLat,
                        pickupLng,
                        mapsUrl
                    );
                    reply = () -> replyStartSucceeded(result);
                    break;
                }
                case "stop": {
                    final Integer muteTripIdArg = call.argument("mute_trip_id");
                    // A missing `mute_trip_id` is passed to muteAlarm as 0.
                    final int muteTripId = muteTripIdArg != null ? muteTripIdArg.intValue() : 0;
                    OfferAlarmService.Companion.muteAlarm(activity.getApplicationContext(), muteTripId);
                    reply = () -> replyStopSucceeded(result);
                    break;
                }
                case "clearMute":
                    OfferAlarmService.Companion.reset(activity.getApplicationContext());
                    reply = () -> replyClearMuteSucceeded(result);
                    break;
                case "startWatch": {
                    final String tokenArg = call.argument("token");
                    final String token = tokenArg != null ? tokenArg : "";
                    final String baseArg = call.argument("api_base");
                    // A missing `api_base` falls back to a fixed base address.
                    final String base = baseArg != null ? baseArg : "https://taxi-api.example";
                    // `isBlank` treats whitespace-only tokens as empty, so a token of two spaces
                    // gets `no_token` and the watch service is not started.
                    if (StringsKt.isBlank(token)) {
                        reply = () -> replyNoToken(result);
                    } else {
                        OfferWatchService.Companion.start(
                            activity.getApplicationContext(),
                            token,
                            base
                        );
                        reply = () -> replyWatchStartSucceeded(result);
                    }
                    break;
                }
                case "stopWatch":
                    OfferWatchService.Companion.stop(activity.getApplicationContext());
                    reply = () -> replyStopWatchSucceeded(result);
                    break;
                default:
                    reply = () -> replyNotImplemented(result);
                    break;
            }
            // Replies are posted to the UI thread because Flutter expects Result methods to be
            // called on the platform thread.
            activity.runOnUiThread(reply);
        } catch (Exception e) {
            // The message may be null and is passed through unchanged.
            activity.runOnUiThread(() -> replyError(result, e));
        }
    }

    private static void replyStartSucceeded(final MethodChannel.Result result) {
        result.success(Boolean.TRUE);
    }

    private static void replyStopSucceeded(final MethodChannel.Result result) {
        result.success(Boolean.TRUE);
    }

    private static void replyClearMuteSucceeded(final MethodChannel.Result result) {
        result.success(Boolean.TRUE);
    }

    private static void replyWatchStartSucceeded(final MethodChannel.Result result) {
        result.success(Boolean.TRUE);
    }

    private static void replyNoToken(final MethodChannel.Result result) {
        result.error("no_token", "token required", null);
    }

    private static void replyStopWatchSucceeded(final MethodChannel.Result result) {
        result.success(Boolean.TRUE);
    }

    private static void replyNotImplemented(final MethodChannel.Result result) {
        result.notImplemented();
    }

    private static void replyError(final MethodChannel.Result result, final Exception error) {
        result.error("ringtone_error", error.getMessage(), null);
    }

    private void handleOpenInboxIntent(final Intent intent) {
        // Only intents whose `open_inbox` extra is true set the flag. Nothing in this class resets
        // it afterwards.
        if (intent == null || !intent.getBooleanExtra("open_inbox", false)) {
            return;
        }
        try {
            // The `flutter.` key prefix matches the plugin's naming so Dart can read the value.
            // `apply` writes asynchronously.
            getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                .edit()
                .putBoolean("flutter.sayara_open_inbox", true)
                .apply();
        } catch (Exception ignored) {
            // Failing to store the flag is ignored.
        }
    }

    private void requestRuntimePermissions() {
        final ArrayList<String> missing = new ArrayList<>();
        // Coarse location is requested along with fine whenever fine is missing, even if coarse is
        // already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // When everything is granted, no dialog is shown.
        if (missing.isEmpty()) {
            return;
        }
        // 1001 is the request code. This class does not override the permission result callback,
        // so a denial produces no reaction here.
        ActivityCompat.requestPermissions(
            this,
            missing.toArray(new String[0]),
            1001
        );
    }

    @Override
    public void configureFlutterEngine(final FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The channel name must match the one the Dart side uses, or no calls arrive.
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "sayara/ringtone"
        ).setMethodCallHandler((call, result) -> handleChannelCall(this, call, result));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleOpenInboxIntent(getIntent());
        requestRuntimePermissions();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // `setIntent` makes later `getIntent` calls return this newest intent instead of the one
        // that first created the activity.
        setIntent(intent);
        handleOpenInboxIntent(intent);
    }

}
