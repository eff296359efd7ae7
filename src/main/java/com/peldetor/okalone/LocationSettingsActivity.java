/*
 * Shows help text for each location mode and a spinner listing those modes, and stores the choice
 * in Worker as soon as it is picked. onCreate builds the HTML help, fills the spinner and selects
 * the saved setting; GPS High is listed only when enhanced GPS is enabled or already chosen.
 * onItemSelected turns the chosen label into a setting code from 0 to 3 through
 * worker.setLocationSetting. The save button only closes the screen, and the settings button opens
 * the system app details page.
 */
package com.peldetor.okalone;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bugfender.sdk.Bugfender;

import java.util.ArrayList;
import java.util.List;

/** LocationSettingsActivity
 *
 * Screen to set location accuracy
 *
 */
public class LocationSettingsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    final String BUGTAG = "LocationSettingsActivity";
    Worker worker;
    TextView text1;
    Button save, gotosettings;
    ArrayAdapter<String> dataAdapter;
    Spinner spinner;
    Boolean has_high = false;

    // Create the activity from "activity_location_settings.xml" layout file
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bugfender.d(BUGTAG, "onCreate()");
        setContentView(R.layout.activity_location_settings);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setLogo(R.drawable.menulogo);
        myToolbar.setTitle(getResources().getString(R.string.nav_location));
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        text1 = findViewById(R.id.text1);
        worker = new Worker();
        worker.load(this);

        String text = "";

        // Help for GPS High is included only when enhanced GPS is enabled.
        if ( worker.enableEnhancedGps() )
        {
            text += "<br />" +
                    "<p>"+
                    "<strong>GPS High</strong>"+
                    "<br />"+getResources().getString(R.string.loc_gpshigh_info)+
                    "<br /><br />"+
                    "</p>"+
                    "<p>" +
                    "<strong>GPS Normal</strong>"+
                    "<br />" + getResources().getString(R.string.loc_gpsnormal_info) +
                    "<br /><br />" +
                    "</p>" +
                    "<p>" +
                    "<strong>Non GPS<br /></strong>" + getResources().getString(R.string.loc_nongps_info)+
                    "</p>"+
                "</p>";
        } else {
            text += "<br /><br />" +
                    "</p>" +
                    "<p>" +
                    "<strong>GPS Normal</strong>" +
                    "<br />" + getResources().getString(R.string.loc_gpsnormal_info) +
                    "<br /><br />" +
                    "</p>" +
                    "<p>" +
                    "<strong>Non GPS<br /></strong>" + getResources().getString(R.string.loc_nongps_info) +
                    "</p>" +
                    "</p>";
        }

        // The flags argument of Html.fromHtml is available from Android N; older versions use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            text1.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } else
        {
            text1.setText(Html.fromHtml(text));
        }

        save = findViewById(R.id.save);
        save.setOnClickListener(this);

        spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);
        List<String> list = new ArrayList<String>();
        // GPS High stays listed when the saved setting is already "gps-high", even if enhanced GPS
        // is now off, so the saved choice can still be shown and selected.
        if ( worker.enableEnhancedGps() || Worker.getLocationSettingStr(this).contentEquals("gps-high") ) {
            list.add("GPS High");
            has_high = true;
        }
        // These labels must match the strings compared in onItemSelected exactly, or a choice
        // falls through to code 1.
        list.add("GPS Normal");
        list.add("Non GPS");
        list.add("Off");

        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // Select the saved location setting, shifted when "GPS High" is not listed
        int pos = worker.getLocationSetting(this);
        // Codes 0 to 3 line up with list positions when GPS High is present. Without it, code 1
        // (GPS Normal) becomes position 0 and code 3 (Off) becomes position 2.
        if (!has_high) {
            pos -= 1;
        }
        spinner.setSelection(pos);

        gotosettings = findViewById(R.id.gotosettings);
        gotosettings.setOnClickListener(this);
    }

    // When a spinner item changes
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // On selecting a spinner item
        String selected = parent.getItemAtPosition(pos).toString();
        Bugfender.d(BUGTAG, "Change location " + selected);
        // Labels map to codes as GPS High 0, Non GPS 2, Off 3, and anything else (GPS Normal) 1.
        // The setting is written here at selection time, not when save is pressed.
        if (selected.contentEquals("GPS High")) {
            worker.setLocationSetting(this,0);
        } else if (selected.contentEquals("Non GPS")) {
            worker.setLocationSetting(this,2);
        } else if (selected.contentEquals("Off")) {
            worker.setLocationSetting(this,3);
        } else {
            worker.setLocationSetting(this,1);
        }
    }

    // On clicking save button then close the screen
    @Override
    public void onClick(View v) {
        // Nothing is written here because onItemSelected has already stored the choice.
        if (v.getId() == R.id.save) {
            navigateUp();
        }
        // Open the system settings screen for this app
        if(v.getId() == R.id.gotosettings) {
            Bugfender.d(BUGTAG, "Go to Settings");
            // The app details page opens for the fixed package name in the URI, and getPackageName
            // is also passed as an extra.
            Uri packageUri = Uri.parse("package:com.peldetor.okalone");
            Intent goToSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            goToSettings.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            startActivity(goToSettings);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    public void navigateUp() {
        finish();
    }

    /**
     * Any menu item, including the up arrow, closes the screen, and the spinner choice is already
     * saved by then.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        navigateUp();
        return true;
    }

}
