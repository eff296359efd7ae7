/*
 * Robolectric tests that use helpers inherited from Phone (onShift, mainScreen, click, idle) and
 * the shadow AlarmManager and NotificationManager. They check when check-in alarms are scheduled,
 * when a fired alarm posts a notification, and how the alarm sound screen behaves on old and new
 * Android levels. Overdue states are made by moving the saved worker's last_update back rather
 * than by moving the clock.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Check-in alarms, their notifications, the countdown notification and the alarm sound screen. */
public class AlarmsTest extends Phone {

    /**
     * The shadow lists the scheduled alarms and can fire one on demand.
     */
    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Moves last_update back by one full check-in period, with check_in_freq in minutes turned
     * into seconds, plus secondsLate. For example, a check_in_freq of 60 and a secondsLate of 30
     * move it back 3630 seconds. The worker is saved so that code reading it from storage sees the
     * change.
     */
    private void overdue(long secondsLate) {
        Worker worker = saved();
        worker.last_update -= worker.check_in_freq * 60L + secondsLate;
        worker.save(app);
    }

    @Test
    public void onShiftTheFirstAlarmIsAtTheDueTimeWithFourRepeats() {
        // now is taken before onShift, and the 5-second tolerance absorbs the time the shift start
        // takes.
        long now = System.currentTimeMillis();
        onShift("1234");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
        // One alarm at the due time plus four repeats 300,000 ms (five minutes) apart. A first
        // alarm at now+3,600,000 gives repeats at +3,900,000, +4,200,000, +4,500,000 and
        // +4,800,000.
        assertEquals(5, alarms.size());
        long first = alarms.get(0).getTriggerAtMs();
        assertEquals(now + 3600_000, first, 5_000);
        for (int i = 1; i < 5; i++) {
            assertEquals(first + i * 300_000L, alarms.get(i).getTriggerAtMs());
        }
    }

    @Test
    public void overdueCheckInAlarmsIn15SecondsAndDrivingAlarmsOnce() {
        ActivityController<MainActivity> main = onShift("2345");
        // Sixty seconds past due, so the pause and resume reschedule and the next alarm is
        // expected about 15 seconds from now instead of at a time already past.
        overdue(60);
        main.pause().resume();
        assertEquals(5, alarmManager().getScheduledAlarms().size());
        assertEquals(System.currentTimeMillis() + 15_000, alarmManager().peekNextScheduledAlarm().getTriggerAtMs(), 2_000);

        // Once the worker is driving, a resume leaves a single alarm instead of five.
        new Worker().setIsDriving(true, app);
        main.pause().resume();
        assertEquals(1, alarmManager().getScheduledAlarms().size());
    }

    @Test
    public void withoutExactAlarmsNoneIsSetAndTheScreenAsksForThem() {
        // Exact alarms are refused. Location permissions are granted and the location message
        // refreshed first, so the latest dialog is expected to be the exact-alarm prompt.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Util.updateLocationMessage(app);
        MainActivity main = mainScreen("1234").get();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt must open the system exact-alarm screen for this package.
        popup.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, request.getAction());
        assertEquals("package:com.peldetor.okalone", request.getDataString());

