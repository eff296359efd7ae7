/*
 * Static helpers for an Android app, sharing one private SharedPreferences file named "Settings"
 * for counters, saved strings, the registration flag, the call action and the last sync time. The
 * HTTP helpers either hit one full URL or walk the base URLs from getDomainArray in order,
 * stopping at the first HTTP 200 reply, and every failure is swallowed into an empty or partial
 * string. getLocations turns up to a given number of unsynced rows from LocationDatabase into a
 * JSON object, and updateSyncLocations deletes rows by id. canSync limits sync attempts to one per
 * 60 seconds by recording the time of each permitted attempt.
 */
package com.peldetor.okalone;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Instance field, so the static methods in this class cannot refer to it without an instance.
     */
    final String BUGTAG = "Util";

    /**
     * Picks the number from the saved "country" code, using exact, case-sensitive matches, so "gb"
     * or a missing key (read as "") keeps the default number.
     */
    public static String getNumber(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        final String countryCode = sharedPreferences.getString("country", "");

        String number = "+15555550100";
        if (countryCode.contentEquals("GB")) {
            number = "07700 900000";
        }
        if (countryCode.contentEquals("NZ")) {
            number = "09 555 0100";
        }
        return number;
    }

    /**
     * Fixed channel ids: on Android a different id is a separate channel, so changing a suffix
     * creates a new channel, and user settings on the old one do not carry over.
     */
    public static String getNotificationChannel() {
        return "okalonechannel9";
    }

    public static String getNotificationChannelDiscrete() {
        return "okalonechanneldiscrete5";
    }

    public static String getNotificationChannelStatus() {
        return "okalonechannelstatus1";
    }

    /**
     * Read-then-write increment that is not atomic across threads; the first call on an absent key
     * stores 1, and commit writes synchronously before returning.
     */
    public static void updatePermCheck(Context context) {
        final int currentCheck = getPermCheck(context);
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("perm_check", currentCheck + 1);
        editor.commit();
    }

    public static int getPermCheck(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("perm_check", 0);
    }

    /**
     * A missing key and a stored empty string both come back as "", so callers cannot tell them
     * apart.
     */
    public static String getSavedString(Context context, String key) {
		final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public static void setSavedString(Context context, String key, String value) {
		final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
		editor.commit();
    }

    /**
     * Same read-then-increment pattern as updatePermCheck, applied to the "location_message"
     * counter.
     */
    public static void updateLocationMessage(Context context) {
        final int currentCheck = getLocationMessage(context);
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("location_message", currentCheck + 1);
        editor.commit();
    }

    public static int getLocationMessage(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("location_message", 0);
    }

    public static String getVersion(Context context) {
        final Calendar currentDate = Calendar.getInstance();
        final String date = String.valueOf(currentDate.get(Calendar.YEAR));
        String version = getVersionNumber(context);
        version += " \u00a9 Example Vendor Inc. " + date;
        return version;
    }

    /**
     * Looks up this app's own package, and falls back to "" when NameNotFoundException is thrown.
     */
    public static String getVersionNumber(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the null check
        // turns into false.
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Plain concatenation with no slash handling; the default base ends in "/", so
     * getUrl("sync/process") yields the base followed directly by "sync/process", and an endpoint
     * starting with "/" would give a double slash.
     */
    public static String getUrl(String endpoint) {
        String url = System.getProperty("okalone.api", "https://api.vendor.example/");
        url += endpoint;
        return url;
    }

    /**
     * Array order is the order in which the retry methods try hosts; each entry falls back to its
     * own default when the "okalone.api" system property is unset.
     */
    public static String[] getDomainArray() {
        String[] domainArray = {
                System.getProperty("okalone.api", "https://api.vendor.example/"),
                System.getProperty("okalone.api", "https://connect.vendor.example/")
        };

        return domainArray;
    }

    /**
     * GET with fallback: each base URL is tried in turn, and the loop stops only on HTTP 200. The
     * cast to HttpsURLConnection throws for a plain http base, and that exception is caught, so
     * the next base is tried. Error statuses usually make getInputStream throw, so payload keeps
     * the last body that was read successfully, or "" if none was.
     */
    public static String getUrlStringRetry(String endpoint) {
        HttpsURLConnection conn;
        URL url;
        String payload = "";

        final String[] domainArray = getDomainArray();
        for (final String domain : domainArray) {
            String requestUrl = domain + endpoint;
            try {
                url = new URL(requestUrl);
                conn = (HttpsURLConnection) url.openConnection();
                // Reading the status first makes the connection and sends the request; the body is
                // still read for non-200 replies if the stream opens.
                final int responseCode = conn.getResponseCode();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((conn.getInputStream())));

                String output;
                final StringBuffer content = new StringBuffer();
                // readLine strips line breaks, so a multi-line body comes back joined into a
                // single line.
                while ((output = br.readLine()) != null) {
                    content.append(output);
                }
                br.close();
                payload = content.toString();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    break;
                }
            } catch (Exception ignored) {
            }
        }

        return payload;
    }

    /**
     * Takes a complete URL rather than an endpoint, makes one attempt with the default timeouts
     * and no retry, and returns "" on any exception, including a malformed URL.
     */
    public static String getUrlString(String endpoint) {
        URL url;
        HttpURLConnection conn;
        String payload = "";
        try {
            url = new URL(endpoint);
            conn = (HttpURLConnection) url.openConnection();
            final int responseCode = conn.getResponseCode();
            BufferedReader br = new BufferedReader(
                    new InputStreamReader((conn.getInputStream())));

            String output;
            final StringBuffer content = new StringBuffer();
            while ((output = br.readLine()) != null) {
                content.append(output);
            }
            br.close();
            payload = content.toString();
        } catch (Exception ignored) {
        }
        return payload;
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public static boolean isRegistered(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("registered", false);
    }

    public static void setCallAction(Context context, String action) {
		final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("call_action", action);
		editor.commit();		
    }

    public static String getCallAction(Context context) {
		final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		return sharedPreferences.getString("call_action", "");
    }

    /**
     * Reads up to limit rows with sync='0', newest id first, and returns them as a JSONObject
     * keyed "0", "1", … instead of a JSONArray. Each item gets the worker_id from settings.
     */
    public static JSONObject getLocations(Context context, int limit) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        final String worker_id = sharedPreferences.getString("worker_id", "");
        SQLiteDatabase db = null;
        Cursor crs = null;

        final JSONObject jsonObject = new JSONObject();
        LocationDatabase local = new LocationDatabase(context);

        try {
            db = local.getReadableDatabase();
            final String[] columns = {
                    "id",
                    "worker_id",
                    "lat",
                    "lng",
                    "speed",
                    "provider",
                    "location_type",
                    "time",
                    "unix_time",
                    "accuracy",
                    "sync"
            };

            // Arguments are selection, no selection args, an empty groupBy, no having, "id DESC"
            // and the limit as a string. In SQLite, LIMIT 0 returns no rows and a negative limit
            // means no limit.
            crs = db.query("location", columns, "sync='0'", null, "", null, "id DESC", String.valueOf(limit));
            int count = 0;

            // With no rows the loop is skipped, and an empty JSONObject is returned.
            if (crs.getCount() > 0) {
                while (crs.moveToNext()) {
                    JSONObject jsonItem = new JSONObject();
                    try {
                        double lat = Float.valueOf(crs.getString(crs.getColumnIndexOrThrow("lat")));
                        double lng = Float.valueOf(crs.getString(crs.getColumnIndexOrThrow("lng")));

                        // Coordinates are stored scaled by 10^8
                        BigDecimal latDb = new BigDecimal(crs.getString(crs.getColumnIndexOrThrow("lat")));
                        BigDecimal lngDb = new BigDecimal(crs.getString(crs.getColumnIndexOrThrow("lng")));

                        latDb = latDb.divide(new BigDecimal(100000000));
                        lngDb = lngDb.divide(new BigDecimal(100000000));

                        jsonItem.put("id", crs.getString(crs.getColumnIndexOrThrow("id")));
                        jsonItem.put("lat", latDb.toString());
                        jsonItem.put("lng", lngDb.toString());
                        jsonItem.put("speed", crs.getString(crs.getColumnIndexOrThrow("speed")));
                        jsonItem.put("provider", crs.getString(crs.getColumnIndexOrThrow("provider")));
                        jsonItem.put("type", crs.getString(crs.getColumnIndexOrThrow("location_type")));
                        // "time" and "unix_time" are sent both as Long values and as their raw
                        // strings.
                        jsonItem.put("time", Long.valueOf(crs.getString(crs.getColumnIndexOrThrow("time"))));
                        jsonItem.put("time_string",crs.getString(crs.getColumnIndexOrThrow("time")));
                        jsonItem.put("unix_time",Long.valueOf(crs.getString(crs.getColumnIndexOrThrow("unix_time"))));
                        jsonItem.put("unix_time_string",crs.getString(crs.getColumnIndexOrThrow("unix_time")));
                        jsonItem.put("accuracy", crs.getString(crs.getColumnIndexOrThrow("accuracy")));
                        jsonItem.put("sync", crs.getString(crs.getColumnIndexOrThrow("sync")));
                        jsonItem.put("worker_id", worker_id);

                        // The running count is the key, so item order matches the "id DESC" query
                        // order.
                        jsonObject.put(String.valueOf(count), jsonItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The count rises even when a row hits JSONException, which leaves a gap in
                    // the keys, for example "0" then "2".
                    count++;
                }
            }

            crs.close();
            db.close();
        } catch (SQLiteDatabaseLockedException e) {
            // A locked database ends the read early, and the method returns whatever rows were
            // added before the exception, possibly none.
            e.printStackTrace();
        }
        local.close();
        return jsonObject;
    }

    /**
     * Deletes each location row whose id matches an element of jsonArray; ids that no longer exist
     * delete nothing. There is no transaction, so each delete takes effect alone, and a
     * JSONException on one element stops the loop but keeps the deletions already made.
     */
    public static void updateSyncLocations(Context context, JSONArray jsonArray) {
        final LocationDatabase locationDatabase = new LocationDatabase(context);
		final SQLiteDatabase db = locationDatabase.getWritableDatabase();
        String whereClause;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				String value = jsonArray.getString(i);
				whereClause = "id=?";
				db.delete("location", whereClause, new String[]{value});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        locationDatabase.close();
        db.close();
    }

    /**
     * Permits a sync when at least 60 seconds have passed since the last permitted one, storing
     * the new time as it permits it. For example, with last_sync_unix 1000, a call at 1059 returns
     * false and a call at 1060 returns true and stores 1060. An absent key reads as 0, so the
     * first call always returns true. The slot is used up even if the sync that follows fails.
     */
    public static boolean canSync(Context context) {
        // getTimeInMillis is epoch-based, so the UTC zone does not change the seconds value.
        final Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final long currentUnix = currentDate.getTimeInMillis() / 1000;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        final long unix_last = sharedPreferences.getLong("last_sync_unix", 0);

        if (currentUnix - unix_last >= 60) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("last_sync_unix", currentUnix);
            editor.commit();
            return true;
        }
        return false;
    }

    public static String sendGet(final String endpoint, final ArrayList params) {
            return "";
    }

    public static String sendPost(final String endpoint, final ArrayList params) {
            return "";
    }

    /**
     * POST with fallback across the base URLs, with 8-second connect and read timeouts for each
     * attempt, stopping on the first HTTP 200. The body is form-encoded in the map's iteration
     * order, so {a=1, b="x y"} becomes "a=1&b=x+y", and a null value is sent as the text "null".
     * The HttpURLConnection cast accepts both http and https bases.
     */
    public static String postUrlStringRetry(final String endpoint, Map<String,Object> params) {
        HttpURLConnection conn;
        URL url;
        String payload = "";

        final String[] domainArray = getDomainArray();

        for (final String domain : domainArray) {
            String requestUrl = domain + endpoint;
            try {
                url = new URL(requestUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                // Method and timeouts must be set before the connection opens; setDoOutput must
                // come before getOutputStream, which otherwise throws ProtocolException.
                conn.setRequestMethod("POST");

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String,Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.getOutputStream().write(postDataBytes);
                // Fetching the status completes sending the written body and reads the server's
                // reply line.
                final int responseCode = conn.getResponseCode();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((conn.getInputStream())));

                String output;
                final StringBuffer content = new StringBuffer();
                while ((output = br.readLine()) != null) {
                    content.append(output);
                }
                br.close();
                payload = content.toString();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    break;
                }
            } catch (SocketTimeoutException t) {
                if (endpoint.contains("sync/process") || endpoint.contains("status/info") || endpoint.contains("status/mandown")) {
                }
            } catch (Exception e) {
                if (endpoint.contains("sync/process") || endpoint.contains("status/info") || endpoint.contains("status/mandown")) {
                }
            }
        }

        return payload;
    }

    /**
     * Single-attempt POST to a complete URL with 10-second timeouts and the same form encoding as
     * postUrlStringRetry. The HttpsURLConnection cast makes an http URL fail, returning "". Any
     * readable body is returned whatever the status code.
     */
    public static String postUrlString(String endpoint, Map<String,Object> params) {
        HttpsURLConnection conn;
        URL url;
        String payload = "";
        try {
            url = new URL(endpoint);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");

            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String,Object> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");
            conn.setDoOutput(true);
            conn.getOutputStream().write(postDataBytes);
            final int responseCode = conn.getResponseCode();
            BufferedReader br = new BufferedReader(
                    new InputStreamReader((conn.getInputStream())));

            String output;
            final StringBuffer content = new StringBuffer();
            while ((output = br.readLine()) != null) {
                content.append(output);
            }
            br.close();
            payload = content.toString();
        } catch (SocketTimeoutException t) {
            if (endpoint.contains("sync/process") || endpoint.contains("status/info") || endpoint.contains("status/mandown")) {
            }
        } catch (Exception e) {
            if (endpoint.contains("sync/process") || endpoint.contains("status/info") || endpoint.contains("status/mandown")) {
            }
        }

        return payload;
    }

    /**
     * Great-circle distance by the spherical law of cosines on degree inputs. The central angle in
     * degrees times 60 gives nautical miles, and times 1.1515 gives statute miles. 'K' converts to
     * kilometres, 'N' to nautical miles and 'M' to metres; any other unit char returns miles. For
     * example, (0,0) to (0,1) gives 1° → 69.09 miles → 111.19 with 'K'.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // For identical or nearly identical points, rounding can push dist just above 1, where
        // Math.acos would return NaN, so it is capped at 1.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        } else if (unit == 'M') {
            dist = dist * 1609.344;
        }

        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Formats the current time in the device's default time zone and locale, including a zone
     * offset suffix.
     */
    public static String getTimeLabel() {
        final Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss ZZZZ");
        return formatter.format(currentDate.getTime());
    }

    /**
     * Joins lines without separators and uses the platform default charset. On IOException it
     * returns the text read so far and leaves the reader unclosed; on success, closing the reader
     * also closes the stream.
     */
    public static String readIt(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 4096);
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * The exact-alarm permission check exists only from API 31 (S); earlier versions have no such
     * gate, so true is returned.
     */
    public static boolean isScheduleExactAlarmPermissionGranted(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms();
        } else {
            return true;
        }
    }
}
