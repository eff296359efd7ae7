package com.peldetor.okalone;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Location helpers for LocationUpdatesService. The requesting flag lives in the "Settings"
 * preferences with the rest of the app's state, so it survives the service being recreated.
 */
public class Utils {

    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    public static boolean requestingLocationUpdates(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates);
        editor.commit();
    }

    /**
     * The ticker text of the location notification: "lat, lng", or "Unknown location" before the
     * first fix.
     */
    public static String getLocationText(Location location) {
        if (location == null) {
            return "Unknown location";
        }
        return location.getLatitude() + ", " + location.getLongitude();
    }
}
