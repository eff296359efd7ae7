/*
 * Exercises man down from settings to alert. The settings screen writes each choice as soon as it
 * is picked. SensorUpdatesService turns an accelerometer jolt into scheduled AlarmManDownReceiver
 * alarms, and firing one posts a notification and puts the main screen into a required check-in
 * until Check In clears it. Readings are pushed straight to registered listeners through the
 * shadow SensorManager. Alarms are picked out by receiver class, so other alarms the shift
 * schedules don't change the counts.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

/** Man down: its settings screen, the accelerometer service, its alarms and the main screen. */
public class ManDownTest extends Phone {

    /**
     * One accelerometer shared by the helpers; it has to be added to the SensorManager before a
     * service registers, and every reading names it as its sensor.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A reading of the phone's accelerometer, seconds from now. */
    private void reading(float z, int secondsLater) {
        // Only z is set, so the reading's magnitude is |z|: GRAVITY_EARTH is a phone at rest and 2
        // * GRAVITY_EARTH a jolt. The timestamp is nanoTime plus the offset in nanoseconds, e.g. 2
        // s adds 2_000_000_000.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, z})
                .setTimestamp(System.nanoTime() + secondsLater * 1_000_000_000L).build());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> manDownAlarms() {
        // Keeps only alarms whose PendingIntent targets AlarmManDownReceiver, read back from the
        // shadow's saved intent.
        return alarmManager().getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmManDownReceiver.class.getName()))
                .collect(java.util.stream.Collectors.toList());
    }

    /** Starts a shift with man down on, on a phone with an accelerometer. */
    private ActivityController<MainActivity> onShiftWithManDown() {
        // The sensor is added before the shift starts so the service can find an accelerometer;
        // started services are cleared so later checks see only what the Start Shift tap started.
        shadowOf(sensors()).addSensor(accelerometer);
        ActivityController<MainActivity> main = mainScreen("1234");
        // Turned on after the main screen opens but before the tap, so starting the shift sees man
        // down enabled.
        new Worker().setManDownUse(app, true);
        shadowOf(app).clearStartedServices();
        click(main.get(), R.id.okAlone);
        return main;
    }

    @Test
    public void settingsAreSavedAsTheyAreChosen() {
        ManDownActivity screen = Robolectric.buildActivity(ManDownActivity.class).setup().get();
        idle();
        // The values are checked through saved() before Save is tapped, which shows each choice is
        // stored when made. Per the expected values, position 0 turns use on, position 4 of the
        // timer is 1800 s and position 1 of sensitivity is Medium.
        choose(screen, R.id.use_spinner, 0);
        choose(screen, R.id.timer_spinner, 4);
        choose(screen, R.id.sensitivity_spinner, 1);
        Worker worker = saved();
        assertTrue(worker.man_down_use);
        assertEquals(1800, worker.man_down_secs);
        assertEquals("Medium", worker.getManDownSensitivty(app));
        assertTrue(worker.man_down_show_notice);
        click(screen, R.id.save);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void movementArmsTheAlarmsWhoseAlertRequiresACheckIn() throws Exception {
        ActivityController<MainActivity> main = onShiftWithManDown();
        // Set after the shift starts but before the service runs; the backend check below expects
        // the service to report these 300 s.
        new Worker().setManDownSecs(app, 300);
        assertTrue(startedServices().contains("SensorUpdatesService"));

        // Robolectric only records startService, so the service is created and given a start
        // command by hand.
        Robolectric.buildService(SensorUpdatesService.class).create().startCommand(0, 1);
        assertTrue(backend.worker("1234").getJSONObject("man_down").getBoolean("on"));
        assertEquals(300, backend.worker("1234").getJSONObject("man_down").getInt("secs"));
        // A reading at rest schedules nothing; the doubled reading then schedules three alarms,
        // the first about 300 000 ms after now (300 s × 1000) within 2 s, while man_down_time is
        // stored in seconds.
        reading(SensorManager.GRAVITY_EARTH, 0);
        assertEquals(0, manDownAlarms().size());
        long now = System.currentTimeMillis();
        reading(2 * SensorManager.GRAVITY_EARTH, 0);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = manDownAlarms();
        assertEquals(3, alarms.size());
        assertEquals(now + 300_000, alarms.get(0).getTriggerAtMs(), 2_000);
        assertEquals(now / 1000, app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getLong("man_down_time", 0), 2);

        // The main screen is paused first so the alert fires while it is in the background; the
        // notification is then looked up by id 1.
        main.pause();
        alarmManager().fireAlarm(alarms.get(0));
        idle();
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.alert_mandown_title), alert.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(new Worker().isRequiredManDownClick(app));

        // On resume the screen shows main_info_ok and hides Help and End Shift; tapping Check In
        // clears the required click, restarts SensorUpdatesService and shows End Shift again.
        main.resume();
        idle();
        assertEquals(app.getString(R.string.main_info_ok), text(main.get(), R.id.dueText));
        assertFalse(shown(main.get(), R.id.help));
        assertFalse(shown(main.get(), R.id.endShift));
        shadowOf(app).clearStartedServices();
        click(main.get(), R.id.okAlone);
        assertFalse(new Worker().isRequiredManDownClick(app));
        assertTrue(startedServices().contains("SensorUpdatesService"));
        assertTrue(shown(main.get(), R.id.endShift));
    }

    @Test
    public void onlyAJoltPastTheSensitivitysLimitCounts() {
        onShiftWithManDown();
        new Worker().setManDownSensitivty(app, "Low");
        Robolectric.buildService(SensorUpdatesService.class).create().startCommand(0, 1);
        reading(SensorManager.GRAVITY_EARTH, 0);
        reading(SensorManager.GRAVITY_EARTH + 3, 0);
        assertEquals(0, manDownAlarms().size());

        new Worker().setManDownSensitivty(app, "Medium");
        reading(SensorManager.GRAVITY_EARTH + 6, 0);
        assertEquals(3, manDownAlarms().size());
    }

    @Test
    public void whileACheckInIsRequiredMovementArmsNothing() {
        onShiftWithManDown();
        // With a check-in already required, even a doubled reading must schedule no alarm.
        new Worker().setRequireManDownClick(app, true);
        Robolectric.buildService(SensorUpdatesService.class).create().startCommand(0, 1);
        reading(SensorManager.GRAVITY_EARTH, 0);
        reading(2 * SensorManager.GRAVITY_EARTH, 0);
        assertEquals(0, manDownAlarms().size());
    }
}
