/*
 * Broadcast receiver that raises the man-down alert, but only when the stored worker state says
 * the user is working and has man-down turned on. Before posting, it records through the Worker
 * that a man-down click is now required. It then posts a maximum-priority alarm notification with
 * the chosen sound; tapping it reopens MainActivity. It uses notification id 1, so it replaces any
 * alert already shown under that id, including the check-in alarm from AlarmReceiver.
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

public class AlarmManDownReceiver extends BroadcastReceiver {
    final String BUGTAG = "AlarmManDownReceiver";
    private static final int SOUND = R.raw.alarm_warning;
    /**
     * Shared with AlarmReceiver and with the channel settings link in AlarmActivity, so all of
     * them act on one channel.
     */
    private static final String CHANNEL_ID = Util.getNotificationChannel();
    @Override
    public void onReceive(Context context, Intent intent) {
        Bugfender.d(BUGTAG, "onReceive");
        Worker worker = new Worker();
        // State is reloaded on every broadcast, so the checks below see the latest saved settings.
        worker.load(context);
        boolean working = worker.working;
        if (!working) {
            Bugfender.d(BUGTAG, "Not working so no alarm");
        } else {
            boolean mandown = worker.man_down_use;
            if (!mandown) {
                Bugfender.d(BUGTAG, "Man down no turned on");
            } else {
                // The required-click flag is stored before the notification is posted, so it is
                // already set when MainActivity is opened from the alert.
                worker.setRequireManDownClick(context, true);
                Intent i = new Intent(context, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead
                // of stacking a new copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

                String desc = context.getResources().getString(R.string.alert_mandown_desc);
                String title = context.getResources().getString(R.string.alert_mandown_title);
                NotificationCompat.Builder builder_mandown;
                // The sound URI is the android.resource scheme, the package name and the resource
                // id from getAlarm. From Android 8 the channel's own sound is used and the sound
                // set on this builder has no effect.
                builder_mandown = new NotificationCompat.Builder(context, CHANNEL_ID)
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

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // notificationId is a unique int for each notification that you must define
                notificationManager.cancel(1);
                notificationManager.notify(1, builder_mandown.build());
                Bugfender.d(BUGTAG, "Send mandown alarm noticiation");
            }
        }
    }

}
