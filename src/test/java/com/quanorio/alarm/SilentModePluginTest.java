/*
 * Robolectric tests of the SilentMode plugin through Page. start silences the ringer for a number
 * of minutes, ten when none are given, and saves the earlier mode and the end time under
 * SilentModePlugin.PREFS. It also arms SilentRestoreReceiver for the end; stop or that alarm
 * brings the earlier mode back. Without notification-policy access start only opens that settings
 * page, and status gives the end time, or 0 when no period is running.
 */
package com.quanorio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SilentModePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    private Page startWithPolicyAccess(boolean granted) {
        // Set before the page starts so the plugin's access check sees the chosen value.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(granted);
        return Page.start();
    }

    @Test
    public void startWithoutPolicyAccessOpensItsSettingsAndLeavesTheRinger() throws Exception {
        JSObject r = startWithPolicyAccess(false).call("SilentMode", "start", "{\"minutes\": 5}");
        assertFalse(r.getBoolean("started"));
        assertTrue(r.getBoolean("needsPermission"));
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void startSilencesUntilTheEndAndStopBringsBackTheFirstSavedMode() throws Exception {
        Page page = startWithPolicyAccess(true);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        long before = System.currentTimeMillis();
        JSObject r = page.call("SilentMode", "start", "{}");
        long until = r.getLong("until");
        assertTrue(r.getBoolean("started"));
        // With no minutes given, until is 600 000 ms after the call, bounded by the clock before
        // and after it.
        assertTrue(until >= before + 600_000 && until <= System.currentTimeMillis() + 600_000);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // peek leaves the alarm in the list, so the later empty check shows that stop cancelled
        // it.
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(until, alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(SilentRestoreReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(until, page.call("SilentMode", "status", "{}").getLong("until"));

        // A second start while already silent must not replace the saved mode with silent: stop
        // still brings back vibrate.
        page.call("SilentMode", "start", "{\"minutes\": 20}");
        assertEquals("{}", page.call("SilentMode", "stop", "{}").toString());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // stop deletes every saved key, which is why status then gives 0.
        assertTrue(app.getSharedPreferences(SilentModePlugin.PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, page.call("SilentMode", "status", "{}").getLong("until"));
    }

    @Test
    public void theEndOfThePeriodBringsBackTheRinger() throws Exception {
        Page page = startWithPolicyAccess(true);
        page.call("SilentMode", "start", "{\"minutes\": 1}");
        // Sending the restore alarm and idling runs SilentRestoreReceiver, which puts back the
        // normal mode the ringer had before start.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    @Config(shadows = FajrAlarmPluginTest.RefusingAlarmClock.class)
    public void withoutExactAlarmAccessTheRestoreIsStillSet() throws Exception {
        // With setAlarmClock refused, start still succeeds and a restore alarm for the same end
        // time is armed another way.
        JSObject r = startWithPolicyAccess(true).call("SilentMode", "start", "{\"minutes\": 1}");
        assertTrue(r.getBoolean("started"));
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(r.getLong("until"), alarm.triggerAtTime);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void statusIsZeroOnceThePeriodIsOver() throws Exception {
        // A period that ended 1 ms ago counts as over.
        app.getSharedPreferences(SilentModePlugin.PREFS, Context.MODE_PRIVATE).edit()
            .putLong("until", System.currentTimeMillis() - 1).commit();
        assertEquals(0, Page.start().call("SilentMode", "status", "{}").getLong("until"));
    }
}
