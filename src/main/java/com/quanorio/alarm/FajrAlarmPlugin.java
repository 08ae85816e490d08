/*
 * Exposes the Fajr alarm to the web layer as Capacitor methods. Scheduling, cancelling, capability
 * checks and the settings screens are handed to static UniversalFajrAlarm calls. ringNow, snooze
 * and stop instead send RING, SNOOZE or STOP intents to FajrService, which branches on the action
 * in onStartCommand. set writes the ring_silent flag to fajr_prefs before arming. Each method
 * resolves its call, and rejects only on a missing argument or a caught exception.
 */
package com.quanorio.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Capacitor bridge for the UniversalFajrAlarm engine and the FajrService ring.
@CapacitorPlugin(name = "FajrAlarm")
public class FajrAlarmPlugin extends Plugin {

    @PluginMethod
    public void info(PluginCall call) {
        // Resolves one object holding the device identity, the SDK level and the four capability
        // checks, each evaluated against the current context at call time.
        JSObject r = new JSObject();
        r.put("manufacturer", Build.MANUFACTURER);
        r.put("model", Build.MODEL);
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("canExact", UniversalFajrAlarm.canExact(getContext()));
        r.put("ignoringBattery", UniversalFajrAlarm.ignoringBattery(getContext()));
        r.put("notificationsEnabled", UniversalFajrAlarm.notificationsEnabled(getContext()));
        r.put("canFullScreen", UniversalFajrAlarm.canFullScreen(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void set(PluginCall call) {
        // at is read as a Double, and longValue() below drops any fraction, so 1500.9 arms at
        // 1500.
        Double at = call.getDouble("at");
        // A whole number of milliseconds too large for an int arrives as a Long.
        if (at == null && call.getLong("at") != null) at = (double) call.getLong("at");
        if (at == null) { call.reject("at required"); return; }
        // An absent option means true; when the option is present, only an explicit boolean true
        // enables it, so false or a non-boolean value stores false.
        boolean ringSilent = !call.hasOption("ringSilent") || Boolean.TRUE.equals(call.getBoolean("ringSilent"));
        // The flag is saved before the try block, so it stays written even if arming then throws
        // and the call is rejected.
        getContext().getSharedPreferences("fajr_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("ring_silent", ringSilent).apply();
        try {
            UniversalFajrAlarm.set(getContext(), at.longValue());
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not set alarm: " + e.getMessage());
        }
    }

    @PluginMethod
    public void ringNow(PluginCall call) {
        try {
            Intent svc = new Intent(getContext(), FajrService.class).setAction(FajrService.ACTION_RING);
            // From Android O a background start must use startForegroundService; FajrService's
            // RING branch then calls startForeground with notification id 7.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(svc);
            } else {
                getContext().startService(svc);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not ring: " + e.getMessage());
        }
    }

    @PluginMethod
    public void snooze(PluginCall call) {
        try {
            // A plain startService is used here; the SNOOZE branch stops the service without ever
            // calling startForeground.
            getContext().startService(new Intent(getContext(), FajrService.class).setAction(FajrService.ACTION_SNOOZE));
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not snooze: " + e.getMessage());
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        UniversalFajrAlarm.cancel(getContext());
        call.resolve();
    }

    // No-op; resolves immediately.
    @PluginMethod
    public void schedule(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // Any failure to deliver STOP is swallowed and the call still resolves, so the caller
            // cannot tell whether the service received it.
            getContext().startService(new Intent(getContext(), FajrService.class).setAction(FajrService.ACTION_STOP));
        } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void requestExactAlarm(PluginCall call) {
        UniversalFajrAlarm.requestExactAlarm(getContext());
        call.resolve();
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        UniversalFajrAlarm.openSettings(getContext());
        call.resolve();
    }

    @PluginMethod
    public void openBattery(PluginCall call) {
        UniversalFajrAlarm.openBattery(getContext());
        call.resolve();
    }

    @PluginMethod
    public void openAutostart(PluginCall call) {
        UniversalFajrAlarm.openAutostart(getContext());
        call.resolve();
    }

    @PluginMethod
    public void openNotifications(PluginCall call) {
        UniversalFajrAlarm.openNotifications(getContext());
        call.resolve();
    }

    @PluginMethod
    public void openFullScreen(PluginCall call) {
        UniversalFajrAlarm.openFullScreen(getContext());
        call.resolve();
    }
}
