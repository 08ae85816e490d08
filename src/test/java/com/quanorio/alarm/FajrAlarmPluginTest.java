/*
 * Robolectric tests of the FajrAlarm plugin, each driven through Page, which invokes methods on
 * MainActivity's bridge as the page would and records the resolve or reject. They cover the info
 * report and arming with set: alarm clock first, then exact, then inexact when refused. They also
 * cover the due broadcast reaching FajrService, cancel, the no-op schedule, and the
 * settings-opening methods with their app-details fallback. State carried between calls within a
 * test lives in fajr_prefs and the shadow AlarmManager.
 */
package com.quanorio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class FajrAlarmPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final SharedPreferences prefs = app.getSharedPreferences("fajr_prefs", Context.MODE_PRIVATE);

    @Test
    public void infoGivesTheDeviceAndEachPermission() throws Exception {
        // Exact-alarm access, battery exemption and notifications are each given a known value so
        // every boolean in the reply can be checked.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        JSObject info = Page.start().call("FajrAlarm", "info", "{}");
        // The test expects the SDK level this Robolectric run simulates to be 35.
        assertEquals(35, info.getInt("sdk"));
        assertTrue(info.has("manufacturer") && info.has("model"));
        assertTrue(info.getBoolean("canExact"));
        assertTrue(info.getBoolean("ignoringBattery"));
        assertFalse(info.getBoolean("notificationsEnabled"));
        // Only presence is checked for canFullScreen, so its value may be either boolean.
        assertTrue(info.has("canFullScreen"));
    }

    @Test
    public void setArmsTheAlarmClockForFajrReceiverAtAWholeOrFractionalTime() throws Exception {
        Page page = Page.start();
        // A resolve with no data reads back as an empty object, as Page.sendResponseMessage writes
        // it.
        assertEquals("{}", page.call("FajrAlarm", "set", "{\"at\": 1893456000000}").toString());
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(1893456000000L, alarm.triggerAtTime);
        // The alarm-clock info shows the same instant as the trigger.
        assertEquals(1893456000000L, alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(FajrReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // next_at keeps the armed time for restoring after boot; ring_silent is stored as true
        // when the call omits it.
        assertEquals(1893456000000L, prefs.getLong("next_at", 0));
        assertTrue(prefs.getBoolean("ring_silent", false));

        // A fractional at of 1893456000000.7 is cut to 1893456000000, not rounded up, and
        // ringSilent false is stored.
        page.call("FajrAlarm", "set", "{\"at\": 1893456000000.7, \"ringSilent\": false}");
        assertEquals(1893456000000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertFalse(prefs.getBoolean("ring_silent", true));

        // Without at the call rejects, so call returns null and the reason is read from
        // page.answer.
        assertNull(page.call("FajrAlarm", "set", "{\"ringSilent\": true}"));
        assertTrue(page.answer.startsWith("rejected ") && page.answer.contains("at required"));
    }

    /** An AlarmManager that refuses alarm-clock alarms, as Android 12+ does without exact-alarm access. */
    @Implements(AlarmManager.class)
    public static class RefusingAlarmClock extends ShadowAlarmManager {
        @Implementation
        protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
            throw new SecurityException("exact alarms not allowed");
        }
    }

    @Test
    @Config(shadows = RefusingAlarmClock.class)
    public void aRefusedAlarmClockFallsBackToExactOrElseInexact() throws Exception {
        Page page = Page.start();
        // With setAlarmClock refused but exact access granted, set falls back to an exact alarm
        // allowed while idle, at the same time.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page.call("FajrAlarm", "set", "{\"at\": 1893456000000}");
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(1893456000000L, alarm.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(alarm.isAllowWhileIdle());

        // Without exact access set still resolves and arms a heuristic-window alarm that may fire
        // while idle, still aimed at FajrReceiver.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("{}", page.call("FajrAlarm", "set", "{\"at\": 1893456000000}").toString());
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(FajrReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theDueAlarmStartsTheRingUnlessRingSilentIsOffAndThePhoneIsSilent() throws Exception {
        Page page = Page.start();
        // The phone stays silent in both halves, so only ring_silent decides whether the ring
        // starts.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        page.call("FajrAlarm", "set", "{\"at\": 1893456000000}");
        // Sending the PendingIntent delivers the broadcast as the alarm would; idling lets
        // FajrReceiver run.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FajrService.class.getName(), started.getComponent().getClassName());
        assertEquals(FajrService.ACTION_RING, started.getAction());

        // Re-arming with ringSilent false rewrites the preference FajrReceiver reads, so this
        // delivery on a silent phone starts no service.
        page.call("FajrAlarm", "set", "{\"at\": 1893456000000, \"ringSilent\": false}");
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelRemovesTheAlarmAndLeavesNothingToRestore() throws Exception {
        Page page = Page.start();
        page.call("FajrAlarm", "set", "{\"at\": 1893456000000}");
        assertEquals("{}", page.call("FajrAlarm", "cancel", "{}").toString());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(prefs.contains("next_at"));
        // restore reads next_at; with the key deleted by cancel, nothing is armed.
        UniversalFajrAlarm.restore(app);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void scheduleResolvesAtOnce() throws Exception {
        // schedule resolves empty at once and arms nothing, even for an at of 1 ms.
        assertEquals("{}", Page.start().call("FajrAlarm", "schedule", "{\"at\": 1}").toString());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void eachSettingsCallOpensItsOwnPageFirst() throws Exception {
        Page page = Page.start();
        // The manufacturer chosen here makes openAutostart and openSettings start that maker's
        // autostart activity.
        ShadowBuild.setManufacturer("Xiaomi");
        String[][] calls = {
            {"requestExactAlarm", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
            {"openBattery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
            {"openNotifications", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
            {"openFullScreen", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
        };
        // checkActivities is off by default, so every activity start succeeds and each method's
        // first choice is what gets recorded.
        for (String[] c : calls) {
            assertEquals("{}", page.call("FajrAlarm", c[0], "{}").toString());
            // getNextStartedActivity takes the oldest started intent off the list, so each check
            // sees only this call's page; the method name is the failure message.
            assertEquals(c[0], c[1], shadowOf(app).getNextStartedActivity().getAction());
        }
        for (String method : new String[] {"openAutostart", "openSettings"}) {
            page.call("FajrAlarm", method, "{}");
            assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingsFallBackToAppDetailsWhenNoPageStarts() throws Exception {
        Page page = Page.start();
        // checkActivities(true) makes a start fail for intents no registered activity handles, so
        // only the app-details page set up below can open.
        shadowOf(app).checkActivities(true);
        // A settings activity that answers ACTION_APPLICATION_DETAILS_SETTINGS for package: URIs
        // in the default category is the only page that can start.
        ComponentName details = new ComponentName("com.android.settings", "AppDetails");
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(details, filter);
        // A maker with its own pages and an unknown one must both end at app details.
        for (String manufacturer : new String[] {"Xiaomi", "Acme"}) {
            ShadowBuild.setManufacturer(manufacturer);
            for (String method : new String[] {"openBattery", "openSettings", "openFullScreen"}) {
                page.call("FajrAlarm", method, "{}");
                Intent opened = shadowOf(app).getNextStartedActivity();
                assertEquals(method, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
                // The data is package: followed by the app's package name.
                assertEquals("package:com.quanorio.alarm", opened.getDataString());
            }
        }
    }
}
