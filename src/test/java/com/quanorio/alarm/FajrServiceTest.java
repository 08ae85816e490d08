/*
 * Robolectric tests of FajrService. The RING action, started through FajrAlarm.ringNow, plays the
 * tone, vibrates, holds a wake lock and posts a full-screen foreground notification with a snooze
 * action; everything stops after five minutes. The deadline is kept as ring_until in fajr_ring, so
 * a sticky restart with a null intent resumes only until then. Snooze and stop end the ring and
 * clear the deadline, snooze also arming FajrReceiver five minutes ahead. Time is moved by idling
 * the main looper, which runs the service's delayed stop.
 */
package com.quanorio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FajrServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences ringPrefs = app.getSharedPreferences("fajr_ring", Context.MODE_PRIVATE);

    /** Starts FajrService as Android does with the intent that the app asked for. */
    private FajrService run(Intent intent) {
        // create then startCommand(0, 1) follows the system's first start with start id 1, and the
        // service is returned for inspection.
        return Robolectric.buildService(FajrService.class, intent).create().startCommand(0, 1).get();
    }

    /** Starts FajrService through FajrAlarm.ringNow on the page. */
    private FajrService ringNow(Page page) throws Exception {
        page.call("FajrAlarm", "ringNow", "{}");
        // ringNow only asks for the service, so the intent it started is taken from the shadow and
        // run here.
        return run(shadowOf(app).getNextStartedService());
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    private void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void ringNowRingsOnTheAlarmStreamForFiveMinutes() throws Exception {
        Uri tone = Uri.parse("android.resource://com.quanorio.alarm/" + R.raw.fajr_alarm);
        // The tone is registered as 600 000 ms long so the shadow player can play it; being longer
        // than the five-minute ring, its end cannot be what stops the ring.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        FajrService service = ringNow(Page.start());

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(FajrService.CHANNEL, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            app.getSystemService(NotificationManager.class).getNotificationChannel(FajrService.CHANNEL).getImportance());
        assertNotNull(n.fullScreenIntent);
        // The first notification action is the snooze button.
        assertEquals("Snooze 5 min", n.actions[0].title.toString());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        // R.java's ids name the app's own icon and tone.
        assertEquals("com.quanorio.alarm:mipmap/ic_launcher", app.getResources().getResourceName(R.mipmap.ic_launcher));
        assertEquals("com.quanorio.alarm:raw/fajr_alarm", app.getResources().getResourceName(R.raw.fajr_alarm));
        // player is a private field of the service, read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertTrue(player.isPlaying());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Ringing raises the alarm stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(vibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The service also starts an activity with ring=fajr, which MainActivity turns into the
        // ring page.
        assertEquals("fajr", shadowOf(app).getNextStartedActivity().getStringExtra("ring"));

        // At 299 s the ring is still on; two more seconds pass the 300 s limit, and the tone,
        // vibration, wake lock and saved deadline all end.
        idle(Duration.ofSeconds(299));
        assertTrue(vibrating());
        idle(Duration.ofSeconds(2));
        assertFalse(vibrating());
        assertFalse(player.isPlaying());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ringPrefs.contains("ring_until"));
    }

    @Test
    public void aStickyRestartResumesOnlyUntilTheSavedDeadline() {
        // A deadline 60 s ahead, with no intent, is the state of a ring the system killed mid-way.
        ringPrefs.edit().putLong("ring_until", System.currentTimeMillis() + 60_000).commit();
        FajrService service = Robolectric.buildService(FajrService.class).create().get();
        // A null intent is how the system restarts a sticky service; with time left it rings again
        // with the full-screen alert and stays sticky.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNotNull(shadowOf(service).getLastForegroundNotification().fullScreenIntent);
        assertTrue(vibrating());
        // Past the 60 s deadline the resumed ring stops itself.
        idle(Duration.ofSeconds(61));
        assertFalse(vibrating());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With the deadline already passed, the restart stops at once without a notification,
        // returns not sticky and deletes the stale key.
        ringPrefs.edit().putLong("ring_until", System.currentTimeMillis() - 1).commit();
        service = Robolectric.buildService(FajrService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ringPrefs.contains("ring_until"));
    }

    @Test
    public void anotherActionShowsOnlyTheStandbyNotification() {
        // An action the service does not ring for gives only the standby notification, with no
        // full-screen intent, no vibration and no deadline.
        FajrService service = run(new Intent(app, FajrService.class).setAction("SHOW"));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Fajr Al-Noor", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.fullScreenIntent);
        assertFalse(vibrating());
        assertFalse(ringPrefs.contains("ring_until"));
    }

    @Test
    public void snoozeFromTheAlertOrThePageStopsTheRingAndReArmsFiveMinutesAhead() throws Exception {
        Page page = Page.start();
        FajrService service = ringNow(page);
        // The snooze button's PendingIntent is compared with what FajrAlarm.snooze starts;
        // filterEquals compares action, data, type, component and categories, not extras.
        Intent fromAlert = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        page.call("FajrAlarm", "snooze", "{}");
        Intent fromPage = shadowOf(app).getNextStartedService();
        assertTrue(fromAlert.filterEquals(fromPage));

        long before = System.currentTimeMillis();
        // The page's intent is delivered by hand to the running service as start id 2.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(fromPage, 0, 2));
        long after = System.currentTimeMillis();
        assertFalse(vibrating());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ringPrefs.contains("ring_until"));
        long at = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
        // The snooze alarm lies 300 000 ms after the call, bounded by the clock before and after
        // it, and is saved as next_at so a reboot re-arms it.
        assertTrue(at >= before + 300_000 && at <= after + 300_000);
        assertEquals(at, app.getSharedPreferences("fajr_prefs", Context.MODE_PRIVATE).getLong("next_at", 0));
    }

    @Test
    public void stopEndsTheRingAndClearsTheDeadline() throws Exception {
        Page page = Page.start();
        FajrService service = ringNow(page);
        assertEquals("{}", page.call("FajrAlarm", "stop", "{}").toString());
        // stop resolves at once; the intent it started is then delivered, and the service releases
        // the wake lock, stops itself and leaves no alarm.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2));
        assertFalse(vibrating());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ringPrefs.contains("ring_until"));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
