/*
 * Robolectric tests of MainActivity. A launch sets up the Capacitor bridge with its web view and
 * the FajrAlarm, SilentMode and DuaSpeech plugins, and lets the activity show over the lock screen
 * and turn the screen on. An intent carrying ring=fajr loads the ring page, whether it starts the
 * activity cold or reaches a running one through onNewIntent.
 */
package com.quanorio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThePluginsAndShowsOverTheLockScreen() {
        MainActivity activity = Page.start().activity;
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getWebView());
        assertNotNull(bridge.getPlugin("FajrAlarm"));
        assertNotNull(bridge.getPlugin("SilentMode"));
        assertNotNull(bridge.getPlugin("DuaSpeech"));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void theAlertOpensTheRingPageOnColdStartAndOnNewIntent() {
        String ring = "https://app.example/alarms?ring=fajr";
        Intent alert = new Intent(Intent.ACTION_MAIN).putExtra("ring", "fajr");
        ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, alert).setup();
        // Idling the main looper lets the queued web-view load run before the last loaded URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Bridge bridge = cold.get().getBridge();
        assertEquals("https://app.example", bridge.getLocalUrl());
        // The ring page is the bridge's local URL followed by /alarms?ring=fajr.
        assertEquals(ring, shadowOf(bridge.getWebView()).getLastLoadedUrl());

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        bridge = running.get().getBridge();
        // Without the extra the running activity shows just the local URL; the new intent then
        // switches it to the ring page.
        assertEquals("https://app.example", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        running.newIntent(alert);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ring, shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
