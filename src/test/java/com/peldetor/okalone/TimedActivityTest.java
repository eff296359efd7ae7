/*
 * Drives TimedActivity through Robolectric and checks both the Worker the app saves and the worker
 * JSON the backend holds. Each test signs a PIN in with a Phone helper, then uses create to fill
 * the form and tap create. Freshly built TimedActivity screens then read the live activity and
 * offer extend, complete and cancel. The failure cases stop the backend or go offline, and expect
 * a Cannot Update dialog with the activity left as it was.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Timed activities from the drawer's Timed Activity screen and on the main screen. */
public class TimedActivityTest extends Phone {

    /**
     * Reads the title of whichever dialog was shown last, so each call must follow the action that
     * raised the expected dialog.
     */
    private static String dialogTitle() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    /**
     * Fills the name, sets the length and end-time spinners to the given positions and taps
     * create. Position 0 in both spinners means nothing was chosen, as formErrorsSendNothing
     * shows. The screen is returned so callers can check whether it finished.
     */
    private static TimedActivity create(String name, int length, int endTime) {
        TimedActivity screen = Robolectric.buildActivity(TimedActivity.class).setup().get();
        // Runs tasks queued during setup before the form is touched.
        idle();
        ((EditText) screen.findViewById(R.id.timedName)).setText(name);
        choose(screen, R.id.spinnerMinutes, length);
        choose(screen, R.id.spinnerEndtime, endTime);
        click(screen, R.id.timedCreateButton);
        return screen;
    }

    @Test
    public void createWithALengthStartsTheActivityShownOnTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = onShift("1234");
        // Main is paused while TimedActivity is in front and resumed afterwards, as when the user
        // switches screens.
        main.pause();
        long now = System.currentTimeMillis() / 1000;
        // A good create finishes the screen. Length position 4 is saved as "30 mins", which the
        // backend turns into 30 × 60 = 1800 s from its own clock, so the end is checked against
        // now + 1800 within 2 s.
        assertTrue(create("Roof work", 4, 0).isFinishing());
        assertTrue(backend.worker("1234").getJSONObject("activity").getBoolean("active"));
        Worker worker = saved();
        assertTrue(worker.activity_active);
        assertEquals("30 mins", worker.activity_minutes);
        assertEquals(now + 1800, worker.activity_end_at_unix, 2);

        main.resume();
        idle();
        assertTrue(shown(main.get(), R.id.timed_activity));
        assertEquals("Roof work", text(main.get(), R.id.timedTitle));
        assertTrue(text(main.get(), R.id.dueText).startsWith("Timed activity ends in"));
    }

    @Test
    public void choosingAnEndTimeClearsTheLengthAndEndsAtThatTime() {
        mainScreen("1234");
        long now = System.currentTimeMillis() / 1000;
        // Choosing end-time position 2 after length 4 resets the length spinner to 0, so only the
        // end time counts.
        TimedActivity screen = create("Site visit", 4, 2);
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinnerMinutes)).getSelectedItemPosition());
        long end = saved().activity_end_at_unix;
        // The test expects a half-hour mark more than 30 and at most 60 minutes ahead. For
        // example, at 10:10 that is 11:00.
        assertEquals(0, end % 1800);
        assertTrue(end > now + 1800 && end <= now + 3600);
    }

    @Test
    public void formErrorsSendNothing() throws Exception {
        register("1234");
        create("", 4, 0);
        assertEquals("Please enter an Activity Name", dialogTitle());
        create("Roof work", 0, 0);
        assertEquals("Please choose an activity length or end time", dialogTitle());
        // The backend activity is still inactive, so neither rejected form reached it.
        assertFalse(backend.worker("1234").getJSONObject("activity").getBoolean("active"));
    }

    @Test
    public void aLiveActivityCanBeExtendedCompletedOrCancelled() throws Exception {
        register("1234");
        create("Roof work", 1, 0);
        long end = saved().activity_end_at_unix;

        TimedActivity screen = Robolectric.buildActivity(TimedActivity.class).setup().get();
        assertFalse(shown(screen, R.id.constraintLayout));
        assertEquals("Roof work", text(screen, R.id.timedProgressTitle));
        click(screen, R.id.timedExtendButton);
        // Extend adds 600 s. The backend recomputes minutes as (end − start) / 60, so a ten-minute
        // activity at position 1 becomes "20".
        assertEquals(end + 600, saved().activity_end_at_unix);
        assertEquals("20", saved().activity_minutes);

        click(Robolectric.buildActivity(TimedActivity.class).setup().get(), R.id.timedCompleteButton);
        assertTrue(saved().activity_completed);
        assertEquals("complete", backend.worker("1234").getJSONObject("activity").getString("ended"));

        // A second activity is created because completing ended the first, and cancel needs a live
        // one.
        create("Ladder work", 1, 0);
        click(Robolectric.buildActivity(TimedActivity.class).setup().get(), R.id.timedCancelButton);
        assertTrue(saved().activity_cancelled);
        assertEquals("cancel", backend.worker("1234").getJSONObject("activity").getString("ended"));
    }

    @Test
    public void completeOrCancelWithNoReplyKeepsTheActivity() {
        register("1234");
        create("Roof work", 1, 0);
        // With the server stopped, complete raises the dialog, and both complete and cancel leave
        // the saved activity active.
        backend.stop();
        click(Robolectric.buildActivity(TimedActivity.class).setup().get(), R.id.timedCompleteButton);
        assertEquals("Cannot Update Timed Activity", dialogTitle());
        assertTrue(saved().activity_active);
        click(Robolectric.buildActivity(TimedActivity.class).setup().get(), R.id.timedCancelButton);
        assertTrue(saved().activity_active);
    }

    @Test
    public void offlineShowsCannotUpdate() {
        register("1234");
        offline();
        create("Roof work", 1, 0);
        assertEquals("Cannot Update Timed Activity", dialogTitle());
        // Offline, create reaches no backend and nothing is saved as active.
        assertFalse(saved().activity_active);
    }

    @Test
    public void mainScreenExtendsAndACheckInAfterTheEndCompletes() throws Exception {
        ActivityController<MainActivity> main = onShift("1234");
        main.pause();
        create("Roof work", 1, 0);
        main.resume();
        idle();
        long end = saved().activity_end_at_unix;
        click(main.get(), R.id.timedExtendButton);
        assertEquals(end + 600, saved().activity_end_at_unix);

        // Moves the backend's end 5 s into the past, and the pause/resume lets main pick that up
        // before the check-in.
        backend.worker("1234").getJSONObject("activity").put("end_at_unix", System.currentTimeMillis() / 1000 - 5);
        main.pause().resume();
        idle();
        // A check-in after the end completes the activity both locally and on the backend, and
        // hides the card.
        click(main.get(), R.id.okAlone);
        assertFalse(saved().activity_active);
        assertTrue(saved().activity_completed);
        assertFalse(backend.worker("1234").getJSONObject("activity").getBoolean("active"));
        assertFalse(shown(main.get(), R.id.timed_activity));
        // The next alarm and the notification time are both expected one hour (3,600,000 ms) from
        // now, within 5 s.
        long due = System.currentTimeMillis() + 3600_000;
        assertEquals(due, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getTriggerAtMs(), 5_000);
        assertEquals(due, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MainActivity.uniqueId).when, 5_000);
    }
}
