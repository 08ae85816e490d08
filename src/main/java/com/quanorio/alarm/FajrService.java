/*
 * Runs the Fajr ring as a service that branches on the action of each start intent. STOP and
 * SNOOZE clear the stored ring deadline and silence everything, and SNOOZE also asks
 * UniversalFajrAlarm to re-arm. RING, or a sticky restart with no intent while a deadline is still
 * ahead, posts an alarm notification and starts sound, vibration and a wake lock. Any other action
 * only shows a low-priority standby notification. The deadline lives in the fajr_ring preferences,
 * so a restarted service rings only for what is left of its 5 minutes, and the ringStarted flag
 * stops repeated RING starts from stacking players.
 */
package com.quanorio.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

// Foreground service for the Fajr alert: plays looping alarm-stream audio,
// vibrates and shows a full-screen notification. Stops on STOP or SNOOZE, or
// once the ring deadline has passed.
public class FajrService extends Service {

    public static final String ACTION_RING = "RING";
    public static final String ACTION_STOP = "STOP";
    public static final String ACTION_SNOOZE = "SNOOZE";
    static final String CHANNEL = "fajr_channel";
    private static final String PREFS = "fajr_ring";
    private static final String RING_UNTIL = "ring_until";
    /**
     * 5 * 60 * 1000 = 300000 ms, the total length of one ring, measured from its first start.
     */
    private static final long RING_DURATION = 5 * 60 * 1000L;

    private MediaPlayer player;
    private PowerManager.WakeLock wake;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by startRinging and reset only by stopRinging; it keeps a second RING start from opening
     * another player and wake lock.
     */
    private boolean ringStarted;

    /**
     * Posted on the main-looper handler for the rest of the ring. It clears the deadline first, so
     * a later sticky restart finds nothing pending and stops.
     */
    private final Runnable soundTimeout = () -> {
        clearRingDeadline();
        stopRinging();
        stopSelf();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called before every foreground start that is not STOP or SNOOZE. Below O there are no
     * channels, and the builder's priority applies instead.
     */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL, "Fajr alarm", NotificationManager.IMPORTANCE_HIGH);
        // The service plays the sound itself on the alarm stream.
        ch.setSound(null, null);
        ch.enableVibration(true);
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it restarts this START_STICKY service.
        String action = intent != null ? intent.getAction() : null;
        // The deadline is cleared before stopSelf, so a sticky restart after this cannot resume
        // the ring.
        if (ACTION_STOP.equals(action)) {
            clearRingDeadline();
            stopRinging();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_SNOOZE.equals(action)) {
            clearRingDeadline();
            stopRinging();
            UniversalFajrAlarm.snooze(this, 5);
            stopSelf();
            return START_NOT_STICKY;
        }

        ensureChannel(this);
        SharedPreferences deadlines = getSharedPreferences(PREFS, MODE_PRIVATE);
        // 0 when no ring is stored, which always counts as already passed.
        long ringUntil = deadlines.getLong(RING_UNTIL, 0);
        // Restarted by the system with no ring pending: nothing to do.
        if (action == null && ringUntil <= System.currentTimeMillis()) {
            clearRingDeadline();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null action only gets this far with a deadline still ahead, so it resumes an
        // interrupted ring.
        boolean ring = ACTION_RING.equals(action) || (action == null && ringUntil > System.currentTimeMillis());

        // Tapping the alert opens the app on the Fajr ring page.
        Intent open = new Intent(this, MainActivity.class)
            .putExtra("ring", "fajr")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same activity PendingIntent serves as the tap target, as the full-screen intent, and
        // as the intent sent directly in startRinging.
        PendingIntent pi = PendingIntent.getActivity(this, 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM);

        if (ring) {
            // Snooze silences the ring and re-arms the alarm in 5 minutes.
            Intent snoozeIntent = new Intent(this, FajrService.class).setAction(ACTION_SNOOZE);
            // Routes back into onStartCommand with the SNOOZE action; request code 2 keeps it
            // apart from the content intent.
            PendingIntent snooze = PendingIntent.getService(this, 2, snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            b.setContentTitle("Fajr Al-Noor - \u0648\u0642\u062a \u0627\u0644\u0641\u062c\u0631")
                .setContentText("\u062d\u0627\u0646 \u0648\u0642\u062a \u0635\u0644\u0627\u0629 \u0627\u0644\u0641\u062c\u0631")
                // Full-screen on a locked phone.
                .setFullScreenIntent(pi, true)
                .addAction(0, "Snooze 5 min", snooze);
        } else {
            b.setContentTitle("Fajr Al-Noor")
                .setContentText("Fajr Al-Noor active - \u0633\u064a\u062a\u0645 \u062a\u0646\u0628\u064a\u0647\u0643 \u0644\u0635\u0644\u0627\u0629 \u0627\u0644\u0641\u062c\u0631")
                // Standby state: low priority.
                .setPriority(NotificationCompat.PRIORITY_LOW);
        }

        // Both branches use notification id 7, so a RING start turns the standby notification into
        // the alarm in place.
        android.app.Notification n = b.build();
        // Android 14+ requires a foreground-service type on startForeground().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(7, n);
        }
        if (ring) startRinging(pi);
        // Sticky, so if the process is killed mid-ring the system restarts the service with a null
        // intent, which the deadline check above resolves.
        return START_STICKY;
    }

