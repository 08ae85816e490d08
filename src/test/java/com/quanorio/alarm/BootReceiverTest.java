/*
 * Robolectric tests of what the app does on ACTION_BOOT_COMPLETED. The time saved as next_at in
 * fajr_prefs is armed again for FajrReceiver; a missed time is moved a few seconds ahead if
 * recent, and left unarmed if too old. A recorded silent period is ended by putting back its saved
 * ringer mode. Each test writes the preferences first, then calls boot and checks the shadow alarm
 * manager and the ringer.
 */
package com.quanorio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final SharedPreferences prefs = app.getSharedPreferences("fajr_prefs", Context.MODE_PRIVATE);

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the boot receiver before the
     * asserts read the alarms.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootReArmsTheSavedAlarmAndEndsTheSilentPeriod() {
        // One hour ahead, so the alarm is still in the future at boot and must be armed at exactly
        // this time.
        long at = System.currentTimeMillis() + 3_600_000;
        prefs.edit().putLong("next_at", at).commit();
        // prev is the ringer mode to bring back and until is the period's end, both under
        // SilentModePlugin.PREFS where the silent-mode code keeps them.
        app.getSharedPreferences(SilentModePlugin.PREFS, Context.MODE_PRIVATE).edit()
            .putInt("prev", AudioManager.RINGER_MODE_VIBRATE).putLong("until", at).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        boot();
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        assertEquals(FajrReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void aMissedAlarmFiresSoonWithinHalfAnHourAndIsDroppedAfter() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        long before = System.currentTimeMillis();
        // Ten minutes late, inside the half hour, so boot re-arms it instead of dropping it.
        prefs.edit().putLong("next_at", before - 10 * 60_000).commit();
        boot();
        long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        // Example: a boot at time T arms at about T+5000 ms; the bounds allow for the clock moving
        // during the call, and the new time replaces next_at.
        assertTrue(at >= before + 5000 && at <= System.currentTimeMillis() + 5000);
        assertEquals(at, prefs.getLong("next_at", 0));

        // Forty minutes late, past the half hour, so boot arms nothing and next_at keeps the stale
        // value.
        prefs.edit().putLong("next_at", before - 40 * 60_000).commit();
        boot();
        // The earlier getNextScheduledAlarm took the first alarm off the shadow's list, so an
        // empty list here means the second boot armed nothing.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(before - 40 * 60_000, prefs.getLong("next_at", 0));
        // No silent period is recorded, so the ringer stays as the user left it.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
