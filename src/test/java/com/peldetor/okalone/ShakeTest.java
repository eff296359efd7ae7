/*
 * Tests shake for help. ShakeActivity saves its spinners as they change. ShakeUpdatesService
 * counts strong accelerometer readings and, after five, posts notification 100 and starts a help
 * countdown on the main screen that sends help unless Check In cancels it. The alarm setting picks
 * the notification channel, and Low sensitivity ignores the same shakes. A destroyed main screen
 * must drop its sync timer and not act on the send-help broadcast.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** Shake for help: its settings screen, the shake service and the help countdown it starts. */
public class ShakeTest extends Phone {

    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Notification 100 is the shake alert; getNotification gives null when none was posted.
     */
    private Notification shakeAlert() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    /** Starts the shake service on shift, lets its 3 s warm-up pass and shakes the phone five times. */
    private MainActivity shakeFiveTimes() throws InterruptedException {
        // Added before the shift so the service finds the sensor when it starts.
        shadowOf(sensors()).addSensor(accelerometer);
        MainActivity main = mainScreen("1234").get();
        new Worker().setShakeUse(app, true);
        click(main, R.id.okAlone);
        assertTrue(startedServices().contains("ShakeUpdatesService"));
        // Robolectric only records the start request, so the service is created and started by
        // hand.
        Robolectric.buildService(ShakeUpdatesService.class).create().startCommand(0, 1);
        // Real time passes here, not the paused looper's clock, so the 3 s warm-up is over before
        // the shakes.
        Thread.sleep(3000);
        for (int i = 0; i < 5; i++) {
            // Each reading is 25 on x alone, well above GRAVITY_EARTH (about 9.81); five are sent
            // back to back with the current nanoTime.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{25, 0, 0}).setTimestamp(System.nanoTime()).build());
        }
        idle();
        return main;
    }

    @Test
    public void aClosedMainScreenNoLongerTakesShakesOrSyncs() throws Exception {
        // The full teardown runs, then synctimer must be null and the send-help broadcast, given
        // 11 s of looper time, must not set help at the backend.
        ActivityController<MainActivity> main = onShift("1234");
        main.pause().stop().destroy();
        assertNull(main.get().synctimer);
        app.sendBroadcast(new Intent("SHAKE_FOR_HELP_SEND_HELP"));
        wait(Duration.ofSeconds(11));
        assertFalse(backend.worker("1234").getBoolean("help"));
    }

    @Test
    public void settingsAreSavedAsTheyAreChosen() {
        ShakeActivity screen = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        idle();
        // Per the saved values, position 0 turns shake on, position 2 of sensitivity is High and
        // position 1 of alarm turns the alarm on.
        choose(screen, R.id.use_spinner, 0);
        choose(screen, R.id.sensitivity_spinner, 2);
        choose(screen, R.id.alarm_spinner, 1);
        Worker worker = saved();
        assertTrue(worker.shake_use);
        assertEquals("High", worker.shake_sensitivity);
        assertTrue(worker.shake_alarm);
        click(screen, R.id.save);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fiveShakesAlertDiscreetlyAndSendHelpAfterTheCountdown() throws Exception {
        MainActivity main = shakeFiveTimes();
        // With the alarm setting left off, the alert goes on the discreet channel.
        assertEquals(Util.getNotificationChannelDiscrete(), shakeAlert().getChannelId());
        assertTrue(text(main, R.id.dueText).startsWith("Getting Help in"));
        // 16 s of looper time lets the countdown finish and the help request post.
        wait(Duration.ofSeconds(16));
        assertTrue(backend.worker("1234").getBoolean("help"));
    }

    @Test
    public void aCheckInDuringTheCountdownCancelsTheHelp() throws Exception {
        // Set before the shift so the alert uses the normal channel; Check In during the countdown
        // must stop help being sent.
        new Worker().setShakeAlarm(app, true);
        MainActivity main = shakeFiveTimes();
        assertEquals(Util.getNotificationChannel(), shakeAlert().getChannelId());
        click(main, R.id.okAlone);
        wait(Duration.ofSeconds(16));
        assertFalse(backend.worker("1234").getBoolean("help"));
    }

    @Test
    public void onLowSensitivityTheSameShakesCountForNothing() throws Exception {
        // On Low the same five readings of 25 post no alert at all.
        new Worker().setShakeSensitivty(app, "Low");
        shakeFiveTimes();
        assertNull(shakeAlert());
    }
}