        // While exact alarms are refused, even starting a shift schedules nothing.
        click(main, R.id.okAlone);
        assertEquals(0, alarmManager().getScheduledAlarms().size());
    }

    @Test
    public void dueAlarmPostsTheCheckInNotification() {
        onShift("1234");
        overdue(30);
        // Fires the earliest scheduled alarm, and idle lets the resulting work finish before the
        // notification is read.
        alarmManager().fireAlarm(alarmManager().peekNextScheduledAlarm());
        idle();
        // The check-in alert is expected under notification id 1, on the main alarm channel.
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals(app.getString(R.string.alert_checkin_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Util.getNotificationChannel(), notification.getChannelId());
    }

    @Test
    public void endedTimedActivityAlarmSaysSo() {
        onShift("1234");
        Worker worker = saved();
        worker.activity_active = true;
        // activity_end_at_unix is in seconds, and five seconds in the past marks the timed
        // activity as ended.
        worker.activity_end_at_unix = System.currentTimeMillis() / 1000 - 5;
        worker.save(app);
        // The receiver is called directly with an empty intent, so the outcome rests only on the
        // saved worker state.
        new AlarmReceiver().onReceive(app, new Intent());
        assertEquals("Your Timed Activity has Ended", shadowOf(notifications()).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void alarmPostsNothingWhenNotDueOffShiftOrDriving() {
        // Three cases in turn: on shift but not due, overdue but driving, and overdue after the
        // shift ended. Each must leave id 1 empty.
        MainActivity main = onShift("2345").get();
        new AlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(notifications()).getNotification(1));

        overdue(30);
        new Worker().setIsDriving(true, app);
        new AlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(notifications()).getNotification(1));

        new Worker().setIsDriving(false, app);
        click(main, R.id.endShift);
        // The worker is made overdue again after ending the shift, so only the off-shift state
        // keeps the notification away.
        overdue(30);
        new AlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void mainScreenCreatesTheAlarmAndDiscreteChannels() {
        // Both channel sounds are android.resource URIs built from raw resource ids: the alarm
        // track for the main channel and the silence track for the discrete channel.
        mainScreen("1234");
        assertEquals(Uri.parse("android.resource://com.peldetor.okalone/" + R.raw.alarm),
                notifications().getNotificationChannel(Util.getNotificationChannel()).getSound());
        assertEquals(Uri.parse("android.resource://com.peldetor.okalone/" + R.raw.silence),
                notifications().getNotificationChannel(Util.getNotificationChannelDiscrete()).getSound());
    }

    @Test
    public void onShiftAnOngoingNotificationCountsDownToTheCheckIn() {
        // The countdown sits under MainActivity.uniqueId on the status channel. It is ongoing and
        // counts a chronometer down to the due time one hour ahead, and ending the shift must
        // cancel it.
        MainActivity main = onShift("1234").get();
        Notification countdown = shadowOf(notifications()).getNotification(MainActivity.uniqueId);
        assertNotNull(countdown);
        assertEquals(Util.getNotificationChannelStatus(), countdown.getChannelId());
        assertTrue((countdown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(countdown.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(System.currentTimeMillis() + 3600_000, countdown.when, 5_000);

        click(main, R.id.endShift);
        assertNull(shadowOf(notifications()).getNotification(MainActivity.uniqueId));
    }

    @Test
    public void fromAndroid8TheSoundIsChosenInTheChannelSettings() {
        // At the restored SDK level the sound spinner is hidden, and the button opens the system
        // settings for the alarm channel.
        AlarmActivity alarms = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertFalse(shown(alarms, R.id.spinner));
        click(alarms, R.id.gotosettings);
        Intent settings = shadowOf(alarms).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(Util.getNotificationChannel(), settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void belowAndroid8TheSpinnerSavesAndPreviewsTheSound() {
        // SDK_INT is static, so the finally block must restore it or later tests would run as API
        // 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class).setup();
            AlarmActivity alarms = screen.get();
            Spinner spinner = alarms.findViewById(R.id.spinner);
            // Eleven sounds are offered, and position 9 is expected to map to the alarm_warning
            // raw resource.
            assertEquals(11, spinner.getCount());
            assertFalse(shown(alarms, R.id.gotosettings));
            choose(alarms, R.id.spinner, 9);
            assertEquals(R.raw.alarm_warning, new Worker().getAlarm(app));

            // Keeps the player from before Play is pressed, because pressing Play is expected to
            // release it (state END) and leave a new player that is playing.
            MediaPlayer chosen = alarms.mp;
            click(alarms, R.id.play);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(chosen).getState());
            assertTrue(alarms.mp.isPlaying());
            assertEquals("Stop", text(alarms, R.id.play));
            click(alarms, R.id.play);
            assertFalse(alarms.mp.isPlaying());
            assertEquals("Play", text(alarms, R.id.play));
            // Destroying the screen must release whichever player is current.
            screen.destroy();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarms.mp).getState());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
