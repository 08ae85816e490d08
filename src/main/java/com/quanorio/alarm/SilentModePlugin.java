/*
 * start records the current ringer mode and an end time in the silent_mode preferences, switches
 * to silent, and schedules a broadcast to SilentRestoreReceiver at that time. restore puts the
 * saved mode back, cancels that broadcast and wipes the preferences. It is reached from the
 * receiver, from stop, or from BootReceiver after a reboot. The stored until value is the shared
 * state: status reports it only while it is still in the future, and BootReceiver restores
 * whenever it is set.
 */
package com.quanorio.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Silent mode: silences the phone for N minutes, then restores the previous
// ringer mode. Requires notification-policy (DND) access - without it the user
// is sent to the system settings.
@CapacitorPlugin(name = "SilentMode")
public class SilentModePlugin extends Plugin {

    /**
     * Also read by BootReceiver to decide whether a silent period was pending across a reboot.
     */
    static final String PREFS = "silent_mode";

    @PluginMethod
    public void start(PluginCall call) {
        Context ctx = getContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without this access, changing to silent mode raises a SecurityException on newer
        // Android, so the call resolves with started false rather than rejecting.
        if (!nm.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            JSObject r = new JSObject();
            r.put("started", false);
            r.put("needsPermission", true);
            call.resolve(r);
            return;
        }

        // Defaults to 10 minutes, giving until = now + 600000. Multiplying by 60_000L does the
        // math in long, so a large minute count cannot overflow an int.
        int minutes = call.getInt("minutes", 10);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long until = System.currentTimeMillis() + minutes * 60_000L;

        // Only remember the real pre-silence mode. Re-pressing while already
        // silent must not overwrite it, or the restore would keep the phone silent.
        if (!p.contains("prev")) p.edit().putInt("prev", am.getRingerMode()).apply();
        // A repeated start always overwrites until, extending or shortening the current silent
        // period.
        p.edit().putLong("until", until).apply();
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Request code 7001 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
        // new schedule replaces the earlier one and restore can cancel it.
        PendingIntent pi = restoreIntent(ctx);
        // Shown by the system as the alarm clock's target; tapping it opens MainActivity.
        PendingIntent show = PendingIntent.getActivity(ctx, 7002,
            new Intent(ctx, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            alarm.setAlarmClock(new AlarmManager.AlarmClockInfo(until, show), pi);
        } catch (SecurityException se) {
            // Android 12+ without exact-alarm access refuses it; the restore may then come late.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, until, pi);
        }

        JSObject r = new JSObject();
        r.put("started", true);
        r.put("until", until);
        call.resolve(r);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        restore(getContext());
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        long until = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("until", 0);
        JSObject r = new JSObject();
        // A past or missing end time is reported as 0.
        r.put("until", until > System.currentTimeMillis() ? until : 0L);
        call.resolve(r);
    }

    static PendingIntent restoreIntent(Context ctx) {
        Intent intent = new Intent(ctx, SilentRestoreReceiver.class);
        return PendingIntent.getBroadcast(ctx, 7001, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void restore(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // If no mode was saved, the ringer falls back to normal.
        int prev = p.getInt("prev", AudioManager.RINGER_MODE_NORMAL);
        try {
            ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(prev);
        } catch (SecurityException ignored) {}
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(restoreIntent(ctx));
        // Clearing removes both prev and until, so the next start saves a fresh pre-silence mode
        // and BootReceiver sees nothing pending.
        p.edit().clear().apply();
    }
}
