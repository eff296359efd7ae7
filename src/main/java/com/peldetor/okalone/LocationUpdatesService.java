/*
 * Runs location tracking as an Android service. onCreate builds a fused-location client, a
 * callback and a request, and each fix delivered to the callback goes through onNewLocation, which
 * records it via Worker, inserts a row into the local location table and sends a local broadcast.
 * An activity binds through LocalBinder and calls requestLocationUpdates or removeLocationUpdates.
 * While a client is bound the service is not in the foreground; when the last client unbinds with
 * updates still flagged on in Utils, it promotes itself to the foreground with an ongoing
 * notification. mLocation is shared between the location callbacks and the notification text.
 */
package com.peldetor.okalone;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationUpdatesService extends Service {

    private static final String PACKAGE_NAME = "com.peldetor.okalone";

    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    /**
     * Tag for every remote log call in this service.
     */
    final String BUGTAG = "LocationUpdatesService";

    /**
     * The id of the channel for notifications.
     */
    private static final String CHANNEL_ID = "okalonechannellocation2";

    /**
     * Action of the local broadcast sent for each new fix, with the Location under EXTRA_LOCATION;
     * listeners must register through LocalBroadcastManager, since a global receiver will not see
     * it.
     */
    static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";

    static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";
    /**
     * Boolean extra checked in onStartCommand; when it is true, a start request becomes a stop
     * request.
     */
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME +
            ".started_from_notification";

    private final IBinder mBinder = new LocalBinder();
    /**
     * 10000 ms is 10 s between requested fixes, and the fastest interval is half of that, 5000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Shared by startForeground and notify, so each refresh in onNewLocation replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 12345678;
    /**
     * Set when the configuration changes and cleared on bind or rebind, so an activity that
     * unbinds only to be recreated (for example on rotation) and then binds again does not push
     * the service into the foreground.
     */
    private boolean mChangingConfiguration = false;
    private NotificationManager mNotificationManager;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Handler on a background thread started in onCreate and quit in onDestroy; location callbacks
     * are not posted here but on the looper passed in requestLocationUpdates.
     */
    private Handler mServiceHandler;
    /**
     * Latest known fix, set by getLastLocation and onNewLocation and read for the notification
     * ticker; it stays null until the first fix arrives.
     */
    private Location mLocation;

    public LocationUpdatesService() {
    }

    /**
     * The callback must exist before requestLocationUpdates can pass it. The request's priority
     * and intervals are read from the setting only once here; a later change needs updateSetting.
     */
    @Override
    public void onCreate() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // A result can batch several fixes; only the newest one is processed.
                onNewLocation(locationResult.getLastLocation());
            }
        };

        createLocationRequest();
        // Asynchronous, so mLocation may still be null right after onCreate returns.
        getLastLocation();

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mServiceHandler = new Handler(handlerThread.getLooper());
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    }

    /**
     * START_NOT_STICKY means the system does not restart the service after killing it. A null
     * intent counts as not coming from the notification, so it leaves updates running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bugfender.d(BUGTAG, "Location Service started");
        boolean startedFromNotification = intent != null
                && intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);

        if (startedFromNotification) {
            removeLocationUpdates();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mChangingConfiguration = true;
    }

    /**
     * A bound client means an activity is in front, so the foreground notification is removed
     * before the binder is handed out.
     */
    @Override
    public IBinder onBind(Intent intent) {
        stopForeground(true);
        mChangingConfiguration = false;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind for later binds, which clears the foreground
     * state again. A failing startForeground is only logged, and the service keeps running in the
     * background.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        if (!mChangingConfiguration && Utils.requestingLocationUpdates(this) ) {
            Bugfender.d(BUGTAG, "Starting foreground service");
            try {
                Bugfender.d(BUGTAG, "startForeground Notification");
                startForeground(NOTIFICATION_ID, getNotification());
            } catch ( Exception e ) {
                Bugfender.e(BUGTAG, "ERROR startForeground Notification" );
                Bugfender.e(BUGTAG, e.getMessage() );
            }

        }
        return true;
    }




    /**
     * Lets clients in the same process call this service's public methods directly.
     */
    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    /**
     * Only the handler thread is stopped here; location updates are removed only through
     * removeLocationUpdates.
     */
    @Override
    public void onDestroy() {
        Bugfender.d(BUGTAG, "onDestroy");
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quit();
    }

    /**
     * The flag is set before anything else so that onUnbind sees it; startService keeps the
     * service alive after the last client unbinds. Fixes are delivered on the calling thread's
     * Looper, and a SecurityException (missing permission) rolls the flag back to false.
     */
    public void requestLocationUpdates() {
        Utils.setRequestingLocationUpdates(this, true);
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            Utils.setRequestingLocationUpdates(this, false);
        }
    }

    /**
     * On success the flag is cleared and the service stops itself; on a SecurityException the flag
     * is set back to true, so onUnbind still treats updates as active.
     */
    public void removeLocationUpdates() {
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            Utils.setRequestingLocationUpdates(this, false);
            stopSelf();
        } catch (SecurityException unlikely) {
            Utils.setRequestingLocationUpdates(this, true);
        }
    }

    /**
     * Builds the ongoing, low-priority foreground notification. The ticker comes from mLocation,
     * and the channel is created first because on API 26 and later a notification needs its
     * channel to exist.
     */
    private Notification getNotification() {
        Intent intent = new Intent(this, LocationUpdatesService.class);

        String text = Utils.getLocationText(mLocation);
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);



        createLocationNotificationChannel(this);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1: with 0 it would match activityPendingIntent above and reuse that one,
        // whose intent lacks these flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Tapping the notification opens MainActivity through pendingIntent, with CLEAR_TOP and
        // SINGLE_TOP set.
        return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.location_note_title))
                .setContentText(getResources().getString(R.string.location_note_message))
                .setTicker(text)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis()).build();
    }

    /**
     * Runs each time a notification is built; creating a channel again with the same ID does not
     * create a duplicate.
     */
    private void createLocationNotificationChannel(Context context) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.location_note_title);
            String description = getResources().getString(R.string.location_note_message);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    /**
     * Runs only when fine location permission is granted. The result arrives asynchronously, and a
     * failed task or a null result (no cached fix) leaves mLocation unchanged.
     */
    public void getLastLocation() {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            try {
                mFusedLocationClient.getLastLocation()
                        .addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(Task<Location> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    mLocation = task.getResult();
                                    Worker.setLastLocation(LocationUpdatesService.this, mLocation);
                                }
                            }
                        });
            } catch (SecurityException unlikely) {
                //Do nothing
            }

        }

    }

    /**
     * Runs for every fix from the callback: it stores the fix in mLocation and Worker, saves a
     * row, broadcasts the fix, and refreshes the notification when the service is in the
     * foreground.
     */
    private void onNewLocation(Location location) {

        mLocation = location;

        double lat = location.getLatitude();
        double lng = location.getLongitude();

        Worker.setLastLocation(this, location);

        // Speed and accuracy fall back to 0 when the fix does not report them, so a stored 0 can
        // mean either a real zero or no value.
        float speed = 0;
        if ( location.hasSpeed() ) {
            speed = location.getSpeed();
        }
        String provider = location.getProvider();


        // Both times are in whole seconds. time is when the fix was taken and unixTime is when it
        // was recorded; for example 1700000000123 ms becomes 1700000000.
        long time = location.getTime()/1000;
        long unixTime = System.currentTimeMillis()/1000;
        float accuracy = 0;
        if ( location.hasAccuracy() ) {
            accuracy = location.getAccuracy();
        }

        // Only a locked database is caught. In that case the fix is not saved but is still
        // broadcast below; any other database exception propagates out of the callback.
        try {
            LocationDatabase locationDatabase = new LocationDatabase(this);
            SQLiteDatabase sqLiteDb = locationDatabase.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // Set Values
            String locationSetting = Worker.getLocationSettingStr(this);

            // Coordinates are scaled by 1e8, truncated to a long and stored as text; for example
            // 12.5 becomes "1250000000".
            contentValues.put("lat", String.valueOf((long)(lat*100000000)));
            contentValues.put("lng", String.valueOf((long)(lng*100000000)));
            contentValues.put("speed", speed);
            contentValues.put("provider", provider);
            contentValues.put("time", time);
            contentValues.put("unix_time", unixTime);
            contentValues.put("accuracy", accuracy);
            contentValues.put("location_type", locationSetting);
            contentValues.put("sync", "0");

            // Save location
            sqLiteDb.insert("location", "null", contentValues);
            locationDatabase.close();
            sqLiteDb.close();
        } catch (SQLiteDatabaseLockedException e ) {

        }

        // Notify anyone listening for broadcasts about the new location.
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        // Update notification content if running as a foreground service.
        if (serviceIsRunningInForeground(this)) {
            mNotificationManager.notify(NOTIFICATION_ID, getNotification());
        }
    }

    /**
     * gps-medium asks for 60000*2 = 120000 ms (2 min) with a 60000 ms fastest interval. gps-low
     * asks for 900000 ms (15 min) with a 450000 ms fastest interval, half of it. The final branch
     * uses 10 s and 5 s with balanced-power priority.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        String locationSetting = Worker.getLocationSettingStr(this);

        if ( locationSetting == "gps-high" ) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        } else if ( locationSetting == "gps-medium" ) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(60000*2);
            mLocationRequest.setFastestInterval(60000);
        } else if ( locationSetting == "gps-low" ) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(60000*15);
            mLocationRequest.setFastestInterval(450000);
        } else {
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
    }

    /**
     * Applies the same mapping as createLocationRequest to the existing request object. It must
     * run after onCreate, because mLocationRequest is null before that.
     */
    public void updateSetting() {
        String locationSetting = Worker.getLocationSettingStr(this);

        if ( locationSetting == "gps-high" ) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        } else if ( locationSetting == "gps-medium" ) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(60000*2);
            mLocationRequest.setFastestInterval(60000);
        } else if ( locationSetting == "gps-low" ) {
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(60000*15);
            mLocationRequest.setFastestInterval(450000);
        } else {
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
    }

    /**
     * Scans the running services for one whose class name matches this class and reports whether
     * that one is in the foreground; it returns false if there is no match.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
