/*
 * Compares a worker without drive mode (1234) with one that has it (2345). The checks cover the
 * drawer item's visibility, the toast for the unavailable case, the choice saved by the drive mode
 * screen, and how driving changes alarms and the overdue handling.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Drive mode for geotab workers. */
public class DriveModeTest extends Phone {

    /**
     * Reads visibility from the NavigationView menu. A hidden item can still be picked through
     * drawer, which is how the unavailable toast is reached.
     */
    private static boolean inDrawer(MainActivity main, int itemId) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId).isVisible();
    }

    @Test
    public void otherWorkersHaveNoDriveMode() {
        MainActivity main = mainScreen("1234").get();
        assertFalse(inDrawer(main, R.id.nav_drive_mode));
        drawer(main, R.id.nav_drive_mode);
        assertEquals(app.getString(R.string.main_drivemode_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void driveModeScreenSavesOnOffAndTheNotice() {
        MainActivity main = mainScreen("2345").get();
        assertTrue(inDrawer(main, R.id.nav_drive_mode));
        drawer(main, R.id.nav_drive_mode);
        assertEquals(DriveModeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        DriveModeActivity screen = Robolectric.buildActivity(DriveModeActivity.class).setup().get();
        idle();
        // Spinner position 0 is expected to save drive mode as off while leaving the notice flag
        // on.
        choose(screen, R.id.spinner, 0);
        Worker worker = saved();
        assertFalse(worker.isDriveModeOn(app));
        assertTrue(worker.drive_mode_show_notice);
        click(screen, R.id.save);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void whileDrivingAnOverdueCheckInMovesOnAndAlarmsAreSingle() throws Exception {
        ActivityController<MainActivity> main = onShift("2345");
        // The backend profile's driving flag only reaches the phone after the refresh item fetches
        // it.
        backend.worker("2345").getJSONObject("profile").put("driving", true);
        drawer(main.get(), R.id.nav_refresh);
        assertTrue(new Worker().isDriveModeActive(app));
        assertEquals("Drive Mode: Driving", text(main.get(), R.id.driveModeText));
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        Worker worker = saved();
        // The saved worker and the backend are both moved back 40 minutes so they agree. While
        // driving, the resume is expected to move the check-in on rather than mark it overdue,
        // leaving about 20 minutes (1200 seconds, within 5).
        worker.last_update -= 40 * 60;
        worker.save(app);
        backend.worker("2345").put("last_checkin_unix", backend.worker("2345").getLong("last_checkin_unix") - 40 * 60);
        main.pause().resume();
        idle();
        worker.load(app);
        assertFalse(worker.isOverdue());
        assertEquals(20 * 60, worker.getCheckInSecs(), 5);
        assertTrue(text(main.get(), R.id.dueText).startsWith("Next check in due in"));
    }
}
