package com.belnomex.sayara_taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taxi.TaxiApi;

/** Trip ids differ between tests: the mute is process-wide and outlives a test. */
@RunWith(RobolectricTestRunner.class)
public class OfferWatchTest {
    private final TaxiApi server;
    private final AndroidHost host = new AndroidHost(null);

    public OfferWatchTest() throws IOException {
        server = new TaxiApi(0, "tok");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The dispatcher's side of the stand-in. */
    private String dispatch(String path, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.base() + path + "?token=tok&" + form).openConnection();
        conn.setRequestMethod(path.endsWith("fixes") ? "GET" : "POST");
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Notification shown(int id) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String startWatch(String token) {
        return host.call("startWatch", AndroidHost.args("{\"token\":\"" + token + "\",\"api_base\":\"" + server.base() + "\"}"));
    }

    private String storedToken() {
        return host.app.getSharedPreferences("sayara_watch", Context.MODE_PRIVATE).getString("token", null);
    }

    @Test
    public void blankTokenIsAnsweredWithNoToken() {
        assertEquals("error no_token", startWatch("  "));
        assertNull(host.service(OfferWatchService.class));
    }

    @Test
    public void offeredTripRingsWithItsCodeAndPickupAndWithdrawingItSilencesTheAlarm() throws Exception {
        assertEquals("true", startWatch("tok"));
        assertNotNull(shown(71002));
        assertEquals("tok", storedToken());
        dispatch("/dispatch/offer", "trip_id=31&code=B-31&lat=33.5&lng=44.25&tts=pickup%20at%20gate");
        assertTrue(host.passUntil(20, () -> shown(71001) != null));
        assertEquals("طلب Syara B-31", shown(71001).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("pickup at gate", shown(71001).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(31, OfferAlarmService.Companion.getCurrentTripId());
        Intent accept = shadowOf(shown(71001).actions[0].actionIntent).getSavedIntent();
        assertEquals(33.5, accept.getDoubleExtra("pickup_lat", 0), 0);
        assertEquals(44.25, accept.getDoubleExtra("pickup_lng", 0), 0);

        dispatch("/dispatch/status", "");
        assertTrue(host.passUntil(20, () -> shown(71001) == null));
        assertNull(host.service(OfferAlarmService.class));
        assertEquals(0, OfferAlarmService.Companion.getMutedTripId());
    }

    @Test
    public void inboxMessageRaisesANotificationThatOpensTheInbox() throws Exception {
        startWatch("tok");
        dispatch("/dispatch/message", "title=Eid&preview=Greetings");
        assertTrue(host.passUntil(20, () -> shown(71071) != null));
        assertEquals("Eid", shown(71071).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(shown(71071).contentIntent).getSavedIntent().getBooleanExtra("open_inbox", false));
    }

    @Test
    public void locationReachesTheServerAtMostEveryEightSeconds() throws Exception {
        shadowOf(host.app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager lm = host.app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(33.25));
        startWatch("tok");
        assertTrue(host.passUntil(5, () -> fixes().contains("33.25")));
        shadowOf(lm).simulateLocation(fix(33.75));
        host.passUntil(2, () -> false);
        assertFalse(fixes().contains("33.75"));
        assertTrue(host.passUntil(12, () -> fixes().contains("33.75")));
    }

    private static Location fix(double lat) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(44.5);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    private String fixes() {
        try {
            return dispatch("/dispatch/fixes", "");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in answers an unknown token with 401 and no body. */
    @Test
    public void unknownTokenStopsTheServiceAndClearsTheToken() {
        startWatch("stranger");
        assertTrue(host.passUntil(20, () -> host.service(OfferWatchService.class) == null));
        assertNull(storedToken());
        assertNull(shown(71002));
    }

    @Test
    public void taskRemovalRestartsWithTheTokenAndStopWatchClearsIt() {
        host.app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.token", "tok").commit();
        startWatch("tok");
        host.service(OfferWatchService.class).onTaskRemoved(null);
        assertEquals("tok", shadowOf(host.app).peekNextStartedService().getStringExtra("token"));

        assertEquals("true", host.call("stopWatch", null));
        assertNull(host.service(OfferWatchService.class));
        assertNull(storedToken());
        assertFalse(host.app.getSharedPreferences("FlutterSharedPreferences", 0).contains("flutter.token"));
        assertNull(shown(71002));
    }
}
