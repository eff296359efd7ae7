/*
 * Holds one worker's profile and safety-timer state, and keeps it in the private "Settings"
 * SharedPreferences file. The profile fields travel as one JSON string under "worker_json":
 * setJSON parses it, getJSON rebuilds it, and load and save move that string to and from
 * preferences. Man-down, drive-mode, shake, alarm and location options have their own preference
 * keys; load copies some of them into fields, and most setters write both the field and the key.
 * getCheckInSecs works out the time until the next check-in from last_update, check_in_freq,
 * high_risk_time and any active timed activity, and isOverdue, getNextOkTime and
 * doDriveModeCheckIn build on it. A shared instance comes from getInstance, and load must run
 * before refresh, which reuses the context that load stored.
 */
package com.peldetor.okalone;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.bugfender.sdk.Bugfender;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Worker {
    final String BUGTAG = "Worker";
    /**
     * Notification channel that getSettings looks up to report its importance, sound and Do Not
     * Disturb bypass.
     */
    private static final String CHANNEL_ID = Util.getNotificationChannel();

    public int worker_id;
    public String name;
    public String pin;
    public boolean geotab;
    /**
     * Minutes between regular check-ins; getCheckInSecs and doDriveModeCheckIn multiply it by 60
     * to get seconds.
     */
    public int check_in_freq;
    public String country;
    public int notification_freq;
    public String token;
    public String phoneNumber;
    public String phoneNumberStr;
    public String phoneNumberSms;
    public String phoneNumberSmsStr;
    public String phoneNumberType;
    public boolean working = false;
    /**
     * UTC epoch seconds, as written by checkInNow. last_update is the base of the regular check-in
     * deadline, and last_checkin decides whether high_risk_time still counts as pending.
     */
    public long last_update = 0;
    public long last_checkin = 0;
    /**
     * Epoch seconds of a scheduled high-risk check-in. It only shortens the deadline while it is
     * later than last_checkin and earlier than the regular deadline.
     */
    public long high_risk_time = 0;
    /**
     * This is not only loaded: getCheckInSecs overwrites it on each call, so it reflects whichever
     * branch last produced the deadline, and getJSON saves that value.
     */
    public boolean high_risk = false;
    public boolean helpsent = false;

    public String activity_name = "";
    public String activity_minutes = "";
    public String activity_end_time = "";
    /**
     * Epoch seconds at which a timed activity ends; getCheckInSecs counts down to it while
     * activity_active is set.
     */
    public long activity_end_at_unix = 0;
    public String activity_start_at_local = "";
    public String activity_end_at_local = "";
    public boolean activity_active = false;
    public boolean activity_completed = false;
    public boolean activity_cancelled = false;


    public String currentstatus_str = "";
    public String lastupdate_str = "";

    public int company_id;

    /**
     * Context remembered by load so that refresh can reload without being given one; it is null
     * until load has run.
     */
    public Context c;

    public Boolean man_down_use = false;
    /**
     * Seconds. load replaces it with getManDownSecs, which raises values from 1 to 179 up to 180.
     */
    public int man_down_secs = 5*60;// default 5 mins
    /**
     * Epoch seconds taken when the instance is created, used until load reads man_down_time from
     * preferences with the same now-based default.
     */
    public long man_down_time = System.currentTimeMillis() / 1000L;
    public Boolean man_down_show_notice = false;

    public boolean drive_mode_on = false;
    public boolean drive_mode_driving = false;
    public Boolean drive_mode_show_notice = false;

    /**
     * Feature switches start enabled, except timed activity; setJSON sets each one again on every
     * parse.
     */
    public boolean feature_timer = true;
    public boolean feature_checkin = true;
    public boolean feature_mandown = true;
    public boolean feature_highrisk = true;
    public boolean feature_help = true;
    public boolean feature_shift = true;
    public boolean feature_location = true;
    public boolean feature_shake = true;
    public boolean feature_timed_activity = false;
    public boolean feature_enhanced_gps = true;

    public boolean shake_use = true;
    public String shake_sensitivity = "Medium";
    public boolean shake_alarm = false;

    /**
     * Returns false for every context and name.
     */
    public boolean isTryApp(Context c, String name) {
        return false;
    }

    public String channel_id = "okalonechannel6";

    /**
     * The shared instance is created eagerly. The constructor stays public, and
     * getLocationSettingStr builds its own separate instance whose fields are not shared with this
     * one.
     */
    private final static Worker ourInstance = new Worker();

    public static Worker getInstance() {
        return ourInstance;
    }

    public Worker() {

    }

    /**
     * The geotab flag kept under its own preference key, separate from the geotab field parsed
     * from worker_json.
     */
    public static void setGeotab(Context c, boolean tf) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("geotab", tf);
        editor.commit();
    }

    /**
     * False until setGeotab has stored a value.
     */
    public static boolean isGeotab(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getBoolean("geotab", false);
    }

    /**
     * Parses a worker JSON string into the fields. Required keys are read with getInt, getString,
     * getLong or getBoolean, which throw JSONException when a key is missing or has the wrong
     * type. The catch only prints the trace, so fields assigned before the failing key keep their
     * new values and every later field keeps its old one.
     */
    public void setJSON(String jsonString) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonString);
            worker_id = obj.getInt("worker_id");
            name = obj.getString("name");
            // A missing geotab key resets the flag to false rather than keeping the previous
            // value.
            if (obj.has("geotab")) {
                geotab = obj.getBoolean("geotab");
            } else {
                geotab = false;
            }
            pin = obj.getString("pin");
            check_in_freq = obj.getInt("check_in_freq");
            country = obj.getString("country");
            notification_freq = obj.getInt("notification_freq");
            token = obj.getString("token");
            phoneNumber = obj.getString("phoneNumber");
            phoneNumberSms = obj.getString("phoneNumberSms");
            phoneNumberStr = obj.getString("phoneNumberStr");
            phoneNumberSmsStr = obj.getString("phoneNumberSmsStr");
            phoneNumberType = obj.getString("phoneNumberType");
            // The "working" key gates the status group: once it is present, all eight keys below
            // are required, and a missing one also stops the parsing of the feature flags and
            // activity fields that follow.
            if (obj.has("working")) {
                working = obj.getBoolean("working");
                last_update = obj.getLong("last_update");
                last_checkin = obj.getLong("last_checkin");
                high_risk_time = obj.getLong("high_risk_time");
                high_risk = obj.getBoolean("high_risk");
                helpsent = obj.getBoolean("helpsent");
                currentstatus_str = obj.getString("currentstatus_str");
                lastupdate_str = obj.getString("lastupdate_str");
            }

            // Unlike the feature flags, an absent key leaves drive_mode_driving as it was.
            if (obj.has("drive_mode_driving")) {
                drive_mode_driving = obj.getBoolean("drive_mode_driving");
            }

            // Each feature flag falls back to enabled when its key is absent, except
            // feature_timed_activity, which falls back to disabled; a payload without these keys
            // therefore turns the features on.
            if (obj.has("feature_timer")) {
                feature_timer = obj.getBoolean("feature_timer");
            } else {
                feature_timer = true;
            }

            if (obj.has("feature_checkin")) {
                feature_checkin = obj.getBoolean("feature_checkin");
            } else {
                feature_checkin = true;
            }

            if (obj.has("feature_mandown")) {
                feature_mandown = obj.getBoolean("feature_mandown");
            } else {
                feature_mandown = true;
            }

            if (obj.has("feature_highrisk")) {
                feature_highrisk = obj.getBoolean("feature_highrisk");
            } else {
                feature_highrisk = true;
            }

            if (obj.has("feature_help")) {
                feature_help = obj.getBoolean("feature_help");
            } else {
                feature_help = true;
            }

            if (obj.has("feature_shift")) {
                feature_shift = obj.getBoolean("feature_shift");
            } else {
                feature_shift = true;
            }

            if (obj.has("feature_location")) {
                feature_location = obj.getBoolean("feature_location");
            } else {
                feature_location = true;
            }

            if (obj.has("feature_shake")) {
                feature_shake = obj.getBoolean("feature_shake");
            } else {
                feature_shake = true;
            }

            if (obj.has("feature_timed_activity")) {
                feature_timed_activity = obj.getBoolean("feature_timed_activity");
            } else {
                feature_timed_activity = false;
            }

            if (obj.has("feature_enhanced_gps")) {
                feature_enhanced_gps = obj.getBoolean("feature_enhanced_gps");
            } else {
                feature_enhanced_gps = true;
            }


            // The "activity_name" key gates the activity group in the same way: once it is
            // present, every activity key is required.
            if (obj.has("activity_name")) {
                activity_name = obj.getString("activity_name");
                activity_minutes = obj.getString("activity_minutes");
                activity_end_time = obj.getString("activity_end_time");
                activity_end_at_unix = obj.getLong("activity_end_at_unix");
                activity_start_at_local = obj.getString("activity_start_at_local");
                activity_end_at_local = obj.getString("activity_end_at_local");
                activity_active = obj.getBoolean("activity_active");
                activity_completed = obj.getBoolean("activity_completed");
                activity_cancelled = obj.getBoolean("activity_cancelled");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Writes the same key set that setJSON reads, so a save followed by a load restores these
     * fields. Man-down, drive-mode-on and shake options are absent because they live under their
     * own preference keys. On a JSONException the trace is printed and the keys added so far are
     * still returned.
     */
    public String getJSON() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("worker_id", worker_id);
            obj.put("name", name);
            obj.put("pin", pin);
            obj.put("geotab", geotab);
            obj.put("country", country);
            obj.put("check_in_freq", check_in_freq);
            obj.put("notification_freq", notification_freq);
            obj.put("token", token);
            obj.put("working", working);
            obj.put("last_update", last_update);
            obj.put("last_checkin", last_checkin);
            obj.put("high_risk_time", high_risk_time);
            obj.put("high_risk", high_risk);
            obj.put("helpsent", helpsent);
            obj.put("currentstatus_str", currentstatus_str);
            obj.put("lastupdate_str", lastupdate_str);
            obj.put("phoneNumber", phoneNumber);
            obj.put("phoneNumberSms", phoneNumberSms);
            obj.put("phoneNumberStr", phoneNumberStr);
            obj.put("phoneNumberSmsStr", phoneNumberSmsStr);
            obj.put("phoneNumberType", phoneNumberType);

            obj.put("feature_timer", feature_timer);
            obj.put("feature_checkin", feature_checkin);
            obj.put("feature_mandown", feature_mandown);
            obj.put("feature_highrisk", feature_highrisk);
            obj.put("feature_help", feature_help);
            obj.put("feature_shift", feature_shift);
            obj.put("feature_location", feature_location);
            obj.put("feature_shake", feature_shake);
            obj.put("feature_timed_activity", feature_timed_activity);
            obj.put("feature_enhanced_gps", feature_enhanced_gps);

            obj.put("activity_name", activity_name);
            obj.put("activity_minutes", activity_minutes);
            obj.put("activity_end_time", activity_end_time);
            obj.put("activity_end_at_unix", activity_end_at_unix);
            obj.put("activity_start_at_local", activity_start_at_local);
            obj.put("activity_end_at_local", activity_end_at_local);
            obj.put("activity_active", activity_active);
            obj.put("activity_completed", activity_completed);
            obj.put("activity_cancelled", activity_cancelled);
            obj.put("drive_mode_driving", drive_mode_driving);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * commit writes synchronously, so the stored worker_json is already updated when this method
     * returns.
     */
    public void save(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("worker_json", getJSON());
        editor.commit();
    }

    /**
     * Depends on load having stored c first; before that, c is null.
     */
    public void refresh() {
        load(c);
    }

    /**
     * Restores state in a fixed order: worker_json first, then the separate preference keys.
     * Because drive_mode_driving is read from its own key after setJSON, the preference value
     * overrides the one from the JSON. An empty or absent worker_json skips parsing and leaves the
     * profile fields as they were. shake_use becomes false when its key is absent, replacing the
     * initialiser's true.
     */
    public void load(Context c) {
        this.c=c;
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String worker_json = prefs.getString("worker_json", "");
        if (!worker_json.contentEquals("")) {
            setJSON(worker_json);
        }
        man_down_use = prefs.getBoolean("man_down_use", false);
        man_down_secs = getManDownSecs(prefs);
        man_down_time = prefs.getLong("man_down_time", System.currentTimeMillis() / 1000L);
        man_down_show_notice = prefs.getBoolean("man_down_show_notice", false);
        drive_mode_driving = prefs.getBoolean("drive_mode_driving", false);

        drive_mode_on = prefs.getBoolean("drive_mode_on", false);
        drive_mode_show_notice = prefs.getBoolean("drive_mode_show_notice", false);

        shake_use = prefs.getBoolean("shake_use", false);
        shake_sensitivity = prefs.getString("shake_sensitivity", "Medium");
        shake_alarm = prefs.getBoolean("shake_alarm", false);

    }

    /* Registered */
    public static boolean workerExists(Context c) {
        // Returns false when no worker_json has been saved, since the lookup then yields the
        // default string itself.
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String worker_json = prefs.getString("worker_json", "");
        if (worker_json == "") {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes the worker_id preference key and marks the device registered in one commit. This key
     * is separate from the worker_id field carried in worker_json.
     */
    public void setWorkerId(Context c, int worker) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("worker_id", worker);
        editor.putBoolean("registered", true);
        editor.commit();
    }

    /**
     * Returns 0 when setWorkerId has never run.
     */
    public int getWorkerId(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getInt("worker_id", 0);
    }

    /**
     * Sets registered without touching the worker_id key, unlike setWorkerId.
     */
    public void doLogin(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("registered", true);
        editor.commit();
    }

    /**
     * Writes only the registered and helpsent preference keys; worker_json and the fields of this
     * instance stay as they are.
     */
    public void doLogout(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("helpsent", false);
        editor.putBoolean("registered", false);
        editor.commit();
    }

    /**
     * Reads the flag set by setWorkerId or doLogin and cleared by doLogout; false before any of
     * them has run.
     */
    public boolean isLoggedIn(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getBoolean("registered", false);
    }

    /**
     * Compact status payload. Its keys are named lastupdate, highrisk_time and highrisk rather
     * than the names getJSON uses, so the two formats are not interchangeable.
     */
    public String getStatusJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("working", working);
            obj.put("lastupdate", last_update);
            obj.put("highrisk_time", high_risk_time);
            obj.put("highrisk", high_risk);
        } catch (Exception e) {
            Bugfender.e(BUGTAG, "Error " + e.getMessage());
        }
        return obj.toString();
    }

    /**
     * Turns the stored last_location JSON into "lat,lng,time". When nothing has been stored,
     * parsing the empty default throws, the error is logged and an empty string is returned; a
     * missing lat, lng or time key ends the same way.
     */
    public static String getLastSmsLocation(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);


        String result = "";
        String loc = prefs.getString("last_location", "");

        //{"lat":null,"lng":null,"time":1286039005}
        JSONObject obj;
        try {
            obj = new JSONObject(loc);
            result = obj.getString("lat") + "," + obj.getString("lng") + "," + obj.getString("time");

        } catch (Exception e) {
            Bugfender.e("Worker", "Error " + e.getMessage());

        }

        return result;
    }

    public static String getLastLocation(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getString("last_location", "");
    }

    /**
     * Stores the fix as JSON under last_location, replacing any earlier one. Times are converted
     * from milliseconds to whole seconds: a getTime of 12345678 becomes 12345, stored both as a
     * number and as the string "12345".
     */
    public static void setLastLocation(Context c, Location location) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        JSONObject obj = new JSONObject();
        try {
            obj.put("lat", location.getLatitude());
            obj.put("lng", location.getLongitude());
            obj.put("speed", location.getSpeed());
            obj.put("provider", location.getProvider());
            obj.put("time", location.getTime() / 1000);
            obj.put("time_string", String.valueOf(location.getTime() / 1000));
            obj.put("accuracy", location.getAccuracy());
            obj.put("source", "android-app");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.putString("last_location", obj.toString());
        editor.commit();
    }

    /**
     * Collects a diagnostics snapshot into a JSON string: device and app version, permissions,
     * location providers, battery, alarm and location choices, man-down, drive mode, shake and
     * notification state. Keys that need newer APIs are added only on those versions. An exception
     * in the outer block is logged, and the keys gathered up to that point are still returned.
     */
    public String getSettings(Context c) {
        JSONObject ret = new JSONObject();

        PowerManager powerManager = (PowerManager) c.getSystemService(c.POWER_SERVICE);
        LocationManager locationManager ;

        try {

            ret.put("app_version", Util.getVersionNumber(c));
            ret.put("Android_RELEASE", Build.VERSION.RELEASE);

            ret.put("device_description", Build.MODEL + " Android " + Build.VERSION.RELEASE);
            ret.put("PHONE_MODEL", Build.MODEL);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ret.put("is_Power_Save_Mode", powerManager.isPowerSaveMode());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ret.put("is_Ignoring_Battery_Optimizations", powerManager.isIgnoringBatteryOptimizations(c.getPackageName()));
            }

            ret.put("Internet_permission", ContextCompat.checkSelfPermission(c, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
            ret.put("ACCESS_NETWORK_STATE_permission", ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);
            ret.put("VIBRATE_permission", ContextCompat.checkSelfPermission(c, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED);
            ret.put("ACCESS_FINE_LOCATION_permission", ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            ret.put("ACCESS_BACKGROUND_LOCATION_permission", ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
            /* gps enabled */
            locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            // Each provider check has its own empty catch, so a failure only leaves that one key
            // out and the rest of the snapshot continues.
            try {
                ret.put("gps_enabled", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            } catch (Exception ex) {
            }
            try {
                ret.put("network_enabled", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            } catch (Exception ex) {
            }

            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery
            // intent without subscribing to later updates.
            Intent batteryStatus = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, as does one that is actively charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            ret.put("isCharging", isCharging);
            int    level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int  scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level is divided by scale before converting to a percent. Level 45 with scale 100
            // gives 0.45 and then 45; the int cast truncates, so 0.678 reports 67.
            float fpct = level / (float) scale;
            int   iPct = (int) (fpct * 100);
            ret.put("battery Percent", iPct);
            ret.put("Alarm", getAlarmString( c));
            ret.put("Location Setting", getLocationType( c));
            ret.put("New Location Setting", getLocationSettingStr( c));
            // Man-down and shake values come from fields set by load, while drive mode is read
            // directly from preferences.
            ret.put("Man Down On", man_down_use ? "Yes" : "No");
            // Integer division drops leftover seconds: both 300 and 330 are shown as "5 mins".
            ret.put("Man Down Frequency", String.valueOf(this.man_down_secs / 60) + " mins");
            ret.put("Drive Mode On",isDriveModeOn(c));

            ret.put("Shake For Help", shake_use);

            ret.put("schedule_alarm_granted",Util.isScheduleExactAlarmPermissionGranted(c));

            NotificationManager notificationManager =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ret.put("Notification Enabled",notificationManager.areNotificationsEnabled());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        notificationManager.getNotificationChannel(CHANNEL_ID);

                // The channel is null when it has not been created on this device, and then the
                // three channel keys are left out.
                if(channel!=null) {
                    ret.put("Channel Importance", channel.getImportance());
                    ret.put("Channel Sound", channel.getSound());
                    ret.put("Channel Bypass Dnd", channel.canBypassDnd());
                }

            }

        } catch (Exception ex) {
            Bugfender.e("Worker",ex.getMessage());

        }

        return ret.toString();
    }

    /**
     * Maps the stored alarm index to a raw sound resource. Indexes 0 through 9 each have their own
     * sound, and every other value, 10 included, gets alarm_alarma_musical.
     */
    public int getAlarm(Context c) {
        int alarm = getAlarmInt(c);
        if (alarm == 0) {
            return R.raw.alarm;
        } else if (alarm == 1) {
            return R.raw.alarm_apple_ring;
        } else if (alarm == 2) {
            return R.raw.alarm_dubai_police;
        } else if (alarm == 3) {
            return R.raw.alarm_english_man;
        } else if (alarm == 4) {
            return R.raw.alarm_english_woman;
        } else if (alarm == 5) {
            return R.raw.alarm_nextel;
        } else if (alarm == 6) {
            return R.raw.alarm_real_loud_alarm;
        } else if (alarm == 7) {
            return R.raw.alarm_russian_electro;
        } else if (alarm == 8) {
            return R.raw.alarm_us_woman;
        } else if (alarm == 9) {
            return R.raw.alarm_warning;
        } else {
            return R.raw.alarm_alarma_musical;
        }
    }

    /**
     * Display name for the index that getAlarm uses. 10 is "Alarma Musical", and values outside 0
     * to 10 fall back to "Classic Alarm".
     */
    public String getAlarmString(Context c) {
        int alarm = getAlarmInt(c);
        if (alarm == 0) {
            return "Classic Alarm";
        } else if (alarm == 1) {
            return "Apple Ring";
        } else if (alarm == 2) {
            return "Dubai Police";
        } else if (alarm == 3) {
            return "English Man";
        } else if (alarm == 4) {
            return "English Woman";
        } else if (alarm == 5) {
            return "Nextel";
        } else if (alarm == 6) {
            return "Loud Alarm";
        } else if (alarm == 7) {
            return "Russian Electro";
        } else if (alarm == 8) {
            return "American Woman";
        } else if (alarm == 9) {
            return "Warning";
        } else if (alarm == 10) {
            return "Alarma Musical";
        } else {
            return "Classic Alarm";
        }
    }

    /**
     * Defaults to 0 when no alarm has been chosen.
     */
    public int getAlarmInt(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getInt("alarm", 0);
    }

    public void setAlarm(Context c, int alarm) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("alarm", alarm);
        editor.commit();
    }

    /**
     * Names the legacy location preference: 0, which is also the default, is "full", 1 is
     * "emergency", and any other value is "off".
     */
    public static String getLocationType(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int location = prefs.getInt("location", 0);
        if (location == 0) {
            return "full";
        } else if (location == 1) {
            return "emergency";
        } else {
            return "off";
        }
    }

    /**
     * Builds and loads a separate Worker only to call getLocationSetting, so this call also parses
     * worker_json and may write a migrated location_setting. 0 maps to "gps-high", 1 to
     * "gps-medium", 2 to "non-gps", and anything else to "off".
     */
    public static String getLocationSettingStr(Context c) {
        c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
       Worker worker =new Worker();
       worker.load(c);

       int loc_setting=worker.getLocationSetting(c);

        if (loc_setting == 0) {
            return "gps-high";
        } else if (loc_setting == 1) {
            return "gps-medium";
        } else if (loc_setting == 2) {
            return "non-gps";
        } else {
            return "off";
        }
    }

    /**
     * Reads location_setting, using -1 to mark a key that was never written. In that case the
     * value is derived from the legacy location key with a default of 1: legacy 0 becomes 0, and
     * any other value becomes 1. The result is written back on every call, so once the first call
     * has stored it, the legacy key is no longer consulted.
     */
    public int getLocationSetting(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int setting = prefs.getInt("location_setting", -1);
        if (setting < 0) {
            /* cater for existing users */
            int oldSetting=prefs.getInt("location", 1);// default medium location
            if (oldSetting == 0) {
                setting = 0;
            } else {
                setting = 1;
            }

        }
        setLocationSetting(c, setting);
        return setting;
    }

    public void setLocationSetting(Context c, int locationSetting) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("location_setting", locationSetting);
        editor.commit();
    }

    /**
     * Raw legacy location value. Its default here is 0, while the migration in getLocationSetting
     * assumes 1 for the same missing key.
     */
    public int getLocation(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getInt("location", 0);
    }

    /**
     * Reports man-down settings straight from preferences rather than from the fields. secs passes
     * through the same clamp that load uses, and time defaults to 0 here instead of the current
     * time.
     */
    public String getManDown(Context c) {
        JSONObject obj = new JSONObject();
        try {

            SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            obj.put("on", prefs.getBoolean("man_down_use", false));
            obj.put("secs", getManDownSecs(prefs));
            obj.put("time", prefs.getLong("man_down_time", 0));

        } catch (Exception e) {
            Bugfender.e("Worker", "Error " + e.getMessage());
        }
        return obj.toString();
    }

    /**
     * Only the preferences change; the man_down_use and man_down_secs fields keep their values
     * until the next load. 15 * 60 stores 900 seconds.
     */
    public void resetManDown(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("man_down_use", false);
        editor.putInt("man_down_secs", 15 * 60);

        editor.commit();
    }

    public String getManDownFall(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getString("man_down_fall", "");
    }

    /**
     * Raises any positive value below 180 seconds to 180; 0 and negative values pass through
     * unchanged. For example, a stored 60 reads back as 180, and a missing key yields 300.
     */
    public int getManDownSecs(SharedPreferences prefs) {
        int secs = prefs.getInt("man_down_secs", 5 * 60);
        if (secs > 0 && secs < 180) {
            secs = 180;
        }
        return secs;
    }

    /**
     * Stamps the preference with the current epoch seconds; the man_down_time field is not touched
     * until the next load.
     */
    public void setManDownTime( Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("man_down_time", System.currentTimeMillis() / 1000L);
        editor.commit();
    }

    /**
     * Defaults to "High" when unset.
     */
    public String getManDownSensitivty( Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getString("man_down_sensitivity", "High");
    }

    public void setManDownSensitivty(Context c, String sensitivity) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("man_down_sensitivity", sensitivity);
        editor.commit();
    }

    /**
     * Updates the field and the preference together, so this instance matches what load would read
     * back.
     */
    public void setManDownUse(Context c, boolean man_down_use) {
        this.man_down_use = man_down_use;
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("man_down_use", man_down_use);
        editor.commit();
    }

    public void setManDownShowNotice(Context c, boolean show) {
        this.man_down_show_notice = show;
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("man_down_show_notice", show);
        editor.commit();
    }

    /**
     * Stores secs unclamped. After setManDownSecs(c, 60) the field holds 60, but the next load or
     * getManDown gives 180.
     */
    public void setManDownSecs(Context c, int secs) {
        this.man_down_secs = secs;
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("man_down_secs", secs);
        editor.commit();
    }

    /**
     * Stored only in preferences; no field mirrors this flag.
     */
    public void setRequireManDownClick(Context c, boolean man_down_required) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("man_down_required", man_down_required);
        editor.commit();
    }

    public boolean isRequiredManDownClick(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getBoolean("man_down_required", false);
    }

    /**
     * True while fewer than five popups have been counted. Paired with incrementLocationPopup on
     * each display, this allows five showings.
     */
    public boolean showLocationPopup(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int locationCount = prefs.getInt("location_popup_count", 0);
        if (locationCount < 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads, adds one and writes back as separate steps, so two overlapping callers can both write
     * the same count.
     */
    public void incrementLocationPopup(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int locationCount = prefs.getInt("location_popup_count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("location_popup_count", locationCount + 1);
        editor.commit();
    }

    /**
     * Writes the legacy location key. getLocationType reads it, and getLocationSetting migrates
     * from it only while location_setting is unset.
     */
    public void setLocation(Context c, int location) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("location", location);
        editor.commit();
    }

    public void setLocationFreq(Context c, int location_freq) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("location_freq", location_freq);
        editor.commit();
    }

    /**
     * Returns the seconds until the next check-in is due, negative once it is overdue, and sets
     * high_risk as a side effect. A high-risk time later than last_checkin wins only if it comes
     * before the regular deadline. Otherwise an active timed activity counts down to
     * activity_end_at_unix, but only when no high-risk time is pending. The fallback is
     * last_update plus check_in_freq minutes.
     */
    public long getCheckInSecs() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(last_update);
        c.getTime().toString();
        // Current time in whole epoch seconds, the unit of every timestamp compared below.
        long currentSeconds = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        c.setTimeInMillis(currentSeconds);

        long nextUpdateEpoch;
        // Example: with last_checkin 1000, last_update 1000, check_in_freq 30 and high_risk_time
        // 2000, the regular deadline is 2800, so the high-risk time 2000 is used. With
        // high_risk_time 3000 the regular 2800 is used instead, and high_risk is cleared.
        if (high_risk_time > last_checkin) {
            // a pending high risk time counts only if it falls before the next regular check in
            if (high_risk_time < (last_update + (check_in_freq * 60))) {
                nextUpdateEpoch=high_risk_time;
                high_risk = true;
                return nextUpdateEpoch - currentSeconds;
            }
        } else if(activity_active) {
            long activity_current_time=Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
            long timedCheckIn = activity_end_at_unix - activity_current_time;

            high_risk = false;
            return timedCheckIn;
        }

        // Example: last_update 1000 and check_in_freq 30 give a deadline of 2800; at a current
        // time of 2500 this returns 300, and at 3000 it returns -200.
        nextUpdateEpoch = last_update + (check_in_freq * 60);
        high_risk = false;

        return nextUpdateEpoch - currentSeconds;
    }

    /**
     * A check-in due exactly now counts as overdue. Calling this also refreshes high_risk through
     * getCheckInSecs.
     */
    public boolean isOverdue() {
        long secsToNext = getCheckInSecs();

        if (secsToNext <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Formats getCheckInSecs as text. Adding 59 rounds partial minutes up before the whole-number
     * divisions: 3661 seconds becomes 3720, which is 1 hour and 120 seconds, shown as "1 hours 2
     * mins ". Under one hour only the minutes are shown, so 300 becomes 359 and displays "5 mins
     * ".
     */
    public String getNextOkTime() {
        long secsLong = getCheckInSecs();
        long secs = secsLong + 59;

        int hrs = (int) Math.floor(secs / 3600);
        secs = secs - (hrs * 60 * 60);
        int min = (int) Math.floor(secs / 60);
        secs = secs - (min * 60);

        if (secs < 0) {
            hrs = hrs * -1;
            min = min * -1;
        }

        String display=hrs + " hours " + min + " mins ";
        if(hrs<1){
            display= min + " mins ";
        }

        return display;
    }

    public boolean isDriveModeOn( Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        return prefs.getBoolean("drive_mode_on", false);
    }

    /**
     * Writes only the preference; the drive_mode_on field keeps its value until the next load.
     */
    public void setIsDriveModeOn(Boolean drive_mode_on, Context c) {
        Bugfender.d("Worker", "Is Drive Mode On: " + drive_mode_on);
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("drive_mode_on", drive_mode_on);
        editor.commit();
    }

    /**
     * Requires both preference flags, so drive mode must be switched on and driving must have been
     * recorded.
     */
    public boolean isDriveModeActive( Context c) {

        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        boolean drive_mode_on= prefs.getBoolean("drive_mode_on", false);
        boolean drive_mode_driving= prefs.getBoolean("drive_mode_driving", false);


        return drive_mode_driving && drive_mode_on;
    }

    /**
     * Returns whether the stored driving flag changes, comparing against the preference before
     * writing. The field and the preference are updated even when nothing changed.
     */
    public boolean setIsDriving(Boolean drive_mode_driving, Context c) {
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        boolean isDriving= prefs.getBoolean("drive_mode_driving", false);
        boolean change=(isDriving!=drive_mode_driving);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("drive_mode_driving", drive_mode_driving);
        editor.commit();
        this.drive_mode_driving=drive_mode_driving;

        return change;
    }

    /**
     * Moves both timestamps to now and clears any high-risk time, so the next getCheckInSecs uses
     * the regular deadline of now plus check_in_freq minutes; worker_json is then saved at once.
     */
    public void checkInNow( Context c) {
        long current = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        this.last_update = current;
        this.last_checkin = current;
        this.lastupdate_str = String.valueOf(current);
        this.currentstatus_str = "ok";

        this.high_risk_time = 0;
        this.high_risk = false;

        save(c);


        Bugfender.d("Worker", "Check in the worker");
    }

    /**
     * While driving, an overdue check-in is moved forward without the worker acting, keeping the
     * schedule's phase. It tests high_risk as left by an earlier getCheckInSecs call, because the
     * flag is checked before this method's own call updates it. Nothing happens when the check-in
     * is not yet overdue.
     */
    public void doDriveModeCheckIn( Context c) {

        if(!high_risk) {
            long secsLate = getCheckInSecs();
            if (secsLate < 0) {

                // Java's remainder of a negative value is zero or negative, so secs is how far
                // into the current missed period the clock is. With check_in_freq 30 the period is
                // 1800, and being 2000 seconds late gives -200. last_update then becomes now minus
                // 200, so the next deadline is 1600 seconds away. check_in_freq must be non-zero,
                // since the remainder divides by it.
                long driveModeCheckIn = 60 * check_in_freq;
                long secs = secsLate % driveModeCheckIn;

                Bugfender.d("Worker", "Secs Past: "+secsLate+" Check In: "+driveModeCheckIn+" Diff:" + secs);
                long current = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000 + secs;

                this.last_update = current;
                this.last_checkin = current;
                this.lastupdate_str = String.valueOf(current);
                this.currentstatus_str = "ok";

                this.high_risk_time = 0;
                this.high_risk = false;

                save(c);
                Bugfender.d("Worker", "Check in the worker at "+last_update);

            }

        }
    }

    /**
     * Reports only whether drive mode is switched on, read from preferences.
     */
    public String getDriveMode( Context c) {
        JSONObject obj = new JSONObject();
        try {

            obj.put("on", isDriveModeOn(c));
        } catch (JSONException e) {
            Bugfender.e("Worker", "Error " + e.getMessage());
        }
        return obj.toString();
    }

    /**
     * Updates the field and the preference together.
     */
    public void setDriveModeShowNotice(boolean show, Context c) {
        this.drive_mode_show_notice = show;
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("drive_mode_show_notice", show);
        editor.commit();
    }

    /**
     * Each feature switch returns the flag parsed from its feature_ key in worker_json, with the
     * defaults setJSON applies when the key is absent.
     */
    public boolean enableTimer(){
        return feature_timer;
    }

    public boolean enableCheckIn(){
        return feature_checkin;
    }

    public boolean enableHighRisk(){
        return feature_highrisk;
    }
    public boolean enableManDown(){
        return feature_mandown;
    }
    public boolean enableHelp(){
        return feature_help;
    }

    public boolean enableShift(){
        return feature_shift;
    }

    public boolean enableLocation(){
        return feature_location;
    }

    public boolean enableShake(){
        return feature_shake;
    }

    public boolean enableTimedActivity(){
        return feature_timed_activity;
    }

    public boolean enableEnhancedGps(){
        return feature_enhanced_gps;
    }

    /**
     * Each shake setter updates its field and its preference together and logs the new value.
     */
    public void setShakeUse(Context c, boolean use) {
        Bugfender.d("Worker","Set shake user "+use);
        this.shake_use = use;
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shake_use", use);
        editor.commit();
    }

    public void setShakeAlarm(Context c, boolean use) {
        Bugfender.d("Worker","Set shake alarm "+use);
        this.shake_alarm = use;
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shake_alarm", use);
        editor.commit();
    }

    public void setShakeSensitivty(Context c, String shake_sensitivity) {
        Bugfender.d("Worker","Set shake sensitivity "+shake_sensitivity);
        this.shake_sensitivity = shake_sensitivity;
        SharedPreferences prefs = c.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("shake_sensitivity", shake_sensitivity);
        editor.commit();
    }

    /**
     * Only the in-memory activity_minutes string changes; it reaches preferences on the next save.
     */
    public void setTimedActivityTime(Context c, int minute){
        activity_minutes=String.valueOf(minute);
    }

    /**
     * Clears activity_active alone, which stops getCheckInSecs from counting down to
     * activity_end_at_unix. The other activity fields keep their values, and nothing is saved
     * here.
     */
    public void resetActivity(){

        activity_active=false;

    }



}
