/*
 * Lets a worker who is on shift pick a High Risk duration or cancel an active one, then reports
 * the chosen deadline to the server. onCreate copies the saved Worker state into fields and calls
 * updateTimeString. That method decides which buttons to show from three things: whether the
 * worker is working, whether a deadline is active, and how many minutes are left until check-in. A
 * button press reaches sendHighRisk or cancelHighRisk, which store the pending deadline in
 * temp_high_risk_time, show a progress dialog and start tryHighRisk. On a recognised server reply
 * the task saves the deadline into Worker, refreshes the buttons and closes the screen; otherwise
 * it shows a NoInternet dialog.
 */
package com.peldetor.okalone;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bugfender.sdk.Bugfender;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**HighRiskActivity
 *
 * Screen to configure High Risk mode
 *
 */

public class HighRiskActivity extends AppCompatActivity implements View.OnClickListener {

    final String BUGTAG = "HighRiskActivity";
    /**
     * Shown by sendHighRisk or cancelHighRisk and dismissed in tryHighRisk.onPostExecute, so it
     * must be assigned before the task is started.
     */
    ProgressDialog progDailog;
    Button highrisk5, highrisk10, highrisk20, highrisk30, highrisk40, highrisk50, highrisk60, highrisk90, highrisk120, highrisk150, highrisk180, highrisk210, highrisk240, highrisk270, highrisk300, cancelhighrisk;
    TextView info;
    String worker_id = "";
    /**
     * Times here are whole seconds since the Unix epoch. temp_high_risk_time holds the deadline
     * being sent until tryHighRisk succeeds and copies it into high_risk_time.
     */
    long high_risk_time = 0 , temp_high_risk_time = 0, last_checkin = 0;
    long last_update;
    boolean working;
    Worker worker;

    // Create the activity from "activity_high_risk.xml" layout file
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bugfender.d(BUGTAG, "onCreate()");
        setContentView(R.layout.activity_high_risk);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setLogo(R.drawable.menulogo);
        myToolbar.setTitle(getResources().getString(R.string.nav_highrisk));
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        highrisk5 = findViewById(R.id.highrisk5);
        highrisk5.setOnClickListener(this);
        highrisk10 = findViewById(R.id.highrisk10);
        highrisk10.setOnClickListener(this);
        highrisk20 = findViewById(R.id.highrisk20);
        highrisk20.setOnClickListener(this);
        highrisk30 = findViewById(R.id.highrisk30);
        highrisk30.setOnClickListener(this);
        highrisk40 = findViewById(R.id.highrisk40);
        highrisk40.setOnClickListener(this);
        highrisk50 = findViewById(R.id.highrisk50);
        highrisk50.setOnClickListener(this);
        highrisk60 = findViewById(R.id.highrisk60);
        highrisk60.setOnClickListener(this);
        highrisk90 = findViewById(R.id.highrisk90);
        highrisk90.setOnClickListener(this);
        highrisk120 = findViewById(R.id.highrisk120);
        highrisk120.setOnClickListener(this);
        highrisk150 = findViewById(R.id.highrisk150);
        highrisk150.setOnClickListener(this);
        highrisk180 = findViewById(R.id.highrisk180);
        highrisk180.setOnClickListener(this);
        highrisk210 = findViewById(R.id.highrisk210);
        highrisk210.setOnClickListener(this);
        highrisk240 = findViewById(R.id.highrisk240);
        highrisk240.setOnClickListener(this);
        highrisk270 = findViewById(R.id.highrisk270);
        highrisk270.setOnClickListener(this);
        highrisk300 = findViewById(R.id.highrisk300);
        highrisk300.setOnClickListener(this);
        cancelhighrisk = findViewById(R.id.cancelhighrisk);
        cancelhighrisk.setOnClickListener(this);

        info = findViewById(R.id.info);
        getSharedPreferences("Settings", MODE_PRIVATE);

