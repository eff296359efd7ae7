/*
 * Builds LoginActivity or MainActivity with particular intents and follows the activity each one
 * starts, running the next screen through openMain from Phone. The intents are the launcher, view
 * links, START and END actions, and a voice feature extra. Assertions compare the saved worker
 * with the fake backend's record, including the last status and the shortcut type it received.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Skipping login, links and launcher shortcuts. */
public class EntryTest extends Phone {

    /**
     * A plain launcher intent, so the login screen takes its normal entry path.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void registeredWorkerSkipsLoginButRegisteredWithoutWorkerStays() {
        // Only the registered flag is set, with no saved worker behind it, and in that state login
        // must stay put.
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("registered", true).commit();
        LoginActivity stays = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
        assertFalse(stays.isFinishing());
        assertNull(shadowOf(stays).getNextStartedActivity());

        register("1234");
        LoginActivity skipped = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
        assertTrue(skipped.isFinishing());
        assertEquals("Welcome Alex Smith", text(openMain(shadowOf(skipped).getNextStartedActivity()).get(), R.id.welcome));
    }

    @Test
    public void linkArrivingAtTheLoginScreenRegistersAndStartsTheShift() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launcher()).setup();
        // The link arrives through newIntent on a login screen that is already created, and the
        // start in its path is expected to come out as the LINK_STATUS extra for the main screen.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.worker-app.example/app/start?pin=1234")));
        idle();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals("start", next.getStringExtra("LINK_STATUS"));

        openMain(next);
        assertTrue(saved().working);
        assertEquals("start", backend.worker("1234").getString("last_status"));
    }

    @Test
    public void linkStatusesActOnTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = mainScreen("1234");
        main.newIntent(new Intent().putExtra("LINK_STATUS", "start"));
        idle();
        assertTrue(backend.worker("1234").getBoolean("working"));

        // Both the backend and the screen's worker are given a pending high risk time, so the ok
        // status can be seen clearing it to zero.
        backend.worker("1234").put("high_risk_time", 1);
        main.get().worker.high_risk_time = System.currentTimeMillis() / 1000 + 600;
        main.newIntent(new Intent().putExtra("LINK_STATUS", "ok"));
        idle();
        assertEquals("ok", backend.worker("1234").getString("last_status"));
        assertEquals(0, saved().high_risk_time);

        main.newIntent(new Intent().putExtra("LINK_STATUS", "help"));
        // help is checked only after 11 seconds have passed, while the other statuses settle with
        // idle.
        wait(Duration.ofSeconds(11));
        assertTrue(backend.worker("1234").getBoolean("help"));
        assertTrue(saved().helpsent);

        // Renaming the worker on the backend shows that refresh reloads the profile into the
        // welcome text.
        backend.worker("1234").getJSONObject("profile").put("name", "Alex Jones");
        main.newIntent(new Intent().putExtra("LINK_STATUS", "refresh"));
        idle();
        assertEquals("Welcome Alex Jones", text(main.get(), R.id.welcome));

        main.newIntent(new Intent().putExtra("LINK_STATUS", "end"));
        idle();
        assertFalse(backend.worker("1234").getBoolean("working"));
        assertFalse(saved().working);
    }

    @Test
    public void launcherShortcutActsOnceAndTagsTheNextStatus() throws Exception {
        register("1234");
        LoginActivity shortcut = Robolectric.buildActivity(LoginActivity.class, new Intent("START")).setup().get();
        ActivityController<MainActivity> main = openMain(shadowOf(shortcut).getNextStartedActivity());
        assertTrue(saved().working);
        assertEquals("shortcut", backend.worker("1234").getString("last_shortcut_type"));

        // Ending the shift and then delivering an empty intent checks that the shortcut is not
        // acted on again, since the worker stays off shift.
        click(main.get(), R.id.endShift);
        main.newIntent(new Intent());
        idle();
        assertFalse(saved().working);
    }

    @Test
    public void endAndStartShortcutsOnAFreshMainScreenWithLocationAllowed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityController<MainActivity> main = onShift("3456");
        assertTrue(Utils.requestingLocationUpdates(app));
        // The first main screen is torn down so the END shortcut opens a fresh one.
        main.pause().stop().destroy();

        LoginActivity end = Robolectric.buildActivity(LoginActivity.class, new Intent("END")).setup().get();
        main = openMain(shadowOf(end).getNextStartedActivity());
        assertFalse(backend.worker("3456").getBoolean("working"));
        assertEquals("Start Shift", text(main.get(), R.id.okAlone));
        // Ending the shift clears the requesting flag kept by Utils, and starting again sets it
        // back.
        assertFalse(Utils.requestingLocationUpdates(app));
        main.pause().stop().destroy();

        LoginActivity start = Robolectric.buildActivity(LoginActivity.class, new Intent("START")).setup().get();
        openMain(shadowOf(start).getNextStartedActivity());
        assertTrue(saved().working);
        assertTrue(Utils.requestingLocationUpdates(app));
    }

    @Test
    public void voiceFeatureStartsTheShiftTaggedVoice() throws Exception {
        register("1234");
        // A MAIN intent carrying feature=voicestart starts the shift, and the backend records it
        // as type voice.
        LoginActivity voice = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("feature", "voicestart")).setup().get();
        openMain(shadowOf(voice).getNextStartedActivity());
        assertTrue(saved().working);
        assertEquals("voice", backend.worker("1234").getString("last_shortcut_type"));
    }
}
