/*
 * Checks how location permission is asked for. The permission screen and the main screen each ask
 * for fine location first and, once it is granted, for background location, each request behind a
 * dialog the test confirms. Permissions are granted through the shadow application and the screen
 * is built again afterwards, so the new screen sees the changed grants.
 */
package com.peldetor.okalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The permission screen and the main screen's own location prompts. */
public class PermissionsTest extends Phone {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    /**
     * Taps the positive button of the latest dialog, so a dialog must already be showing; idle
     * then runs what the tap posted.
     */
    private static void continueDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Which drawable resource an icon was created from, read through the shadow because ImageView
     * doesn't expose it.
     */
    private static int image(Activitypermission screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void drawerOpensThePermissionScreenWhichAsksForWhatIsMissing() {
        MainActivity main = mainScreen("1234").get();
        drawer(main, R.id.nav_permissions);
        assertEquals(Activitypermission.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The drawer only leads to a recorded intent, so the permission screen is built directly.
        Activitypermission screen = Robolectric.buildActivity(Activitypermission.class).setup().get();
        assertTrue(shown(screen, R.id.info_fail));
        assertFalse(shown(screen, R.id.info_ok));
        assertEquals(R.drawable.gps_permission_fail, image(screen, R.id.img_gps));
        click(screen, R.id.update_permissions);
        continueDialog();
        assertArrayEquals(new String[]{FINE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(FINE);
        // Built again after the grant so the screen sees fine location and asks only for
        // background.
        screen = Robolectric.buildActivity(Activitypermission.class).setup().get();
        click(screen, R.id.update_permissions);
        continueDialog();
        assertArrayEquals(new String[]{BACKGROUND}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionScreenShowsWhatIsGranted() {
        shadowOf(app).grantPermissions(FINE);
        Activitypermission screen = Robolectric.buildActivity(Activitypermission.class).setup().get();
        assertEquals(R.drawable.gps_permission, image(screen, R.id.img_gps));
        assertEquals(R.drawable.gps_permission_fail, image(screen, R.id.img_background));
        // Update stays visible while background location is still missing, and is hidden once both
        // are granted.
        assertTrue(shown(screen, R.id.update_permissions));

        shadowOf(app).grantPermissions(BACKGROUND);
        screen = Robolectric.buildActivity(Activitypermission.class).setup().get();
        assertTrue(shown(screen, R.id.info_ok));
        assertFalse(shown(screen, R.id.update_permissions));
        assertEquals(R.drawable.gps_permission, image(screen, R.id.img_background));
    }

    @Test
    public void mainScreenAsksForForegroundThenBackgroundLocation() {
        ActivityController<MainActivity> main = mainScreen("1234");
        // Lets 300 ms of looper time pass so the prompts timed after opening come due; two dialogs
        // are confirmed before fine location is requested.
        wait(Duration.ofMillis(300));
        continueDialog();
        continueDialog();
        assertArrayEquals(new String[]{FINE}, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(FINE);
        // Pausing and resuming makes the main screen check again; with fine granted, one dialog
        // leads to the background request.
        main.pause().resume();
        idle();
        continueDialog();
        assertArrayEquals(new String[]{BACKGROUND}, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);
    }
}