    private void startRinging(PendingIntent pi) {
        if (ringStarted) return;
        ringStarted = true;
        SharedPreferences ringPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long ringUntil = ringPrefs.getLong(RING_UNTIL, 0);
        // A fresh ring finds 0 and stores now + 300000. If the service restarts 120000 ms later,
        // the stored deadline is still ahead, so only 180000 ms remain. Math.max keeps the delay
        // at 1 ms or more.
        if (ringUntil <= now) {
            ringUntil = now + RING_DURATION;
            ringPrefs.edit().putLong(RING_UNTIL, ringUntil).apply();
        }
        long ringDuration = Math.max(1L, ringUntil - now);
        handler.postDelayed(soundTimeout, ringDuration);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The timeout passed to acquire below releases the lock even if stopRinging never runs.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fajr:ring");
        // Hold only for the rest of this ring (auto-releases).
        wake.acquire(ringDuration);

        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Raises the alarm stream to its maximum before playback; a failure here is ignored so
            // ringing continues.
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception ignored) {}

        try {
            // Builds an android.resource URI from the package name and the raw resource id.
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.fajr_alarm);
            player = new MediaPlayer();
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            player.setAudioAttributes(attrs);
            player.setDataSource(this, uri);
            // Loops until soundTimeout, STOP, SNOOZE or onDestroy calls stopRinging.
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // Audio failed - still vibrate.
            if (player != null) {
                try { player.release(); } catch (Exception ignored) {}
                player = null;
            }
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            // Timings in ms: 0 wait, 1000 on, 500 off, 1000 on, 500 off. Repeat index 0 loops this
            // whole 3000 ms cycle.
            long[] pattern = new long[]{0, 1000, 500, 1000, 500};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                v.vibrate(pattern, 0);
            }
        }

        // Best-effort: bring the app's ring page to the front.
        try {
            // Fires the same activity intent directly; any failure to start it is ignored.
            pi.send();
        } catch (Exception ignored) {}
    }

    /**
     * Removing the key makes the next read return 0, meaning no ring is pending.
     */
    private void clearRingDeadline() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(RING_UNTIL).apply();
    }

    /**
     * Can run more than once, for example from STOP and then onDestroy, because each resource is
     * checked or nulled before it is released.
     */
    private void stopRinging() {
        ringStarted = false;
        handler.removeCallbacks(soundTimeout);
        if (player != null) {
            try { player.stop(); player.release(); } catch (Exception ignored) {}
            player = null;
        }
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.cancel();
        // The wake lock may already have timed out, hence the isHeld check before release.
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
    }

    @Override
    public void onDestroy() {
        // The deadline is left in place here, so a system kill mid-ring can still be resumed by a
        // sticky restart.
        stopRinging();
        super.onDestroy();
    }
}
