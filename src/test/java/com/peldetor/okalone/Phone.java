package com.peldetor.okalone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.peldetor.okalone.backend.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone's part for the app under Robolectric: the backend stand-in on localhost, media
 * that can be played, the location service's binder, exact alarms and notifications granted, a
 * battery, and AsyncTasks run in the calling thread so each post is answered before the next step.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
    protected BackendStub backend;
    protected Application app;
    protected LocationUpdatesService locationService;
    private final List<MainActivity> mainScreens = new ArrayList<>();

    @Before
    public void startPhone() throws Exception {
        backend = new BackendStub();
        System.setProperty("okalone.api", backend.url());
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        locationService = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), locationService.onBind(null));
    }

    @After
    public void stopPhone() {
        for (MainActivity main : mainScreens) {
            main.stopSyncTask();
            main.stopLayoutTask();
        }
        backend.stop();
    }

    /** The worker as the app last saved it. */
    protected Worker saved() {
        Worker worker = new Worker();
        worker.load(app);
        return worker;
    }

    /** The phone loses its network. */
    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs what is due on the main thread, including results of posts already answered. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the phone's clock move on, firing the timers due in that time. */
    protected static void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Types the PIN on the login screen and taps Register; returns the login screen. */
    protected ActivityController<LoginActivity> register(String pin) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ((EditText) login.get().findViewById(R.id.pin)).setText(pin);
        login.get().findViewById(R.id.register).performClick();
        idle();
        return login;
    }

    /** Registers with the PIN and opens the main screen the way the login screen starts it. */
    protected ActivityController<MainActivity> mainScreen(String pin) {
        Intent next = shadowOf(register(pin).get()).getNextStartedActivity();
        assertNotNull("login did not open the main screen", next);
        return openMain(next);
    }

    /** Registers with the PIN and starts the shift on the main screen. */
    protected ActivityController<MainActivity> onShift(String pin) {
        ActivityController<MainActivity> main = mainScreen(pin);
        click(main.get(), R.id.okAlone);
        return main;
    }

    protected ActivityController<MainActivity> openMain(Intent intent) {
        assertTrue(intent.getComponent().getClassName().endsWith("MainActivity"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mainScreens.add(main.get());
        idle();
        return main;
    }

    /** Picks an item of one of the screen's spinners, as the worker does. */
    protected static void choose(Activity screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /** Taps an item of the main screen's drawer. */
    protected static void drawer(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The services the app has started since the last look. */
    protected List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            started.add(intent.getComponent().getShortClassName().replace(".", ""));
        }
        return started;
    }

    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }

    protected static void click(Activity activity, int id) {
        ((Button) activity.findViewById(id)).performClick();
        idle();
    }
}
