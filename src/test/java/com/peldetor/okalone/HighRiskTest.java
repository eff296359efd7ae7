/*
 * Opens HighRiskActivity for a worker on or off shift and uses optionsShown to count how many of
 * the fixed duration buttons are visible. It then checks the chosen time on the fake backend, in
 * the saved worker and in the main screen's due text.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** High risk check-ins from the drawer's High Risk screen. */
public class HighRiskTest extends Phone {

    /**
     * Every option button id, from 5 to 300 minutes, used only to count how many the screen shows.
     */
    private static final int[] OPTIONS = {R.id.highrisk5, R.id.highrisk10, R.id.highrisk20, R.id.highrisk30, R.id.highrisk40,
            R.id.highrisk50, R.id.highrisk60, R.id.highrisk90, R.id.highrisk120, R.id.highrisk150, R.id.highrisk180,
            R.id.highrisk210, R.id.highrisk240, R.id.highrisk270, R.id.highrisk300};

    /**
     * Walks OPTIONS and counts each view that the shown helper reports as visible.
     */
    private static int optionsShown(HighRiskActivity screen) {
        int shown = 0;
        for (int option : OPTIONS) {
            shown += shown(screen, option) ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void choosingAnOptionSetsTheHighRiskCheckIn() throws Exception {
        ActivityController<MainActivity> main = onShift("1234");
        main.pause();
        Worker worker = saved();
        // With last_update moved back 590 seconds, the options from 5 to 50 minutes stay (six in
        // all) and 60 and above are hidden.
        worker.last_update -= 590;
        worker.save(app);
        HighRiskActivity screen = Robolectric.buildActivity(HighRiskActivity.class).setup().get();
        assertEquals(6, optionsShown(screen));
        assertTrue(shown(screen, R.id.highrisk50));
        assertFalse(shown(screen, R.id.highrisk60));
        assertFalse(shown(screen, R.id.cancelhighrisk));

        // The expected due time in Unix seconds, 30 minutes ahead. Picking it also records a
        // check-in at the current second.
        long due = System.currentTimeMillis() / 1000 + 30 * 60;
        click(screen, R.id.highrisk30);
        assertEquals(due, backend.worker("1234").getLong("high_risk_time"), 2);
        assertEquals(due, saved().high_risk_time, 2);
        assertEquals(System.currentTimeMillis() / 1000, saved().last_checkin, 2);
        assertTrue(screen.isFinishing());
        main.resume();
        idle();
        assertTrue(text(main.get(), R.id.dueText).startsWith("High risk check in due in"));
        assertTrue(text(main.get(), R.id.dueText).contains("30 mins"));
    }

    @Test
    public void aRunningHighRiskOffersOnlyCancel() throws Exception {
        MainActivity main = onShift("1234").get();
        // Starting a 10-minute high risk check-in here means the next screen finds one running and
        // offers only cancel.
        click(Robolectric.buildActivity(HighRiskActivity.class).setup().get(), R.id.highrisk10);

        HighRiskActivity screen = Robolectric.buildActivity(HighRiskActivity.class).setup().get();
        assertEquals(0, optionsShown(screen));
        assertTrue(shown(screen, R.id.cancelhighrisk));
        click(screen, R.id.cancelhighrisk);
        assertEquals(0, backend.worker("1234").getLong("high_risk_time"));
        assertEquals(0, saved().high_risk_time);
    }

    @Test
    public void aFailedPostShowsTheDialogAndKeepsTheScreen() {
        MainActivity main = onShift("1234").get();
        // With the backend down, the failure dialog appears, the screen stays open and nothing is
        // saved locally.
        backend.stop();
        HighRiskActivity screen = Robolectric.buildActivity(HighRiskActivity.class).setup().get();
        click(screen, R.id.highrisk20);
        assertEquals("Cannot Update High Risk Check In", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(screen.isFinishing());
        assertEquals(0, saved().high_risk_time);
    }

    @Test
    public void offShiftNoOptionShows() {
        register("1234");
        HighRiskActivity screen = Robolectric.buildActivity(HighRiskActivity.class).setup().get();
        assertEquals(0, optionsShown(screen));
        assertFalse(shown(screen, R.id.cancelhighrisk));
        assertEquals(app.getString(R.string.highrisk_not_working), text(screen, R.id.info));
    }
}
