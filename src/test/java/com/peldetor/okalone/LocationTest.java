/*
 * Drives LocationUpdatesService through locationService from Phone. Reflection reads its private
 * mLocationRequest and mLocationCallback, to check the interval and priority and to inject a fix.
 * The settings tests pick a spinner entry on LocationSettingsActivity by its label and save it.
 * They then check the stored setting number and how the service's request changes once the main
 * screen resumes.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.provider.Settings;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Location tracking by LocationUpdatesService and the location settings screen. */
public class LocationTest extends Phone {

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Selects the entry whose label matches. A label not in the list leaves the spinner as it was,
     * and save still runs.
     */
    private LocationSettingsActivity chooseSetting(String label) {
        LocationSettingsActivity settings = Robolectric.buildActivity(LocationSettingsActivity.class).setup().get();
        Spinner spinner = settings.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(label)) {
                spinner.setSelection(i);
            }
        }
        // idle lets the selection take effect before save is pressed.
        idle();
        click(settings, R.id.save);
        return settings;
    }

    private LocationRequest request() {
        return ReflectionHelpers.getField(locationService, "mLocationRequest");
    }

    @Test
    public void onShiftUpdatesFollowTheChosenLocationSetting() {
        grantLocation();
        ActivityController<MainActivity> main = onShift("1234");
        assertTrue(Utils.requestingLocationUpdates(app));
        // On shift with no setting chosen, the interval is 120,000 ms. GPS High is stored as 0
        // and, after a resume, brings the interval to 10,000 ms at high accuracy.
        assertEquals(120000, request().getInterval());

        main.pause();
        assertTrue(chooseSetting("GPS High").isFinishing());
        assertEquals(0, new Worker().getLocationSetting(app));
        main.resume();
        assertEquals(10000, request().getInterval());
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, request().getPriority());

        main.pause();
        // Off is stored as 3 and stops location requests once the main screen resumes.
        chooseSetting("Off");
        assertEquals(3, new Worker().getLocationSetting(app));
        main.resume();
        assertFalse(Utils.requestingLocationUpdates(app));
    }

    @Test
    public void withoutEnhancedGpsHighIsNotOfferedAndTheSettingsButtonOpensTheAppsSettings() {
        register("2345");
        LocationSettingsActivity settings = chooseSetting("Non GPS");
        Spinner spinner = settings.findViewById(R.id.spinner);
        // For this worker the spinner has three entries starting with GPS Normal, so GPS High is
        // absent, and Non GPS is stored as 2.
        assertEquals(3, spinner.getCount());
        assertEquals("GPS Normal", spinner.getItemAtPosition(0));
        assertEquals(2, new Worker().getLocationSetting(app));

        click(settings, R.id.gotosettings);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.peldetor.okalone", intent.getDataString());
    }

    @Test
    public void eachFixIsStoredRememberedAndBroadcast() throws Exception {
        List<Location> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION));
            }
        }, new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
        // A fix at latitude 51.5, longitude -0.125 and time 1,700,000,000,000 ms is fed straight
        // to the service's callback.
        Location location = new Location("fused");
        location.setLatitude(51.5);
        location.setLongitude(-0.125);
        location.setTime(1700000000000L);
        LocationCallback callback = ReflectionHelpers.getField(locationService, "mLocationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        idle();

        LocationDatabase rows = new LocationDatabase(app);
        Cursor row = rows.getReadableDatabase().query("location",
                new String[]{"lat", "lng", "time", "sync"}, null, null, null, null, null);
        assertTrue(row.moveToFirst());
        // Values are stored as text, with coordinates scaled by 100,000,000 and time turned into
        // seconds. So 51.5 gives 5150000000, -0.125 gives -12500000 and 1700000000000 ms gives
        // 1700000000, and sync starts at 0.
        assertEquals("5150000000", row.getString(0));
        assertEquals("-12500000", row.getString(1));
        assertEquals("1700000000", row.getString(2));
        assertEquals("0", row.getString(3));
        row.close();
        rows.close();
        // The same fix is also kept as JSON for Worker.getLastLocation and broadcast locally once
        // under EXTRA_LOCATION.
        assertEquals(51.5, new JSONObject(Worker.getLastLocation(app)).getDouble("lat"), 0);
        assertEquals(1, heard.size());
    }

    @Test
    public void withNoClientBoundTheServiceGoesForeground() {
        // With updates requested and the last client unbound, the service must go foreground with
        // the location notification, and rebinding ends foreground.
        Utils.setRequestingLocationUpdates(app, true);
        locationService.onUnbind(new Intent());
        assertNotNull(shadowOf(locationService).getLastForegroundNotification());
        assertEquals(app.getString(R.string.location_note_title), shadowOf(locationService)
                .getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TITLE));

        locationService.onRebind(new Intent());
        assertTrue(shadowOf(locationService).isForegroundStopped());
    }
}
