/*
 * Exercises what MainActivity offers when a status can't reach the backend: a dialog whose
 * positive button dials and whose neutral button texts, with the buttons shown depending on the
 * worker. After a call the user is prompted to record the status by hand. A server error's text is
 * shown with nothing changed locally. Connection loss comes from offline() or from stopping the
 * backend, and the helpers read the newest AlertDialog, its message and which of its buttons are
 * visible.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Statuses that can't be sent: the call and SMS fallback, recording it by hand, server errors. */
public class UnsentStatusTest extends Phone {

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Checks visibility, since the tests tell call-only and SMS-only dialogs apart by which
     * buttons are shown.
     */
    private static boolean hasButton(AlertDialog dialog, int which) {
        return dialog.getButton(which).getVisibility() == android.view.View.VISIBLE;
    }

    @Test
    public void offlineStartOffersCallAndSmsAndTheCallIsRecordedOnReturn() {
        ActivityController<MainActivity> main = mainScreen("1234");
        offline();
        click(main.get(), R.id.okAlone);
        AlertDialog dialog = latest();
        assertTrue(hasButton(dialog, Dialog.BUTTON_POSITIVE));
        assertTrue(hasButton(dialog, Dialog.BUTTON_NEUTRAL));
        assertEquals("Call", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());

        // Tapping Call opens the dialer on the worker's number and stores startShift as the
        // pending call action.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15555550100", dial.getDataString());
        assertEquals("startShift", Util.getCallAction(app));

        // Coming back from the call (resume, then a recreate) brings up the record-by-hand prompt.
        // Accepting it marks the shift started and clears the pending action to an empty string.
        main.pause().resume();
        idle();
        main.recreate();
        idle();
        AlertDialog record = latest();
        assertEquals(app.getString(R.string.main_statusfail_man2), message(record));
        record.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(saved().working);
        assertEquals("", Util.getCallAction(app));
    }

    @Test
    public void smsOnlyWorkerTextsPinActionAndLocation() {
        MainActivity main = mainScreen("3456").get();
        // A fixed last location keeps the SMS body predictable: the time 1700000000000 ms appears
        // in it as 1700000000 s.
        Location location = new Location("gps");
        location.setLatitude(51.5);
        location.setLongitude(-0.125);
        location.setTime(1700000000000L);
        Worker.setLastLocation(app, location);
        // Registers an activity for smsto SENDTO intents so the app finds something to start.
        IntentFilter sms = new IntentFilter(Intent.ACTION_SENDTO);
        sms.addDataScheme("smsto");
        sms.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName smsApp = new ComponentName("com.example.sms", "com.example.sms.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(smsApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(smsApp, sms);
        backend.stop();

        click(main, R.id.okAlone);
        AlertDialog dialog = latest();
        assertTrue(message(dialog).startsWith("We could not send your Shift Start update over the internet."));
        // This worker gets no Call button, only the SMS one.
        assertFalse(hasButton(dialog, Dialog.BUTTON_POSITIVE));
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent text = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals(Uri.parse("smsto:09 555 0101"), text.getData());
        // The body is the PIN, action, latitude, longitude and location time in seconds, joined by
        // commas.
        assertEquals("3456,start,51.5,-0.125,1700000000", text.getStringExtra("sms_body"));
        assertEquals("startShift", Util.getCallAction(app));
    }

    @Test
    public void offlineHelpLinkOffersToCallForHelp() {
        ActivityController<MainActivity> main = onShift("1234");
        offline();
        // A LINK_STATUS=help intent while offline adds the word Help to the failure dialog title.
        main.newIntent(new Intent().putExtra("LINK_STATUS", "help"));
        idle();
        assertEquals(app.getString(R.string.main_statusfail_title) + " Help", shadowOf(latest()).getTitle().toString());
    }

    @Test
    public void phoneOnlyWorkerIsOfferedACallAlone() {
        MainActivity main = mainScreen("2345").get();
        offline();
        click(main, R.id.okAlone);
        AlertDialog dialog = latest();
        assertTrue(hasButton(dialog, Dialog.BUTTON_POSITIVE));
        // Worker 2345 gets Call without the SMS button.
        assertFalse(hasButton(dialog, Dialog.BUTTON_NEUTRAL));
    }

    @Test
    public void serverErrorShowsShiftIssueAndChangesNothing() throws Exception {
        MainActivity main = onShift("1234").get();
        long checkin = saved().last_checkin;
        // With working false on the backend, end fails with "You have no shift or help request
        // running", which the app shows after "Issue: ".
        backend.worker("1234").put("working", false);

        click(main, R.id.endShift);
        AlertDialog dialog = latest();
        assertEquals("Issue: You have no shift or help request running", message(dialog));
        // Locally the shift stays on, the last check-in is kept and no call is pending.
        assertTrue(saved().working);
        assertEquals(checkin, saved().last_checkin);
        assertEquals("", Util.getCallAction(app));
    }
}
