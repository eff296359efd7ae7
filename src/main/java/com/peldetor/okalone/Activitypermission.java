/*
 * Shows whether the app holds fine location and, from Android 10 (Q), background location, and
 * leads the user through granting them. Each onResume rechecks both through updatePermissions,
 * which switches the ok and fail texts, the request button and two status images. Tapping the
 * button goes through askPermissions, which on Android 10 and later first shows an explanatory
 * dialog; askPermissionsPopup then asks the system only for what is missing. Any result for
 * request code 3 finishes the screen.
 */
package com.peldetor.okalone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;

import com.bugfender.sdk.Bugfender;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener, so the single request button is routed through onClick.
 */
public class Activitypermission extends AppCompatActivity implements View.OnClickListener {
    final String BUGTAG = "Activitypermission";
    String worker_id = "";
    String name = "";
    boolean working;
 ImageView img_background;
 ImageView img_gps;
    Button update_permissions;
    TextView info_fail;
    TextView info_ok;
    List<String> permissions = new ArrayList<>();
    List<String> permissionsRequest = new ArrayList<>();

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bugfender.d(BUGTAG, "onCreate()");

        // Reads the worker's saved id, name and working flag from the private "Settings"
        // preferences, falling back to empty strings and false when nothing has been saved.
        SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        worker_id = preferences.getString("worker_id", "");
        name = preferences.getString("name", "");
        working = preferences.getBoolean("working", false);

        // The request button is the only view given this listener; whether it is visible is
        // decided later by updatePermissions.
        update_permissions = findViewById(R.id.update_permissions);
        update_permissions.setOnClickListener(this);

        info_fail = findViewById(R.id.info_fail);
        info_ok = findViewById(R.id.info_ok);
        img_gps = findViewById(R.id.img_gps);
        img_background = findViewById(R.id.img_background);

    }

    @Override
    protected void onResume (){
        super.onResume();
        Bugfender.d(BUGTAG, "onResume()");
        // Rechecking on every resume keeps the screen current after the user returns from the
        // system popup or from settings, where permissions may have changed without this screen
        // knowing.
        updatePermissions();
    }

    /**
     * Ties the system's permission result back to the request made in askPermissionsPopup.
     */
    private static final int REQUEST_CODE_PERMISSION = 3;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not inspected: any answer for this code, granted or denied, closes
        // the screen.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            this.navigateUp();
        }
    }



    public void onClick(View v) {
        if (v.getId() == R.id.update_permissions) {
            Bugfender.d(BUGTAG, "Ask for permissions");
            askPermissions();
        }
    }




    /**
     * Sets the screen from both checks: the ok text needs both permissions, while each image
     * follows its own permission.
     */
    public void updatePermissions() {
        Bugfender.d(BUGTAG, "Update permissions");
        Boolean permissionLoc = checkLocPermissions();
        Boolean permissionBack = checkBackLocPermissions();
        Bugfender.d(BUGTAG, "Location permission: " + permissionLoc);
        Bugfender.d(BUGTAG, "Background permission: " + permissionBack);
        // For example, on Android 9 checkBackLocPermissions returns true without checking, so the
        // fine location permission alone decides between the ok and fail states.
        if (permissionLoc && permissionBack) {
            info_ok.setVisibility(View.VISIBLE);
            info_fail.setVisibility(View.GONE);
            update_permissions.setVisibility(View.GONE);
        } else {
            info_fail.setVisibility(View.VISIBLE);
            info_ok.setVisibility(View.GONE);
            update_permissions.setVisibility(View.VISIBLE);
        }
        // The images are set independently, so one can show granted while the other shows failure.
        if(permissionLoc) {
            img_gps.setImageResource(R.drawable.gps_permission);
        } else {
            img_gps.setImageResource(R.drawable.gps_permission_fail);
        }
        if(permissionBack) {
            img_background.setImageResource(R.drawable.gps_permission);
        } else {
            img_background.setImageResource(R.drawable.gps_permission_fail);
        }

    }


    /**
     * Starts at true and turns false only on a definite not-granted answer; if the check throws,
     * the error is logged and true is still returned.
     */
    private boolean checkLocPermissions() {
        Bugfender.d(BUGTAG, "Check Location");
        Boolean permissionLoc = true;

            try {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionLoc = false;
                }
                Bugfender.d(BUGTAG, "Location Permission: " + permissionLoc);
            } catch (Exception e) {
                Bugfender.e("BUGTAG", e.getMessage());
            }
        return permissionLoc;
    }

    /**
     * Below Android 10 background location is not a separate permission, so true is returned
     * without any check.
     */
    private boolean checkBackLocPermissions() {
        Boolean permissionBack = true;
        Bugfender.d(BUGTAG, "Check Background");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                 if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionBack = false;
                 }
                Bugfender.d(BUGTAG, "Background Permission (if > Android 10): " + permissionBack);
            } catch (Exception e) {
                Bugfender.e("BUGTAG", e.getMessage());
            }
        }
        return permissionBack;
    }



    public void navigateUp() {
        finish();
    }

    /**
     * Every menu item, including the toolbar up arrow, closes the screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    private void askPermissions() {

        // Only the positive Continue button goes on to the system request; dismissing the dialog
        // requests nothing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        askPermissionsPopup();
                        break;
                }
            }
        };

        // On Android 11 and later the message tells the user to pick Allow all the time on the
        // settings page. On Android 10 it names that choice in the popup itself. Below Android 10
        // no dialog is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String text = "So Ok Alone can work correctly, in the next popup:  <br/><br/> Tap <b style='color:#4e8ad9;text-decoration:underline;'>Allow in Settings</b> <br />and select > <b>Allow all the time</b>";

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setPositiveButton("Continue", dialogClickListener);
            builder.show();
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                String text = "So Ok Alone can work correctly, in the next popup please choose: <br/><br/>  <b>Allow all the time</b>";
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton("Continue", dialogClickListener);
                builder.show();
            } else {
                // Below Android 10 there is nothing to explain, so the system request starts at
                // once.
                askPermissionsPopup();
            }
        }

    }

    /**
     * Requests only the permissions still missing. From Android 11 (R) the system ignores a request
     * for background location made together with fine, so there fine is asked for first and
     * background on a later tap. If both are granted, no request is made, no result arrives and
     * the screen stays open.
     */
    private void askPermissionsPopup() {
        Bugfender.d(BUGTAG, "Ask for permissions");
        try {
            List<String> permissionsRequest = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // On Android 10 with neither permission granted, both go into one request. On Android
            // 11 the first tap asks only for fine location, and once that is granted a second tap
            // asks for background.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && (permissionsRequest.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                permissionsRequest.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (permissionsRequest.size() > 0) {
                ActivityCompat.requestPermissions(this, permissionsRequest.toArray(new String[permissionsRequest.size()]), REQUEST_CODE_PERMISSION);
            }
        } catch (Exception e) {
            Bugfender.e("BUGTAG", e.getMessage());
        }

    }



}
