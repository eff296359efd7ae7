/*
 * Settings screen for shake detection with three spinners: on or off, sensitivity, and whether to
 * sound an alarm. onCreate loads a Worker, fills each spinner and selects the entry that matches
 * the stored value. onItemSelected, shared by all three spinners, maps the chosen position back to
 * a value and saves it through the Worker at once. The save button and any toolbar menu item only
 * close the screen, because each choice is already stored when it is made.
 */
package com.peldetor.okalone;

import android.os.Bundle;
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

public class ShakeActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    Spinner use_spinner;
    Spinner alarm_spinner;
    Spinner sensitivity_spinner;
    Button save;
    Worker worker;
    TextView info;
    TextView alarm_text;
    TextView sensitivity_text;
    /**
     * Adapters in spinner order: dataAdapter for use, dataAdapter2 for alarm, dataAdapter3 for
     * sensitivity.
     */
    ArrayAdapter<String> dataAdapter;
    ArrayAdapter<String> dataAdapter2;
    ArrayAdapter<String> dataAdapter3;

    final String BUGTAG = "ShakeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bugfender.d(BUGTAG, "onCreate()");

        setContentView(R.layout.activity_shake);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.menulogo);
        toolbar.setTitle(getResources().getString(R.string.nav_shake));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        worker = new Worker();
        worker.load(this);

        use_spinner        = findViewById(R.id.use_spinner);
        sensitivity_spinner = findViewById(R.id.sensitivity_spinner);
        alarm_spinner      = findViewById(R.id.alarm_spinner);
        save               = findViewById(R.id.save);
        info               = findViewById(R.id.info);
        sensitivity_text   = findViewById(R.id.sensitivity_text);

        // This activity handles every spinner and the button, and tells them apart by view id.
        save.setOnClickListener(this);

        use_spinner.setOnItemSelectedListener(this);

        // Spinner Drop down elements
        List<String> values = new ArrayList<String>();
        // Position 0 means on and position 1 means off; onItemSelected relies on this order.
        values.add("Shake for Help " + getResources().getString(R.string.mandown_on));
        values.add("Shake for Help " + getResources().getString(R.string.mandown_off));

        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        use_spinner.setAdapter(dataAdapter);

        Bugfender.d(BUGTAG, "Shake for Help setting: " + worker.shake_use);

        // Setting the selection can also be reported to onItemSelected once the spinner is laid
        // out, which then saves the same value again.
        if (worker.shake_use == true)
            use_spinner.setSelection(0);
        else
            use_spinner.setSelection(1);

        // Sensitivity

        sensitivity_spinner.setOnItemSelectedListener(this);

        // Spinner Drop down elements
        List<String> values3 = new ArrayList<String>();
        // Positions 0, 1 and 2 map to Low, Medium and High, matching the strings stored in
        // onItemSelected.
        values3.add(getResources().getString(R.string.mandown_low));
        values3.add(getResources().getString(R.string.mandown_medium));
        values3.add(getResources().getString(R.string.mandown_high));

        // Creating adapter for spinner
        dataAdapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values3);

        // Drop down layout style - list view with radio button
        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        sensitivity_spinner.setAdapter(dataAdapter3);

        String sen = worker.shake_sensitivity;

        Bugfender.d(BUGTAG, "Shake sensitivity: " + sen);

        // Any stored value other than Low or High, such as Medium, shows Medium.
        if (sen.contentEquals("Low"))
            sensitivity_spinner.setSelection(0);
        else if (sen.contentEquals("High"))
            sensitivity_spinner.setSelection(2);
        else
            sensitivity_spinner.setSelection(1);

        // Play alarm
        alarm_spinner.setOnItemSelectedListener(this);

        // Spinner Drop down elements
        List<String> values2 = new ArrayList<String>();
        // Position 0 is discreet and position 1 plays the alarm; they are stored as false and
        // true.
        values2.add("Discreet - No Alarm");
        values2.add("Play Alarm");

        // Creating adapter for spinner
        dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values2);

        // Drop down layout style - list view with radio button
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        alarm_spinner.setAdapter(dataAdapter2);

        Boolean alarm = worker.shake_alarm;

        Bugfender.d(BUGTAG, "shake_alarm: " + alarm);

        if (alarm == true)
            alarm_spinner.setSelection(1);
        else
            alarm_spinner.setSelection(0);

    }

    /**
     * Routes by the spinner's id; each branch turns the position into a value and stores it right
     * away.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

        if(arg0.getId() == R.id.use_spinner) {
            worker.man_down_use.booleanValue();

            // Only position 0 turns shake detection on; any other position turns it off.
            Boolean use_shake = false;

            if (position == 0) use_shake = true;

            worker.setShakeUse(this, use_shake);

            Bugfender.d(BUGTAG, "Change use shake: " + use_shake);
        } else if(arg0.getId() == R.id.sensitivity_spinner) {

            // Starts at Low, so position 0 and any position beyond 2 store Low.
            String sens = "Low";

            if (position == 1) {
                sens = "Medium";
            }
            else
            if (position == 2) {
                sens = "High";
            }

            Bugfender.d(BUGTAG, "Change sensitivity: " + sens);

            worker.setShakeSensitivty(this, sens);
        } else
        if(arg0.getId() == R.id.alarm_spinner) {

            // Only position 1 stores true.
            Boolean alarm = false;

            if (position == 1) {
                alarm = true;
            }

            Bugfender.d(BUGTAG, "Change alarm shake: " + alarm);

            worker.setShakeAlarm(this, alarm);

        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only closes the screen, since the settings were saved on selection.
        if(id == R.id.save) {
            navigateUp();
        }
    }

    public void navigateUp() {
        finish();
    }

    /**
     * Any menu item, including the Up arrow, closes the screen and reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

}
