package com.belnomex.sayara_taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] PERMISSIONS = {
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.RECORD_AUDIO",
        "android.permission.POST_NOTIFICATIONS",
    };

    private static SharedPreferences flutterPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0);
    }

    @Test
    public void startsWithTheChannelAndAsksForMissingPermissions() {
        AndroidHost host = new AndroidHost(null);
        assertEquals("true", host.call("clearMute", null));
        assertEquals("notImplemented", host.call("ringLouder", null));
        assertArrayEquals(PERMISSIONS, shadowOf(host.activity.get()).getLastRequestedPermission().requestedPermissions);
        assertFalse(flutterPrefs().contains("flutter.sayara_open_inbox"));
    }

    @Test
    public void asksForNothingWhenAllIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        assertNull(shadowOf(new AndroidHost(null).activity.get()).getLastRequestedPermission());
    }

    @Test
    public void openInboxIntentSetsTheFlagAtCreationAndAsNewIntent() {
        AndroidHost host = new AndroidHost(new Intent().putExtra("open_inbox", true));
        assertTrue(flutterPrefs().getBoolean("flutter.sayara_open_inbox", false));
        flutterPrefs().edit().clear().commit();
        host.activity.newIntent(new Intent().putExtra("open_inbox", true));
        assertTrue(flutterPrefs().getBoolean("flutter.sayara_open_inbox", false));
    }
}
