/*
 * Tests the periodic sync and the refresh. Changes are made to the same worker at the backend
 * through Util.postUrlStringRetry, the app is brought back or refreshed, and both saved() and the
 * screen are checked. earlier() moves the phone's last update back so the server's status counts
 * as newer. The first test feeds a location into LocationUpdatesService's callback, forces a sync
 * and expects the saved row to be sent and deleted.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The periodic sync and the refresh, and how the server's answer is applied. */
public class SyncTest extends Phone {

    /** The same worker's change made elsewhere, for example on another device. */
    private void elsewhere(String path, String key, Object value) {
        // Keeps insertion order; with a null key no parameters are sent, and the token in the
        // query string makes the change as the same worker.
        Map<String, Object> params = new LinkedHashMap<>();
        if (key != null) {
            params.put(key, value);
        }
        Util.postUrlStringRetry(path + "?token=token-alex", params);
    }

    /** Moves the phone's last status back, so that what the server has now is newer. */
    private void earlier() {
        Worker worker = saved();
        // 120 s back, so a status just posted at the backend is newer than the phone's.
        worker.last_update -= 120;
        worker.save(app);
    }

    /** The worker comes back to the app, which refreshes. */
    private static void back(ActivityController<MainActivity> main) {
        // Pausing and resuming is what sets off the refresh; idle then applies the answer.
        main.pause().resume();
        idle();
    }

    private long unsyncedRows() {
        // Counts location rows with sync '0', saved but not yet sent; try-with-resources closes
        // the database.
        try (LocationDatabase rows = new LocationDatabase(app)) {
            return DatabaseUtils.queryNumEntries(rows.getReadableDatabase(), "location", "sync='0'");
        }
    }

    @Test
    public void periodicSyncSendsDeviceLocationsAndManDownAndDeletesTheSavedRows() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity main = onShift("1234").get();
        Location location = new Location("fused");
        location.setLatitude(51.5);
        location.setLongitude(-0.125);
        location.setTime(System.currentTimeMillis());
        // The callback is read from the service's field by reflection and called directly, as a
        // fused location update would be.
        LocationCallback callback = ReflectionHelpers.getField(locationService, "mLocationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        assertEquals(1, unsyncedRows());

        // last_sync_unix at 0 makes a sync due at once; the loop waits up to 150 × 100 ms of real
        // time, idling each time, for the backend to hold a location.
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putLong("last_sync_unix", 0).commit();
        for (int i = 0; i < 150 && backend.worker("1234").getJSONArray("locations").length() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        JSONObject sent = backend.worker("1234").getJSONArray("locations").getJSONObject(0);
        assertEquals("51.5", sent.getString("lat"));
        assertEquals("-0.125", sent.getString("lng"));
        // The app version and man down settings go with the sync, and the sent row is deleted
        // afterwards.
        assertEquals("1.0", backend.worker("1234").getJSONObject("device").getString("app_version"));
        assertTrue(backend.worker("1234").getJSONObject("man_down").has("secs"));
        assertEquals(0, unsyncedRows());
    }

    @Test
    public void refreshAppliesAShiftStartedAndEndedElsewhere() {
        MainActivity main = mainScreen("1234").get();
        // Refreshing from the drawer must apply a start and then an end made at the backend, shown
        // in both saved state and buttons.
        elsewhere("status/start", null, null);
        drawer(main, R.id.nav_refresh);
        assertTrue(saved().working);
        assertTrue(shown(main, R.id.endShift));

        elsewhere("status/end", null, null);
        drawer(main, R.id.nav_refresh);
        assertFalse(saved().working);
        assertEquals("Start Shift", text(main, R.id.okAlone));
    }

    @Test
    public void syncAppliesHelpAndHighRiskSetAndRemovedElsewhere() {
        ActivityController<MainActivity> main = onShift("1234");
        earlier();
        elsewhere("status/help", null, null);
        back(main);
        assertTrue(saved().helpsent);
        assertTrue(shown(main.get(), R.id.help2));

        elsewhere("status/helpok", null, null);
        back(main);
        assertFalse(saved().helpsent);
        assertTrue(shown(main.get(), R.id.help));

        // High risk set 600 s ahead must be saved exactly and shown; sending 0 then removes it.
        long due = System.currentTimeMillis() / 1000 + 600;
        elsewhere("status/highrisk", "time", due);
        back(main);
        assertEquals(due, saved().high_risk_time);
        assertTrue(text(main.get(), R.id.dueText).startsWith("High risk check in due in"));

        elsewhere("status/highrisk", "time", 0);
        back(main);
        assertEquals(0, saved().high_risk_time);
    }

    @Test
    public void syncAppliesATimedActivitySetUpdatedAndRemovedElsewhere() throws Exception {
        ActivityController<MainActivity> main = onShift("1234");
        // A 30-minute activity is created; extending by 10 must move activity_end_at_unix by 600 s
        // (10 × 60), and completing it clears it from state and screen.
        elsewhere("activity/create", "activity", new JSONObject().put("name", "Roof work").put("minutes", "30 mins"));
        back(main);
        assertTrue(saved().activity_active);
        assertEquals("Roof work", text(main.get(), R.id.timedTitle));
        assertTrue(shown(main.get(), R.id.timed_activity));
        long end = saved().activity_end_at_unix;

        elsewhere("activity/extend", "activity", new JSONObject().put("extend", 10));
        back(main);
        assertEquals(end + 600, saved().activity_end_at_unix);

        elsewhere("activity/complete", null, null);
        back(main);
        assertFalse(saved().activity_active);
        assertFalse(shown(main.get(), R.id.timed_activity));
    }
}
