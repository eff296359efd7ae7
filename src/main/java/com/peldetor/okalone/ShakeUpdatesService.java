/*
 * Counts shakes from the accelerometer and raises a help warning on the fifth. A reading counts
 * when its magnitude differs from gravity by more than a threshold set by shake_sensitivity, and
 * the count resets after a calm reading that comes more than two seconds after the last shake. On
 * the fifth shake it shows a toast and a notification and broadcasts SHAKE_FOR_HELP_TIMER.
 * callHelpUpdaterTask starts a Timer that broadcasts SHAKE_FOR_HELP_SEND_HELP after ten seconds
 * and then stops itself; stopHelpTask cancels it, and onDestroy calls stopHelpTask before
 * unregistering the sensor listener.
 */
package com.peldetor.okalone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bugfender.sdk.Bugfender;

import java.util.Timer;
import java.util.TimerTask;

public class ShakeUpdatesService extends Service implements SensorEventListener {
    private final static String BUGTAG = "ShakeService";
    private static  final String CHANNEL_ID = Util.getNotificationChannel();
    private static  final String CHANNEL_ID_DISCRETE = Util.getNotificationChannelDiscrete();
    private static final int SOUND = R.raw.alarm_warning;
    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    private boolean shakeDetected = false;
    private long mUnixLast = 0;
    private long mUnixLastAttempt = 0;
    private float[] mGravity;

    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;

    Worker worker = new Worker();

    /**
     * These times are kept in whole seconds.
     */
    long startedTime = System.currentTimeMillis() / 1000L;
    int shakeCount = 0;
    long lastShakeTime = System.currentTimeMillis() / 1000L;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        shakeDetected = false;

        Bugfender.d(BUGTAG, "Service started");
        worker.load(this);

        // Restarts the three-second warm-up on every start command.
        startedTime = System.currentTimeMillis() / 1000L;

        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

        mAccel = 10.0f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        // Indicates that the service will be restarted after exiting
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);

        // Example: at rest the magnitude is about 9.81 and difference about 0; a reading of 22
        // gives about -12.2, which passes the Medium threshold of 12 but not Low (24). With High
        // (6), a reading below about 3.8, as in free fall, also counts.
        float difference = SensorManager.GRAVITY_EARTH - mAccelCurrent;

        float threshold = 12.0f;

        // Sensitivity comes from the worker loaded in onStartCommand; any value other than Low or
        // High keeps 12.
        if(worker.shake_sensitivity.contentEquals("Low")) {
            threshold = 24.0f;
        } else if(worker.shake_sensitivity.contentEquals("High")) {
            threshold = 6.0f;
        }

        // Readings in the first three seconds after start are ignored; because whole seconds are
        // compared, the real wait is between two and four seconds.
        if((System.currentTimeMillis() / 1000L) - startedTime >= 3) {
           if(difference > threshold || difference < (threshold * -1)) {
               shakeCount++;
               lastShakeTime = System.currentTimeMillis() / 1000L;

               Bugfender.d(BUGTAG, "Shake event detected " + shakeCount);

               // The test is equal to 5, not at least 5, so the alert fires once per run of
               // shakes; later shakes raise the count past 5 without firing again until it resets
               // to 0.
               if(shakeCount == 5) {
                   Toast.makeText(getApplicationContext(), "Shake for Help Detected", Toast.LENGTH_LONG).show();
                   Bugfender.d(BUGTAG, "Send Shake for Help");
                   sendNotification();
                   sendTimerToActivity();
               }
           } else {
               if(shakeCount > 0) {
                   // Only a calm reading can reset the count, and only when more than two whole
                   // seconds have passed since the last shake.
                   if ((System.currentTimeMillis() / 1000L) - lastShakeTime > 2) {
                       shakeCount = 0;
                       Bugfender.d(BUGTAG, "Cancel Shake for Help Count");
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

    AlarmManager alarmManager;
    PendingIntent broadcastMD = null;
    PendingIntent broadcastMD2 = null;
    PendingIntent broadcastMD3 = null;

    @Override
    public void onDestroy() {
        Bugfender.d(BUGTAG, "onDestroy");

        // Cancels any pending help timer, so no help broadcast is sent after the service ends.
        stopHelpTask();

        // Caught because sensorManager is still null if onStartCommand never ran.
        try {
            sensorManager.unregisterListener(this, sensor);
        } catch (Exception ex) {
            Bugfender.e("SENSOR", ex.getMessage());
        }

        stopSelf();
    }

    public void sendNotification() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        Intent launchIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = null;

        // The channel decides the sound: CHANNEL_ID when shake_alarm is on, otherwise the discreet
        // channel.
        if(worker.shake_alarm) {
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID_DISCRETE);
        }

        // The vibrate pattern alternates wait and buzz times in milliseconds, here one second
        // each; tapping the notification opens MainActivity.
        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("A Help Alert will be Sent...")
                .setContentText("A Shake for Help has been detected. Check In now or a help request will be sent.")
                .setLights(Color.GREEN, 300, 1000)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX);

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        //Remove notification if previously sent
        nm.cancel(100);

        Notification notification = mBuilder.build();
        // Because the old notification was cancelled first, reusing id 100 posts a fresh one, so
        // setOnlyAlertOnce does not silence a repeat alert.
        nm.notify(100, notification);

        Bugfender.d(BUGTAG, "Send shake alert notification");
    }

    Timer timer;
    public void callHelpUpdaterTask() {
        Bugfender.d(BUGTAG, "Start callHelpUpdaterTask");
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the timer thread posts its work back to that thread.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask timertask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                           Bugfender.d(BUGTAG, "Get Help");

                            sendHelpToActivity();

                            stopHelpTask();
                        } catch (Exception e) {
                            Bugfender.e(BUGTAG, e.getMessage());
                        }
                    }
                });
            }
        };
        // The period of 50,000,000 ms (about 13.9 hours) is never reached, because the first run
        // calls stopHelpTask, so the task runs once.
        timer.schedule(timertask, 10000, 50000000); //first run after 10 seconds
    }

    public void stopHelpTask() {
        Bugfender.d(BUGTAG, "Stop callHelpUpdaterTask");
        // Clearing timer makes a second call do nothing.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void sendHelpToActivity() {

        // Both broadcasts carry HELP=SEND; only the action tells them apart.
        Intent local = new Intent();
        local.setAction("SHAKE_FOR_HELP_SEND_HELP");
        local.putExtra("HELP", "SEND");
        this.sendBroadcast(local);

        Bugfender.d(BUGTAG, "sendHelpToActivity()");
    }

    private void sendTimerToActivity() {

        Intent local = new Intent();
        local.setAction("SHAKE_FOR_HELP_TIMER");
        local.putExtra("HELP", "SEND");
        this.sendBroadcast(local);

        Bugfender.d(BUGTAG, "sendTimerToActivity()");
    }

}
