package com.belnomex.sayara_taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Trip ids differ between tests: the mute is process-wide and outlives a test. */
@RunWith(RobolectricTestRunner.class)
public class OfferAlarmTest {
    private final AndroidHost host = new AndroidHost(null);

    public OfferAlarmTest() {
        shadowOf(host.app).clearNextStartedActivities(); // the permission request
    }

    private Notification alarm() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(71001);
    }

    private void tap(int action) throws Exception {
        alarm().actions[action].actionIntent.send();
        host.passUntil(1, () -> false);
    }

    @Test
    public void startRingsUntilStopMutesTheTripAndClearMuteLetsItRingAgain() {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(host.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            new ShadowMediaPlayer.MediaInfo(1000, 0));

        assertEquals("true", host.call("start", AndroidHost.args("{\"code\":\"A-5\",\"trip_id\":5}")));
        Notification n = alarm();
        assertEquals("sayara_offer_alarm_v2", n.getChannelId());
        assertEquals("قبول", n.actions[0].title);
        assertEquals("رفض", n.actions[1].title);
        assertTrue(host.passUntil(5, () -> !players.isEmpty() && players.get(0).isPlaying()));
        assertTrue(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        assertEquals("true", host.call("stop", AndroidHost.args("{\"mute_trip_id\":5}")));
        assertNull(alarm());
        assertNull(host.service(OfferAlarmService.class));
        assertTrue(host.passUntil(5, () -> !players.get(0).isPlaying()));
        assertFalse(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());

        host.call("start", AndroidHost.args("{\"code\":\"A-5\",\"trip_id\":5}"));
        assertNull(alarm());
        assertEquals("true", host.call("clearMute", null));
        host.call("start", AndroidHost.args("{\"code\":\"A-5\",\"trip_id\":5}"));
        assertNotNull(alarm());
    }

    @Test
    public void argumentOfTheWrongTypeIsAnsweredWithRingtoneError() {
        assertEquals("error ringtone_error", host.call("start", AndroidHost.args("{\"code\":6}")));
        assertNull(alarm());
    }

    @Test
    public void acceptOpensTheMapsUrlAndRejectOpensNothing() throws Exception {
        host.call("start", AndroidHost.args("{\"trip_id\":11,\"maps_url\":\"https://maps.example/p\"}"));
        tap(0);
        assertEquals(11, OfferAlarmService.Companion.getMutedTripId());
        assertNull(alarm());
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example/p", view.getDataString());

        host.call("start", AndroidHost.args("{\"trip_id\":12}"));
        tap(1);
        assertEquals(12, OfferAlarmService.Companion.getMutedTripId());
        assertNull(alarm());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void acceptOfALaterStartWithoutPickupOpensTheCachedPickup() throws Exception {
        host.call("start", AndroidHost.args("{\"trip_id\":13,\"pickup_lat\":33.5,\"pickup_lng\":44.25}"));
        host.call("stop", null);
        host.call("start", AndroidHost.args("{\"trip_id\":13}"));
        tap(0);
        assertEquals("geo:33.5,44.25", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void callGetsOpenAndStopSoundAndStopSoundMutesTheTrip() throws Exception {
        host.call("start", AndroidHost.args("{\"trip_id\":14,\"kind\":\"call\"}"));
        Notification n = alarm();
        assertEquals("فتح", n.actions[0].title);
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        tap(1);
        assertEquals(14, OfferAlarmService.Companion.getMutedTripId());
        assertNull(alarm());
    }
}
