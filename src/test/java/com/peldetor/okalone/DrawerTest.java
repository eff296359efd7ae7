/*
 * Opens the main screen for a worker, picks drawer items through the drawer helper from Phone, and
 * checks the started activity, the saved registration and the fake backend's record. The message
 * tests go through typeMessage, which fills in the message dialog and presses send, then read
 * whichever dialog shows next through latestMessage.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Log out, the docs pages and sending a message, from the main screen's drawer. */
public class DrawerTest extends Phone {

    @Test
    public void logOutOffShiftGoesStraightToLogin() {
        MainActivity main = mainScreen("1234").get();
        drawer(main, R.id.nav_logout);
        assertFalse(Util.isRegistered(app));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutOnShiftEndsTheShiftFirst() throws Exception {
        // Logging out while working must also end the shift on the backend, not only clear the
        // registration.
        MainActivity main = onShift("1234").get();
        assertTrue(backend.worker("1234").getBoolean("working"));

        drawer(main, R.id.nav_logout);
        assertFalse(backend.worker("1234").getBoolean("working"));
        assertFalse(Util.isRegistered(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyAndHelpOpenTheirDocsPages() {
        MainActivity main = mainScreen("1234").get();
        drawer(main, R.id.nav_privacy);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://okalonedocs.com/app-privacy-data/", privacy.getDataString());
        drawer(main, R.id.nav_help);
        assertEquals("https://okalonedocs.com/app-home", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * idle after pressing send lets the send and its result dialog finish before the caller checks
     * anything.
     */
    private AlertDialog typeMessage(MainActivity main, String message) {
        drawer(main, R.id.nav_message);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.theMsg)).setText(message);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * After a send, the latest dialog is the result dialog, not the message editor, so this reads
     * its message text.
     */
    private static String latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void sentMessageReachesTheServerAndClearsTheDraft() throws Exception {
        MainActivity main = mainScreen("1234").get();
        AlertDialog dialog = typeMessage(main, "Running late");
        assertEquals("Running late", backend.worker("1234").getJSONArray("messages").getString(0));
        assertEquals(app.getString(R.string.msg_sent), latestMessage());
        // The draft is saved under the key theMsg. A successful send empties it, so reopening the
        // dialog starts blank.
        assertEquals("", Util.getSavedString(app, "theMsg"));
        assertFalse(dialog.isShowing());

        drawer(main, R.id.nav_message);
        assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.theMsg)).getText().toString());
    }

    @Test
    public void failedMessageShowsTheErrorOnceAndKeepsTheDialogAndDraft() {
        MainActivity main = mainScreen("1234").get();
        // With the fake backend stopped the send fails, and the editor stays open with the draft
        // still saved.
        backend.stop();
        AlertDialog dialog = typeMessage(main, "Running late");
        assertEquals(app.getString(R.string.msg_error), latestMessage());
        assertTrue(dialog.isShowing());
        assertEquals("Running late", Util.getSavedString(app, "theMsg"));
    }
}