        // State is read from the saved Worker here, and these fields are set again only after a
        // successful request in tryHighRisk.onPostExecute.
        worker = new Worker();
        worker.load(this);
        worker_id = String.valueOf(worker.worker_id);
        high_risk_time  = worker.high_risk_time;
        last_checkin = worker.last_checkin;
        working = worker.working;
        last_update = worker.last_update;
        // Must run after every button field has been looked up, because it changes their
        // visibility.
        updateTimeString();
    }

    // If currently working, then display the current High Risk time or the different duration options
    public void updateTimeString() {
        if(working ==true) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long current_time = c.getTimeInMillis() / 1000;
            // A deadline counts as active only if it lies within five hours (18000 s) either side
            // of now and is later than the last check-in. For example, with now at 1,000,000, a
            // deadline of 1,000,600 and last_checkin of 999,000, only the cancel button is shown;
            // a deadline of 0 left by cancelling falls outside the window.
            if(high_risk_time > current_time - (5* 60 * 60) && high_risk_time < current_time + (5 * 60 * 60) && high_risk_time > last_checkin) {
                    Bugfender.d(BUGTAG, "High risk due " + getRiskTime());
                    cancelhighrisk.setVisibility(View.VISIBLE);
                    highrisk5.setVisibility(View.GONE);
                    highrisk10.setVisibility(View.GONE);
                    highrisk20.setVisibility(View.GONE);
                    highrisk30.setVisibility(View.GONE);
                    highrisk40.setVisibility(View.GONE);
                    highrisk50.setVisibility(View.GONE);
                    highrisk60.setVisibility(View.GONE);
                    highrisk90.setVisibility(View.GONE);
                    highrisk120.setVisibility(View.GONE);
                    highrisk150.setVisibility(View.GONE);
                    highrisk180.setVisibility(View.GONE);
                    highrisk210.setVisibility(View.GONE);
                    highrisk240.setVisibility(View.GONE);
                    highrisk270.setVisibility(View.GONE);
                    highrisk300.setVisibility(View.GONE);
            } else {
                // Work out how many minutes until check in and hide options that are longer
                cancelhighrisk.setVisibility(View.GONE);
                c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                current_time = c.getTimeInMillis() / 1000;
                // getCheckInSecs is divided by 60 so each threshold below compares minutes, and
                // integer division drops any leftover seconds.
                long remaining_time = worker.getCheckInSecs() / 60;
                Bugfender.d(BUGTAG, "Mins to check in " + remaining_time);
                // The checks are cumulative and only hide buttons, never show them, so a duration
                // stays visible only when it fits before check-in. With 45 minutes left, 300 down
                // to 50 are hidden and 5, 10, 20, 30 and 40 remain.
                if(remaining_time < 300) {
                    // Hide option
                    highrisk300.setVisibility(View.GONE);
                }
                if(remaining_time < 270) {
                    // Hide option
                    highrisk270.setVisibility(View.GONE);
                }
                if(remaining_time < 240) {
                    // Hide option
                    highrisk240.setVisibility(View.GONE);
                }
                if(remaining_time < 210) {
                    // Hide option
                    highrisk210.setVisibility(View.GONE);
                }
                if(remaining_time < 180) {
                    // Hide option
                    highrisk180.setVisibility(View.GONE);
                }
                if(remaining_time < 150) {
                    // Hide option
                    highrisk150.setVisibility(View.GONE);
                }
                if(remaining_time < 120) {
                    // Hide option
                    highrisk120.setVisibility(View.GONE);
                }
                if(remaining_time < 90) {
                    // Hide option
                    highrisk90.setVisibility(View.GONE);
                }
                if(remaining_time < 60) {
                    // Hide option
                    highrisk60.setVisibility(View.GONE);
                }
                if(remaining_time < 50) {
                    // Hide option
                    highrisk50.setVisibility(View.GONE);
                }
                if(remaining_time < 40) {
                    // Hide option
                    highrisk40.setVisibility(View.GONE);
                }
                if(remaining_time < 30) {
                    // Hide option
                    highrisk30.setVisibility(View.GONE);
                }
                if(remaining_time < 20) {
                    // Hide option
                    highrisk20.setVisibility(View.GONE);
                }
                if(remaining_time < 10) {
                    // Hide option
                    highrisk10.setVisibility(View.GONE);
                }
                // Below 5 minutes every duration is hidden and, since cancel was also hidden
                // above, no option is left on screen.
                if(remaining_time < 5) {
                    // Hide option
                    highrisk5.setVisibility(View.GONE);
                }
            }
        } else {
            // Not working
            Bugfender.d(BUGTAG, "Not working");
            // When not working, every button is hidden and the info text explains why.
            highrisk5.setVisibility(View.GONE);
            highrisk10.setVisibility(View.GONE);
            highrisk20.setVisibility(View.GONE);
            highrisk30.setVisibility(View.GONE);
            highrisk40.setVisibility(View.GONE);
            highrisk50.setVisibility(View.GONE);
            highrisk60.setVisibility(View.GONE);
            highrisk90.setVisibility(View.GONE);
            highrisk120.setVisibility(View.GONE);
            highrisk150.setVisibility(View.GONE);
            highrisk180.setVisibility(View.GONE);
            highrisk210.setVisibility(View.GONE);
            highrisk240.setVisibility(View.GONE);
            highrisk270.setVisibility(View.GONE);
            highrisk300.setVisibility(View.GONE);
            cancelhighrisk.setVisibility(View.GONE);
            info.setText(getResources().getString(R.string.highrisk_not_working));
        }
    }

    // Format the High Risk duration to be hours and minutes
    private String getRiskTime() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long current_time = c.getTimeInMillis() / 1000;
        long risk_time = 0;
        // The absolute gap between the deadline and now is used, so past and future deadlines
        // format the same way. Adding 30 seconds makes the minute count round to the nearest
        // minute instead of down.
        if ( this.high_risk_time < current_time )
        {
            risk_time = (current_time - this.high_risk_time) + 30;
        } else {
            risk_time = (this.high_risk_time - current_time) + 30;
        }
        // risk_time / 3600 is already integer division, so Math.floor only converts the truncated
        // value. For a 5,430 s gap, the +30 gives 5,460, hours is 1 and mins is (5,460 - 3,600) /
        // 60 = 31, producing "1 hour 31 mins ".
        int hours = (int)Math.floor(risk_time / (60*60));
        int mins = (int)Math.floor((risk_time - (hours*60*60)) / 60);
        if ( risk_time < 0 )
        {
            hours = hours * -1;
            mins = mins * -1;
        }
        String returnval = "";
        if ( hours > 1 )
        {
            returnval = hours + " hours ";
        } else if ( hours > 0 )
        {
            returnval = hours + " hour ";
        }
        // Zero parts are left out and each part keeps a trailing space. A gap under 30 seconds
        // therefore yields an empty string, and a whole number of hours yields no minutes part.
        if ( mins > 0 )
        {
            returnval += mins + " mins ";
        }
        return returnval;
    }

    // Handle clicks of the different High Risk duration submission times or cancel
    @Override
    public void onClick(View v) {
        Bugfender.d(BUGTAG, "Button Clicked");
        // Each button id maps to its duration in minutes. The checks are independent ifs rather
        // than else-ifs.
        if (v.getId() == R.id.highrisk5) {
            this.sendHighRisk(5);
        }
        if (v.getId() == R.id.highrisk10) {
            this.sendHighRisk(10);
        }
        if (v.getId() == R.id.highrisk20) {
            this.sendHighRisk(20);
        }
        if (v.getId() == R.id.highrisk30) {
            this.sendHighRisk(30);
        }
        if (v.getId() == R.id.highrisk40) {
            this.sendHighRisk(40);
        }
        if (v.getId() == R.id.highrisk50) {
            this.sendHighRisk(50);
        }
        if (v.getId() == R.id.highrisk60) {
            this.sendHighRisk(60);
        }
        if (v.getId() == R.id.highrisk90) {
            this.sendHighRisk(90);
        }
        if (v.getId() == R.id.highrisk120) {
            this.sendHighRisk(120);
        }
        if (v.getId() == R.id.highrisk150) {
            this.sendHighRisk(150);
        }
        if (v.getId() == R.id.highrisk180) {
            this.sendHighRisk(180);
        }
        if (v.getId() == R.id.highrisk210) {
            this.sendHighRisk(210);
        }
        if (v.getId() == R.id.highrisk240) {
            this.sendHighRisk(240);
        }
        if (v.getId() == R.id.highrisk270) {
            this.sendHighRisk(270);
        }
        if (v.getId() == R.id.highrisk300) {
            this.sendHighRisk(300);
        }
        if (v.getId() == R.id.cancelhighrisk) {
            this.cancelHighRisk();
        }
    }

    public void cancelHighRisk() {
        Bugfender.d(BUGTAG, "Cancel High Risk");
        progDailog = ProgressDialog.show(this, getResources().getString(R.string.highrisk_cancelling) , getResources().getString(R.string.msg_wait), true);
        // A deadline of 0 is sent and, on success, saved, which puts it outside the active window
        // checked in updateTimeString.
        this.temp_high_risk_time = 0;
        new tryHighRisk().execute(worker_id, String.valueOf(0), String.valueOf(0));
    }

    public void sendHighRisk(int minutes) {
        Bugfender.d(BUGTAG, "Set High Risk");
        progDailog = ProgressDialog.show(this, getResources().getString(R.string.highrisk_sending) , getResources().getString(R.string.msg_wait), true);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long current_time = c.getTimeInMillis() / 1000;
        // For a 30 minute choice with now at 1,000,000, the deadline is 1,001,800. It is kept in
        // the field because onPostExecute reads it after the request returns.
        this.temp_high_risk_time = current_time + (minutes * 60);
        new tryHighRisk().execute(worker_id, String.valueOf(temp_high_risk_time), String.valueOf(minutes));
    }

    // Apply the high risk duration
    private class tryHighRisk extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String worker_id = params[0];
            String high_risk_time = params[1];
            String risk_time = params[2];
            Bugfender.d(BUGTAG, "Regular high risk " + high_risk_time);
            // Only the deadline is posted, under the key "time", with the worker's token in the
            // query string. The reply from postUrlStringRetry is logged and passed to
            // onPostExecute.
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("time", high_risk_time);
            String response = Util.postUrlStringRetry("status/highrisk?token=" + worker.token, data);
            Bugfender.d(BUGTAG, response);
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Any reply containing "done" or "status" is taken as success. Both the saved Worker
            // and this activity's fields are updated, the last check-in and last update are reset
            // to now, and the screen closes.
            progDailog.dismiss();
            if ( result.contains("done") || result.contains("status") ) {
                worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                worker.last_checkin = worker.last_update;
                worker.high_risk_time = temp_high_risk_time;
                worker.high_risk = true;
                worker.save(HighRiskActivity.this);
                high_risk_time = temp_high_risk_time;
                updateTimeString();
                navigateUp();
            } else {
                // On failure nothing is saved and the activity stays open behind a dialog carrying
                // the "riskfail" action.
                NoInternet noInternet = new NoInternet();
                noInternet.message = "We cannot connect to the network to update the High Risk Check In right now.";
                noInternet.title = "Cannot Update High Risk Check In";
                noInternet.button = "";
                noInternet.c = HighRiskActivity.this;
                noInternet.action = "riskfail";
                noInternet.show(getFragmentManager(), "Internet Error");
            }
        }
    }

    public void navigateUp() {
        finish();
    }

    /**
     * Every menu item, including the toolbar up arrow enabled in onCreate, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        navigateUp();
        return true;
    }

}
