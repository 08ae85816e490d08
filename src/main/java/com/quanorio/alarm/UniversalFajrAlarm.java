/*
 * Schedules a single wake-up alarm and opens the system settings pages the alarm depends on. set()
 * saves the trigger time in private preferences before handing it to AlarmManager, so restore()
 * can rebuild the alarm from that saved value, and cancel() clears both the saved time and the
 * pending alarm. The status checks report exact-alarm, battery, notification and full-screen
 * access. The opener methods pass ordered candidate intents to tryOpen(), which launches the first
 * one that starts, usually with the app details page last.
 */
package com.quanorio.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class UniversalFajrAlarm {

    /**
     * Request code 42 and the same target intent are used on every call, so set() replaces the one
     * pending alarm instead of adding another, and cancel() builds a matching PendingIntent to
     * remove it.
     */
    static PendingIntent fire(Context c) {
        Intent i = new Intent(c, FajrReceiver.class);
        return PendingIntent.getBroadcast(c, 42, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void set(Context c, long triggerMs) {
        // persist the next fire time so restore() can reschedule it
        c.getSharedPreferences("fajr_prefs", Context.MODE_PRIVATE)
                .edit().putLong("next_at", triggerMs).apply();

        // The alarm-clock entry also carries a second PendingIntent (request code 43) that opens
        // the main screen when the user taps the system's upcoming-alarm display.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent show = PendingIntent.getActivity(c, 43,
                new Intent(c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerMs, show), fire(c));
        } catch (SecurityException se) {
            // alarm clock refused — fall back to exact if allowed, else best-effort
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, fire(c));
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, fire(c));
            }
        }
    }

    /** Re-schedule the saved alarm; one missed by under 30 minutes fires shortly. */
    public static void restore(Context c) {
        // A value of 0 or less means nothing is saved, which is also the state after cancel().
        long at = c.getSharedPreferences("fajr_prefs", Context.MODE_PRIVATE).getLong("next_at", 0);
        if (at <= 0) return;
        long now = System.currentTimeMillis();
        // Example: saved 06:00, now 06:20 gives a 20-minute gap, so it fires at now + 5 s; at
        // 06:40 the gap is 40 minutes and nothing is scheduled, though the saved value stays.
        if (at > now) set(c, at);
        else if (now - at < 30L * 60 * 1000) set(c, now + 5000); // missed <30min: fire soon
    }

    /**
     * minutes * 60 is int math before the long 1000L widens it; 10 minutes gives 600000 ms, and
     * this replaces the saved time.
     */
    public static void snooze(Context c, int minutes) {
        set(c, System.currentTimeMillis() + minutes * 60 * 1000L);
    }

    /**
     * Removing the saved time first makes a later restore() return early instead of bringing the
     * alarm back.
     */
    public static void cancel(Context c) {
        c.getSharedPreferences("fajr_prefs", Context.MODE_PRIVATE).edit().remove("next_at").apply();
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(fire(c));
    }

    public static boolean canExact(Context c) {
        // Before Android 12 there is no exact-alarm permission to check, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /**
     * A missing PowerManager is reported as not ignoring optimizations.
     */
    public static boolean ignoringBattery(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    public static boolean notificationsEnabled(Context c) {
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /** Full-screen intents need explicit access on Android 14+. */
    public static boolean canFullScreen(Context c) {
        // Below Android 14, full-screen intents need no separate access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        // A missing NotificationManager is reported as no full-screen access.
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.canUseFullScreenIntent();
    }

    // ---- Safe settings opener (try the page, fall back generically — never crash) ----

    static Uri pkg(Context c) { return Uri.parse("package:" + c.getPackageName()); }

    /**
     * Candidates are tried in order and the first launch that throws nothing wins; any exception,
     * such as a page missing on this device, moves on to the next. NEW_TASK is added to each
     * intent so a non-Activity context can launch it. An empty list returns false.
     */
    static boolean tryOpen(Context c, Intent... candidates) {
        for (Intent it : candidates) {
            try { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
            catch (Exception ignored) {}
        }
        return false;
    }

    static Intent appDetails(Context c) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg(c));
    }

    /** Open the "Alarms & reminders" special-access page (Android 12+), else app details. */
    public static void requestExactAlarm(Context c) {
        // On versions below Android 12 nothing is opened, because no such page exists there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        tryOpen(c, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg(c)), appDetails(c));
    }

    /** Prompt to ignore battery optimizations, with a generic fallback list. */
    public static void openBattery(Context c) {
        // The direct request prompt comes first, then the general optimization list, then app
        // details.
        tryOpen(c,
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg(c)),
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                appDetails(c));
    }

    static Intent comp(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    /** Vendor "autostart" page for the detected manufacturer, else app details. */
    public static void openAutostart(Context c) {
        // Substring matching on the lowercased manufacturer picks one group of vendor component
        // intents; several names can map to the same group.
        String m = Build.MANUFACTURER.toLowerCase();
        Intent[] it;
        if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")) {
            it = new Intent[] {
                comp("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", c.getPackageName()),
            };
        } else if (m.contains("huawei") || m.contains("honor")) {
            it = new Intent[] {
                comp("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                comp("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                comp("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            };
        } else if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus")) {
            it = new Intent[] {
                comp("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                comp("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                comp("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                comp("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            };
        } else if (m.contains("vivo") || m.contains("iqoo")) {
            it = new Intent[] {
                comp("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                comp("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            };
        } else if (m.contains("samsung")) {
            it = new Intent[] {
                comp("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
                comp("com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity"),
            };
        } else if (m.contains("asus")) {
            it = new Intent[] {
                comp("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
            };
        } else {
            // An unknown manufacturer gets an empty list, so tryOpen() returns false and app
            // details opens below.
            it = new Intent[] {};
        }
        // App details is tried only after every vendor candidate has failed.
        if (!tryOpen(c, it)) tryOpen(c, appDetails(c));
    }

    /** App notification settings page, else app details. */
    public static void openNotifications(Context c) {
        // The package is passed as an extra rather than a package: URI.
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
        tryOpen(c, i, appDetails(c));
    }

    /** Full-screen intent access page (Android 14+), else notification settings. */
    public static void openFullScreen(Context c) {
        // Below Android 14 there is no separate full-screen page, so the notification settings are
        // shown instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { openNotifications(c); return; }
        tryOpen(c, new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg(c)), appDetails(c));
    }

    /** Opens the autostart page. */
    public static void openSettings(Context c) { openAutostart(c); }
}
