/*
 * Screen for turning drive mode on or off with a two-item spinner. It loads the Worker, shows an
 * explanation of the mode, and preselects item 1 when drive mode is already on. Each selection is
 * saved at once through setIsDriveModeOn and also sets the drive-mode notice flag. The save button
 * and every menu item only close the screen.
 */
package com.peldetor.okalone;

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

public class DriveModeActivity extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener, View.OnClickListener{
    final String BUGTAG = "DriveModeActivity";
    Spinner spinner;
    Button save;
    TextView text1;
    ArrayAdapter<String> dataAdapter;
    Worker worker;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bugfender.d(BUGTAG, "onCreate()");
        setContentView(R.layout.activity_drive_mode);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.menulogo);
        toolbar.setTitle(this.getResources().getString(R.string.nav_drive_mode));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        text1 = findViewById(R.id.text1);
        // The flag-taking Html.fromHtml exists only from Android 7 (N); older releases get the
        // one-argument form with the same text.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text1.setText(Html.fromHtml("<br/><p><strong>What is Drive Mode?</strong><br/>If drive mode is turned on and you are driving then the app will assume you are safe and automatically check you in</p>", Html.FROM_HTML_MODE_COMPACT));

        } else {
            text1.setText(Html.fromHtml("<br/><p><strong>What is Drive Mode?</strong><br/>If drive mode is turned on and you are driving then the app will assume you are safe and automatically check you in</p>"));
        }

        worker = new Worker();
        worker.load(this);
        // DRIVE MODE
        save = findViewById(R.id.save);
        save.setOnClickListener(this);

        spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);
        List<String> categories = new ArrayList<String>();
        categories.add("Drive Mode Off");
        categories.add("Drive Mode On");

        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        // Index 0 is Drive Mode Off and 1 is Drive Mode On, so the order of the list above must
        // stay in step with this mapping and with onItemSelected.
        int driveOn = 0;
        if(worker.isDriveModeOn(this)) {
            driveOn = 1;
        }
        spinner.setSelection( driveOn);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // On selecting a spinner item
        Bugfender.d(BUGTAG, "Change drive mode " + position);
        // Any position other than 1 is saved as off.
        boolean driveModeOn = false;
        if(position == 1) {
            driveModeOn = true;
        }
        worker.setIsDriveModeOn( driveModeOn, this);
        // The notice flag is set to true on every selection, whichever state is picked.
        worker.setDriveModeShowNotice( true, this);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            // Changes are saved as soon as they are selected, so save only closes the screen.
            this.navigateUp();
        }
    }

    public void navigateUp() {
        finish();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
