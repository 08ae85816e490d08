/*
 * On the due alarm, reads ring_silent from fajr_prefs and the current ringer mode. Unless
 * ring_silent is off while the phone is silent, it starts FajrService in the foreground with the
 * RING action; otherwise the broadcast ends without ringing.
 */
package com.quanorio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

// Runs when the alarm armed by UniversalFajrAlarm is due, and starts the ring.
public class FajrReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Saved by FajrAlarmPlugin.set; an absent value counts as true.
        boolean ringSilent = ctx.getSharedPreferences("fajr_prefs", Context.MODE_PRIVATE).getBoolean("ring_silent", true);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Only the silent mode blocks the ring, so a vibrate-only phone still rings even with
        // ring_silent off.
        if (!ringSilent && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;
        // startForegroundService from API 26, as the RING path calls startForeground.
        ContextCompat.startForegroundService(ctx, new Intent(ctx, FajrService.class).setAction(FajrService.ACTION_RING));
    }
}
