/*
 * Watches the accelerometer for a sudden change in motion. When one is found and
 * isRequiredManDownClick returns false, it records the time, arms three timed alarms that fire
 * AlarmManDownReceiver, and posts the man-down state to the server on a background AsyncTask.
 * onStartCommand loads the Worker settings, posts the state once, registers the sensor listener
 * and clears earlier alerts; onSensorChanged then does the detection. scheduleManDownAlert and
 * cancelManDownAlert share the three PendingIntent fields, so each scheduling begins by cancelling
 * what those fields hold. onDestroy clears the alerts and unregisters the listener.
 */
package com.peldetor.okalone;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.bugfender.sdk.Bugfender;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SensorUpdatesService extends Service implements SensorEventListener {

    private final static String BUGTAG = "ManDownService";
    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    /**
     * Wall-clock time in milliseconds of the last accepted trigger; it starts at 0, so the first
     * jolt is never held back by the 10-second gap.
     */
    private long mUnixLast = 0;
    /**
     * Wall-clock time in milliseconds of the last detection attempt, checked together with
     * mUnixLast before a reading is tested.
     */
    private long mUnixLastAttempt = 0;
    private float[] mGravity;

    /**
     * Smoothed change in magnitude: a running sum where the old value is scaled by 0.9 and each
     * reading's change is added, so a jolt shows as a spike that fades back toward 0.
     */
    private float mAccel;
    // Starts at rest, so the first reading is not taken for a jolt from zero to gravity.
    private float mAccelCurrent = SensorManager.GRAVITY_EARTH;
    private float mAccelLast;

    /**
     * Settings shared by onStartCommand and onSensorChanged, reloaded on every start command.
     */
    Worker worker = new Worker();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bugfender.d(BUGTAG, "Service started");
        worker.load(this);

        // Posts the current man-down settings to the server once per start, unless a click is
        // required.
        if(!worker.isRequiredManDownClick(this)) {

            sendManDown sendManDown = new sendManDown();
            sendManDown.execute("");

        }

        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Clears all of this app's notifications and any alarms this instance already holds, so a
        // restart begins with no pending alerts.
        cancelManDownAlert();

        // Indicates that the service will be restarted after exiting
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            final float alpha = 0.9f;

             mGravity = event.values.clone();

             float x = mGravity[0];
             float y = mGravity[1];
             float z = mGravity[2];

            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);

            float delta = mAccelCurrent - mAccelLast;
            // Example: at rest delta is 0 and mAccel shrinks by 10% per reading; a step from 9.81
            // to 12.81 adds 3.0, which passes Medium (1.5) but not Low (3.5). A drop in magnitude
            // adds a negative delta, so sudden drops count too.
            mAccel = mAccel * alpha + delta;

            // Converts the event's nanosecond timestamp to wall-clock milliseconds by adding its
            // offset from System.nanoTime, which takes the event to share that clock; the offset
            // is negative for readings taken in the past.
            long unix = new Date().getTime() + ((event.timestamp - System.nanoTime()) / 1000000L);

            long noshake = 10000;
            // Detection runs only when more than 10,000 ms have passed since both the last
            // accepted trigger and the last attempt.
            if (unix - mUnixLast > noshake && unix - mUnixLastAttempt > noshake) {
                String man_down_sensitivity = worker.getManDownSensitivty(this);

                // 0.4 is used for any sensitivity other than Medium or Low, including High and
                // null; a lower limit lets a smaller jolt trigger.
                double limit = 0.4;

                if("Medium".equals(man_down_sensitivity)) {
                    limit = 1.5;
                } else if("Low".equals(man_down_sensitivity)) {
                    limit = 3.5;
                }

                // Tests the size of mAccel against the limit, so a sharp rise and a sharp drop
                // both count.
                if (mAccel > limit || mAccel < (limit * -1)) {

                    // When a click is required, the attempt time is set back to the last trigger
                    // time, so this attempt starts no 10-second hold-off and nothing is scheduled
                    // or posted.
                    mUnixLastAttempt = unix;
                    if(worker.isRequiredManDownClick(this)) {
                        mUnixLastAttempt = mUnixLast;
                    } else {
                        // An accepted trigger stores its time, arms the alarms with a base of
                        // man_down_secs from now, and posts the state.
                        mUnixLast = unix;
                        worker.setManDownTime(this);
                        scheduleManDownAlert(true, false);

                        sendManDown sendManDown = new sendManDown();
                        sendManDown.execute("");
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Alarm handles with request codes 110, 112 and 113, set by scheduleManDownAlert and cancelled
     * by cancelManDownAlert; they stay null until a scheduling call gets past its early checks.
     */
    AlarmManager alarmManager;
    PendingIntent broadcastMD = null;
    PendingIntent broadcastMD2 = null;
    PendingIntent broadcastMD3 = null;

    /**
     * Each alarm is cancelled in its own try block with errors logged, so a failure on one still
     * lets the others be cancelled.
     */
    public void cancelManDownAlert() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if(broadcastMD != null) {
            try {
                alarmManager.cancel(broadcastMD);
            } catch (Exception ex) {
                Bugfender.e(BUGTAG, ex.getMessage());
            }
        }

        if(broadcastMD2 != null) {
            try {
                alarmManager.cancel(broadcastMD2);
            } catch (Exception ex) {
                Bugfender.e(BUGTAG, ex.getMessage());
            }
        }

        if(broadcastMD3 != null) {
            try {
                alarmManager.cancel(broadcastMD3);
            } catch (Exception ex) {
                Bugfender.e(BUGTAG, ex.getMessage());
            }
        }

    }

    @Override
    public void onDestroy() {
        Bugfender.d(BUGTAG, "onDestroy");

        cancelManDownAlert();

        // Caught because sensorManager is still null if onStartCommand never ran, which would
        // throw here.
        try {
            sensorManager.unregisterListener(this, sensor);
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }

        stopSelf();
    }

    /**
     * Alarms go off at base, base plus notification_freq, and base plus twice notification_freq
     * seconds, where base is 2 s when schedule is true and man_down_secs otherwise. Example:
     * man_down_secs 300 and notification_freq 60 give 300, 360 and 420 s from now; a man_down_secs
     * of 100 is first raised to 180, giving 180, 240 and 300.
     */
    public void scheduleManDownAlert(boolean immediate, boolean schedule) {

        cancelManDownAlert();

        // Returns only after the cancel, so turning off work or man-down also clears alarms that
        // were already set.
        if(worker.working == false || worker.man_down_use == false || worker.man_down_secs <= 0) return;

        if(worker.man_down_secs < 180) worker.man_down_secs = 180;

        int notFreq = worker.notification_freq;

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent alarmIntentMD = new Intent(this, AlarmManDownReceiver.class);

        // Distinct request codes make three separate PendingIntents for the same intent;
        // FLAG_ONE_SHOT lets each one be used once.
        broadcastMD = PendingIntent.getBroadcast(this, 110, alarmIntentMD, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        broadcastMD2 = PendingIntent.getBroadcast(this, 112, alarmIntentMD, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        broadcastMD3 = PendingIntent.getBroadcast(this, 113, alarmIntentMD, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Cancels any alarms still held by the system for these same PendingIntents, including
        // ones set before the fields were reset.
        alarmManager.cancel(broadcastMD);
        alarmManager.cancel(broadcastMD2);
        alarmManager.cancel(broadcastMD3);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        if(schedule) {
            calendar.add(Calendar.SECOND, 2);
        } else {
            calendar.add(Calendar.SECOND, worker.man_down_secs);
        }

        // From Android 12, exact alarms need permission; without it this branch schedules nothing,
        // though the earlier alarms have already been cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Bugfender.d(BUGTAG, "Schedule notifications for Android 12 and above");

            if (alarmManager.canScheduleExactAlarms()) {
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcastMD);
                alarmManager.setAlarmClock(info, broadcastMD);

                calendar.add(Calendar.SECOND, notFreq);
                info = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcastMD2);
                alarmManager.setAlarmClock(info, broadcastMD2);

                calendar.add(Calendar.SECOND, notFreq);
                info = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcastMD3);
                alarmManager.setAlarmClock(info, broadcastMD3);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setAlarmClock fires at the exact time and shows the alarm to the user as an upcoming
            // alarm.
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcastMD);
            alarmManager.setAlarmClock(info, broadcastMD);

            calendar.add(Calendar.SECOND, notFreq);
            info = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcastMD2);
            alarmManager.setAlarmClock(info, broadcastMD2);

            calendar.add(Calendar.SECOND, notFreq);
            info = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcastMD3);
            alarmManager.setAlarmClock(info, broadcastMD3);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setExact keeps the exact times on versions where plain set may be deferred.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), broadcastMD);

            calendar.add(Calendar.SECOND, notFreq);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), broadcastMD2);

            calendar.add(Calendar.SECOND, notFreq);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), broadcastMD3);
        } else {
            // Before KitKat, plain set fires at the given time, so the same timing holds.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), broadcastMD);

            calendar.add(Calendar.SECOND, notFreq);
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), broadcastMD2);

            calendar.add(Calendar.SECOND, notFreq);
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), broadcastMD3);

        }
    }

    /**
     * Runs off the main thread: it loads the settings afresh and posts on (man_down_use) and secs
     * (man_down_secs) to status/mandown with the worker's token, returning the response text.
     */
    private class sendManDown extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... urls) {
            Worker worker = new Worker();
            worker.load(SensorUpdatesService.this);

            String url = Util.getUrl("status/mandown?token=" + worker.token);
            Map<String, Object> params = new LinkedHashMap<>();

            params.put("on", worker.man_down_use);
            params.put("secs", worker.man_down_secs);
            return Util.postUrlString(url, params);
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(String result) {

        }
    }
}
