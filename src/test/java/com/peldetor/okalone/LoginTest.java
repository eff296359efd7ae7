/*
 * Drives the login screen through register() with different PINs against BackendStub and checks
 * what follows. A known PIN saves the worker, finishes the login screen and leads to the main
 * screen. An unknown PIN or no network leaves the phone unregistered with a toast, and a stopped
 * backend gives a different toast.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Phone {

    @Test
    public void rightPinRegistersSavesTheWorkerAndOpensTheMainScreen() {
        LoginActivity login = register("1234").get();
        assertTrue(login.isFinishing());
        assertTrue(Util.isRegistered(app));
        Worker worker = saved();
        assertEquals("token-alex", worker.token);
        // Scans every line logged during registration, so the token has to be kept out of all logs
        // and not only saved.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("token-alex")));
        assertFalse(worker.isDriveModeOn(app));

        MainActivity main = openMain(shadowOf(login).getNextStartedActivity()).get();
        assertEquals("Welcome Alex Smith", text(main, R.id.welcome));
    }

    @Test
    public void geotabWorkerRegistersWithDriveModeOn() {
        // The test expects PIN 2345 to come back as a Geotab worker; drive mode is read through a
        // fresh Worker, so it comes from saved settings rather than from an object the test holds.
        register("2345");
        assertTrue(Worker.isGeotab(app));
        assertTrue(new Worker().isDriveModeOn(app));
    }

    @Test
    public void wrongPinShowsTheServersErrorAndStays() {
        LoginActivity login = register("9999").get();
        assertEquals("Unknown PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // getNextStartedActivity is null only when nothing was started, so the login screen opened
        // no main screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Util.isRegistered(app));
    }

    @Test
    public void offlineShowsLoginFail() {
        offline();
        register("1234");
        assertEquals(app.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(Util.isRegistered(app));
    }

    @Test
    public void noUsableReplyShowsLoginFail2() {
        // Stopping the backend while the network stays up separates this case from offline(): the
        // request is made but gets no usable reply, which must give login_fail2 rather than
        // login_fail.
        backend.stop();
        register("1234");
        assertEquals(app.getString(R.string.login_fail2), ShadowToast.getTextOfLatestToast());
    }
}
