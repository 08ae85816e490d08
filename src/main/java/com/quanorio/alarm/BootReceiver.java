package com.quanorio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// After a reboot, re-arm the Fajr alarm and end any pending silent-mode period.
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        UniversalFajrAlarm.restore(ctx);

        SharedPreferences p = ctx.getSharedPreferences(SilentModePlugin.PREFS, Context.MODE_PRIVATE);
        long until = p.getLong("until", 0);
        // A zero "until" means no silent period is recorded, so the ringer mode is left as it is.
        if (until > 0) SilentModePlugin.restore(ctx);
    }
}
