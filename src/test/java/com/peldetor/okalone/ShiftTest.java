package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/** Starting, checking in on and ending a shift, and asking for help, on the main screen. */
public class ShiftTest extends Phone {

    /**
     * Counts every scheduled alarm, whatever its receiver.
     */
    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** The main screen of a worker who allows location and has man down and shake on. */
    private MainActivity withLocationManDownAndShake() {
        // Both location permissions are granted before the screen opens, and man down and shake
        // are turned on after it, so Start Shift has every feature to start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity main = mainScreen("1234").get();
        new Worker().setManDownUse(app, true);
        new Worker().setShakeUse(app, true);
        return main;
    }

    @Test
    public void startShiftStartsAlarmsLocationManDownAndShake() throws Exception {
        MainActivity main = withLocationManDownAndShake();
        // Cleared so startedServices() sees only what Start Shift starts.
        shadowOf(app).clearStartedServices();

        click(main, R.id.okAlone);
        assertTrue(backend.worker("1234").getBoolean("working"));
        assertTrue(saved().working);
        // With location, man down and shake on, starting the shift schedules five alarms in total.
        assertEquals(5, alarms());
        assertTrue(Utils.requestingLocationUpdates(app));
        assertTrue(startedServices().containsAll(Arrays.asList("LocationUpdatesService", "SensorUpdatesService", "ShakeUpdatesService")));
        assertTrue(text(main, R.id.dueText).startsWith("Next check in due in"));
        assertTrue(shown(main, R.id.endShift));
        assertEquals("Check In", text(main, R.id.okAlone));
    }

    @Test
    public void checkInResetsTheTimerAndClearsHighRiskAndManDownClick() throws Exception {
        MainActivity main = onShift("1234").get();
        Worker worker = saved();
        // Moving the last update and check-in back 1800 s, setting high risk 300 s ahead and
        // requiring a man-down click puts the screen into a required check-in; onResume is called
        // directly so it rereads the saved state.
        worker.last_update -= 1800;
        worker.last_checkin -= 1800;
        worker.high_risk_time = System.currentTimeMillis() / 1000 + 300;
        worker.save(app);
        worker.setRequireManDownClick(app, true);
        main.onResume();
        assertFalse(shown(main, R.id.endShift));
        assertEquals(app.getString(R.string.main_info_ok), text(main, R.id.dueText));

        click(main, R.id.okAlone);
        assertEquals("ok", backend.worker("1234").getString("last_status"));
        worker = saved();
        assertEquals(0, worker.high_risk_time);
        // More than 3540 s to the next check-in shows the timer restarted rather than keeping the
        // moved-back time.
        assertTrue(worker.getCheckInSecs() > 59 * 60);
        assertFalse(worker.isRequiredManDownClick(app));
        assertTrue(shown(main, R.id.endShift));
    }

    @Test
    public void theLayoutPassShowsWhatOtherScreensSaved() throws Exception {
        MainActivity main = onShift("1234").get();
        Worker worker = saved();
        worker.high_risk_time = System.currentTimeMillis() / 1000 + 600;
        worker.save(app);
        // The high-risk time is saved behind the screen's back; the loop polls up to 100 times,
        // 100 ms of real time and an idle each, about 10 s at most, until the layout pass shows
        // it.
        for (int i = 0; i < 100 && !text(main, R.id.dueText).startsWith("High risk"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(text(main, R.id.dueText).startsWith("High risk check in due in"));
    }

    @Test
    public void checkInCancelsTheHelpCountdown() throws Exception {
        MainActivity main = onShift("1234").get();
        click(main, R.id.help);
        // The countdown starts at 3 and the shift button becomes Cancel Help; cancelling and then
        // 5 s of looper time must send no help.
        assertEquals("Getting Help in 3", text(main, R.id.dueText));
        assertEquals("Cancel Help", text(main, R.id.okAlone));

        click(main, R.id.okAlone);
        wait(Duration.ofSeconds(5));
        assertFalse(backend.worker("1234").getBoolean("help"));
        assertTrue(text(main, R.id.dueText).startsWith("Next check in due in"));
    }

    @Test
    public void endShiftStopsEverything() throws Exception {
        MainActivity main = withLocationManDownAndShake();
        click(main, R.id.okAlone);
        shadowOf(app).clearStartedServices();

        click(main, R.id.endShift);
        assertFalse(backend.worker("1234").getBoolean("working"));
        assertFalse(saved().working);
        assertFalse(Utils.requestingLocationUpdates(app));
        // The stopped-service queue is read in order, so SensorUpdatesService must stop before
        // ShakeUpdatesService.
        assertEquals(SensorUpdatesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ShakeUpdatesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The sync timer is dropped and every alarm cancelled, leaving zero scheduled.
        assertNull(main.synctimer);
        assertEquals(0, alarms());
        assertEquals("Start Shift", text(main, R.id.okAlone));
        assertFalse(shown(main, R.id.endShift));
    }

    @Test
    public void helpIsSentAfterTheCountdownAndCancelledByImOk() throws Exception {
        MainActivity main = onShift("1234").get();
        click(main, R.id.help);
        // 4 s of looper time is past the 3 s countdown, so help has been posted.
        wait(Duration.ofSeconds(4));
        assertTrue(backend.worker("1234").getBoolean("help"));
        assertTrue(saved().helpsent);
        assertTrue(shown(main, R.id.help2));
        assertEquals(app.getString(R.string.main_help_sent), text(main, R.id.dueText));

        click(main, R.id.help2);
        assertFalse(backend.worker("1234").getBoolean("help"));
        assertEquals("helpok", backend.worker("1234").getString("last_status"));
        assertFalse(saved().helpsent);
        assertTrue(shown(main, R.id.okAlone));
    }

    @Test
    public void helpCancelledByTheOkLinkBringsBackTheShiftButtons() throws Exception {
        // For the PIN 2345 worker, the ok link arrives as a new intent with LINK_STATUS ok, which
        // must clear help and restore Check In, Help and End Shift.
        ActivityController<MainActivity> main = onShift("2345");
        click(main.get(), R.id.help);
        wait(Duration.ofSeconds(4));
        main.newIntent(new Intent().putExtra("LINK_STATUS", "ok"));
        idle();
        assertFalse(backend.worker("2345").getBoolean("help"));
        assertEquals("Check In", text(main.get(), R.id.okAlone));
        assertTrue(shown(main.get(), R.id.help));
        assertTrue(shown(main.get(), R.id.endShift));
    }

    @Test
    public void withoutTheShiftFeatureHelpStandsAloneAndImOkEndsIt() throws Exception {
        backend.worker("1234").getJSONObject("profile").put("feature_shift", false);
        MainActivity main = mainScreen("1234").get();
        assertFalse(shown(main, R.id.okAlone));
        assertTrue(shown(main, R.id.help));

        click(main, R.id.help);
        wait(Duration.ofSeconds(4));
        assertTrue(backend.worker("1234").getBoolean("help"));
        assertEquals("You have requested help", text(main, R.id.dueText));

        click(main, R.id.help2);
        assertEquals("end", backend.worker("1234").getString("last_status"));
        assertFalse(saved().helpsent);
        assertTrue(shown(main, R.id.help));
    }
}
