/*
 * Checks the first screens: an empty PIN leaves the login screen showing its PIN field and
 * Register button, and a known PIN opens a main screen with the welcome text and Start Shift.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends Phone {

    @Test
    public void loginScreenShowsPinAndRegisterThenMainScreenWelcomesTheWorker() {
        LoginActivity login = register("").get();
        assertTrue(shown(login, R.id.pin));
        assertEquals("Register", text(login, R.id.register));

        MainActivity main = mainScreen("1234").get();
        assertEquals("Welcome Alex Smith", text(main, R.id.welcome));
        assertEquals("Start Shift", text(main, R.id.okAlone));
    }
}
