/*
 * Broadcast receiver that posts the check-in alarm. It loads the saved Worker and posts only when
 * the user is working, getCheckInSecs reports fewer than 10 seconds left, and drive mode is not
 * active. The text is the standard check-in alert, except when a timed activity is running and is
 * not high risk, in which case the title says the timed activity has ended. The notification uses
 * id 1 on the shared channel, replacing any earlier alert such as the man-down one.
 */
package com.peldetor.okalone;

import static androidx.core.app.NotificationCompat.PRIORITY_MAX;
import static androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bugfender.sdk.Bugfender;

public class AlarmReceiver extends BroadcastReceiver {
    final String BUGTAG = "AlarmManDownReceiver";
    private static final String CHANNEL_ID = Util.getNotificationChannel();
    @Override
    public void onReceive(Context context, Intent intent) {
        Bugfender.d(BUGTAG, "onReceive");
        Worker worker = new Worker();
        worker.load(context);
        boolean working = worker.working;
        // Read before the working check so it can be logged; its value matters only when the user
        // is working.
        long secs_passed = worker.getCheckInSecs();
        if(!working) {
            Bugfender.d(BUGTAG, "Not working so no alarm");
        } else {
            Bugfender.d(BUGTAG, "Alarm dues in " + secs_passed + " secs");
            // A broadcast that arrives with 10 or more seconds left posts nothing, and nothing is
            // rescheduled here: a value of 12 is ignored, while 9 posts the alarm.
            if(secs_passed < 10) {
                // With drive mode on and the user driving, the user counts as safe, so no alarm is
                // posted.
                if(worker.isDriveModeActive(context)) {
                    Bugfender.d(BUGTAG, "Drive mode on and Driving so no Alarm");
                } else {
                    // Posting a notification
                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

                    String title = context.getResources().getString(R.string.alert_checkin_title);
                    String desc = context.getResources().getString(R.string.alert_checkin_desc);

                    NotificationCompat.Builder builder_center = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(desc)
                            .setSound(Uri.parse(
                                    ContentResolver.SCHEME_ANDROID_RESOURCE
                                            + "://"
                                            + "com.peldetor.okalone"
                                            + "/"
                                            + worker.getAlarm(context)))
                            .setLights(Color.GREEN, 300, 1000)
                            .setOngoing(false)
                            .setOnlyAlertOnce(true)
                            .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setCategory(Notification.CATEGORY_ALARM)
                            .setVisibility(VISIBILITY_PUBLIC)
                            .setPriority(PRIORITY_MAX);
                    // Defaults to the standard check-in alert; it is replaced only for the
                    // timed-activity case below.
                    NotificationCompat.Builder builder_text = builder_center;

                    boolean active_activity = worker.activity_active;
                    boolean high_risk = worker.high_risk;
                    // A running activity that is not high risk gets the ended title. A high-risk
                    // activity, or no activity, keeps the standard check-in title. Both versions
                    // share the description and every alert setting.
                    if(active_activity && !high_risk) {
                        // Display Timed Activity Ended
                        builder_text = new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle("Your Timed Activity has Ended")
                                .setContentText(context.getResources().getString(R.string.alert_checkin_desc))
                                .setSound(Uri.parse(
                                        ContentResolver.SCHEME_ANDROID_RESOURCE
                                                + "://"
                                                + "com.peldetor.okalone"
                                                + "/"
                                                + worker.getAlarm(context)))
                                .setLights(Color.GREEN, 300, 1000)
                                .setOngoing(false)
                                .setOnlyAlertOnce(true)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setCategory(Notification.CATEGORY_ALARM)
                                .setVisibility(VISIBILITY_PUBLIC)
                                .setPriority(PRIORITY_MAX);
                    }



                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    // Cancelling first lets the alarm sound again even though setOnlyAlertOnce is
                    // set, because only updates to a notification still showing are silenced.
                    notificationManager.cancel(1);
                    notificationManager.notify(1, builder_text.build());
                }
            }
        }

    }

}
