/*
 * Lets a worker start, extend, complete or cancel a timed activity, keeping the state in the
 * Worker loaded from storage and syncing it with a server through Util.postUrlStringRetry.
 * onCreate loads the Worker, wires four buttons and two spinners, fills the spinners and calls
 * setLayout, which shows either the new-activity form or the live-activity controls depending on
 * worker.activity_active. After Util.isOnline passes, each button opens the shared progress dialog
 * and runs one AsyncTask that posts to an activity endpoint with worker.token. That task's
 * onPostExecute dismisses the dialog, copies the reply into the Worker, saves it, refreshes the
 * layout and finishes the screen. An exception before worker.save, or no connectivity, leads to
 * timedActivityFail's dialog instead.
 */
package com.peldetor.okalone;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bugfender.sdk.Bugfender;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and spinner-selection listener, so onClick and onItemSelected branch on
 * view ids.
 */
public class TimedActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * One progress dialog reference shared by every server task: it is set by whichever click
     * starts a task and dismissed in that task's onPostExecute.
     */
    ProgressDialog progDailog;
    final String BUGTAG = "TimedActivity";
    /**
     * Holds the stored worker state and token; it is loaded in onCreate and written back with save
     * after each successful server reply.
     */
    Worker worker;
    Button timedCreateButton;
    Button timedCompleteButton;
    Button timedCancelButton;
    Button timedExtendButton;

    /**
     * Index 0 of both spinners is an empty label meaning no choice; sendActivity and
     * onItemSelected rely on that.
     */
    Spinner spinnerMinutes;
    ArrayAdapter<String> minutesAdapter;
    Spinner spinnerEndtime;
    ArrayAdapter<String> endtimeAdapter;
    EditText timedName;

    TextView timedInfo;
    TextView spinnerMinutesTitle;
    TextView spinnerEndtimeTitle;
    TextView timedProgressTitle;
    TextView timedProgressStart;
    TextView timedProgressEnd;

    /**
     * Containers for the form and the live controls; setLayout makes exactly one of them visible.
     */
    ConstraintLayout newActivityLayout;
    ConstraintLayout liveActivityLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bugfender.d(BUGTAG, "onCreate()");
                setContentView(R.layout.activity_timed);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setLogo(R.drawable.menulogo);
        myToolbar.setTitle("Timed Activity");
        // Up presses arrive in onOptionsItemSelected, which finishes the screen.
        setSupportActionBar(myToolbar);
        // get a support ActionBar corresponding to this toolbar...
        ActionBar ab = getSupportActionBar();
        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);

        timedInfo = findViewById(R.id.timedInfo);
        timedName = findViewById(R.id.timedName);

        spinnerMinutesTitle = findViewById(R.id.spinnerMinutesTitle);
        spinnerEndtimeTitle = findViewById(R.id.spinnerEndtimeTitle);

        timedProgressTitle = findViewById(R.id.timedProgressTitle);
        timedProgressStart = findViewById(R.id.timedProgressStart);
        timedProgressEnd = findViewById(R.id.timedProgressEnd);

        newActivityLayout = findViewById(R.id.constraintLayout);
        liveActivityLayout = findViewById(R.id.constraintLayout2);

        worker = new Worker();
        // The Worker must be loaded before setLayout reads activity_active at the end of onCreate
        // and before any task reads worker.token.
        worker.load(this);

        timedCreateButton = findViewById(R.id.timedCreateButton);
        // Set its onClick listener (since we implement View.OnClickListener)
        timedCreateButton.setOnClickListener(this);
        timedCompleteButton = findViewById(R.id.timedCompleteButton);
        timedCompleteButton.setOnClickListener(this);
        timedCancelButton = findViewById(R.id.timedCancelButton);
        timedCancelButton.setOnClickListener(this);
        timedExtendButton = findViewById(R.id.timedExtendButton);
        timedExtendButton.setOnClickListener(this);

        spinnerMinutes = findViewById(R.id.spinnerMinutes);
        spinnerMinutes.setOnItemSelectedListener(this);
        // Duration labels are sent to the server exactly as shown, e.g. "2.5 hrs", and the empty
        // first entry means no duration chosen.
        List<String> minutesList = new ArrayList<>();
        minutesList.add("");
        minutesList.add("10 mins");
        minutesList.add("15 mins");
        minutesList.add("20 mins");
        minutesList.add("30 mins");
        minutesList.add("45 mins");
        minutesList.add("60 mins");
        minutesList.add("75 mins");
        minutesList.add("90 mins");
        minutesList.add("2 hrs");
        minutesList.add("2.5 hrs");
        minutesList.add("3 hrs");
        minutesList.add("3.5 hrs");
        minutesList.add("4 hrs");
        minutesList.add("4.5 hrs");
        minutesList.add("5 hrs");
        minutesList.add("5.5 hrs");
        minutesList.add("6 hrs");
        minutesList.add("6.5 hrs");
        minutesList.add("7 hrs");
        minutesList.add("7.5 hrs");
        minutesList.add("8 hrs");
        minutesList.add("8.5 hrs");
        minutesList.add("9 hrs");
        minutesList.add("9.5 hrs");
        minutesList.add("10 hrs");

        // Create an ArrayAdapter using the string array and a default spinner layout
        minutesAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, minutesList);
        minutesAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spinnerMinutes.setAdapter(minutesAdapter);

        spinnerEndtime = findViewById(R.id.spinnerEndtime);
        spinnerEndtime.setOnItemSelectedListener(this);
        // Spinner Drop down elements
        List<String> endtimeList = new ArrayList<>();
        endtimeList.add("");

        // java.time exists only from API level 26, so older devices get a fixed list of clock
        // times instead of times counted from now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Next 20 half-hour slots, starting from the half hour after the next one
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long timeNowSeconds = now.getTimeInMillis()/1000;
            // timeNowSeconds/60/30 is long division, so this is the whole number of half hours
            // since the epoch, rounded down before ceil sees it.
            Double halfHoursSinceEpoch = Math.ceil(Math.abs(timeNowSeconds/60/30));
            // Steps one half hour past the start of the current slot and converts to milliseconds,
            // giving the next half-hour boundary. Example: 3,700 s after the epoch gives 3700/60 =
            // 61, 61/30 = 2, then 60 * (30*2 + 30) * 1000 = 5,400,000 ms, which is 1:30 after the
            // epoch.
            long endCounter = (long) ((60 * ((30 * halfHoursSinceEpoch) + 30)) * 1000);

            // Labels are 12-hour clock text such as "1:30 PM", and that exact text is what gets
            // sent as end_time.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("h:mm a");

            // Twenty slots half an hour apart cover the next ten hours.
            for (int c = 0; c < 20; c++) {
                // Boundaries are counted in UTC milliseconds, but each label is rendered in the
                // device's default zone.
                String endTimeLabel = LocalDateTime.ofInstant(Instant.ofEpochMilli(endCounter),
                        TimeZone.getDefault().toZoneId()).format(dtf);
                endtimeList.add(endTimeLabel);
                // 1,800,000 ms is one half hour.
                endCounter += (60 * 30) * 1000;
            }
        } else {
            // Fixed list of times for older Android versions
            endtimeList.add("08:00 AM");
            endtimeList.add("08:30 AM");
            endtimeList.add("09:00 AM");
            endtimeList.add("09:30 AM");
            endtimeList.add("10:00 AM");
            endtimeList.add("10:30 AM");
            endtimeList.add("11:00 AM");
            endtimeList.add("11:30 AM");
            endtimeList.add("12:00 PM");
            endtimeList.add("12:30 PM");
            endtimeList.add("01:00 PM");
            endtimeList.add("01:30 PM");
            endtimeList.add("02:00 PM");
            endtimeList.add("02:30 PM");
            endtimeList.add("03:00 PM");
            endtimeList.add("03:30 PM");
            endtimeList.add("04:00 PM");
            endtimeList.add("04:30 PM");
            endtimeList.add("05:00 PM");
            endtimeList.add("05:30 PM");
            endtimeList.add("06:00 PM");
            endtimeList.add("06:30 PM");
            endtimeList.add("07:00 PM");
            endtimeList.add("07:30 PM");
            endtimeList.add("08:00 PM");
            endtimeList.add("08:30 PM");
            endtimeList.add("09:00 PM");
            endtimeList.add("09:30 PM");
            endtimeList.add("10:00 PM");
            endtimeList.add("10:30 PM");
            endtimeList.add("11:00 PM");
            endtimeList.add("11:30 PM");
            endtimeList.add("00:00 AM");
            endtimeList.add("00:30 AM");
            endtimeList.add("01:00 AM");
            endtimeList.add("01:30 AM");
            endtimeList.add("02:00 AM");
            endtimeList.add("02:30 AM");
            endtimeList.add("03:00 AM");
            endtimeList.add("03:30 AM");
            endtimeList.add("04:00 AM");
            endtimeList.add("04:30 AM");
            endtimeList.add("05:00 AM");
            endtimeList.add("05:30 AM");
            endtimeList.add("06:00 AM");
            endtimeList.add("06:30 AM");
            endtimeList.add("07:00 AM");
            endtimeList.add("07:30 AM");
        }

        // Creating adapter for spinner
        endtimeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, endtimeList);
        endtimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerEndtime.setAdapter(endtimeAdapter);

        // Shows the form or the live controls according to the Worker just loaded.
        setLayout();
    }



    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        String chosenItem = parent.getItemAtPosition(position).toString();

        Bugfender.d(BUGTAG, "Chosen ID: " + v.getId());
        Bugfender.d(BUGTAG, "Chosen Item: " + chosenItem);
        // Length and end time are exclusive: choosing one clears the other
        if (position > 0) {
            // Resetting the other spinner to index 0 fires onItemSelected again with position 0,
            // which the position check ignores, so the two spinners do not keep clearing each
            // other.
            if (parent.getId() == R.id.spinnerMinutes) {
                spinnerEndtime.setSelection(0);
            }
            if (parent.getId() == R.id.spinnerEndtime) {
                spinnerMinutes.setSelection(0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }


    @Override
    public void onClick(View v) {
        // Test for connectivity
        Boolean canConnect = Util.isOnline(this);
        // All four server actions depend on the same connectivity check; an offline click only
        // shows the failure dialog.
        if (canConnect) {
            // Create goes through sendActivity, which validates the form and opens the progress
            // dialog itself; the other three open it here.
            if (v.getId() == R.id.timedCreateButton) {
                Bugfender.d(BUGTAG, "Created Timed Activity");
                sendActivity();
            }
            if (v.getId() == R.id.timedCompleteButton) {
                Bugfender.d(BUGTAG, "Completed Timed Activity");
                progDailog = ProgressDialog.show(this, getResources().getString(R.string.timed_activity_sending), getResources().getString(R.string.msg_wait), true);
                // execute returns at once; the dialog stays up until the task's onPostExecute
                // dismisses it.
                new TimedActivity.tryCompleteActivity().execute();
            }
            if (v.getId() == R.id.timedExtendButton) {
                Bugfender.d(BUGTAG, "Extended Timed Activity");
                progDailog = ProgressDialog.show(this, getResources().getString(R.string.timed_activity_sending), getResources().getString(R.string.msg_wait), true);
                new TimedActivity.tryExtendActivity().execute();
            }
            if (v.getId() == R.id.timedCancelButton) {
                Bugfender.d(BUGTAG, "Cancelled Timed Activity");
                progDailog = ProgressDialog.show(this, getResources().getString(R.string.timed_activity_sending), getResources().getString(R.string.msg_wait), true);
                new TimedActivity.tryCancelActivity().execute();
            }
        } else {
            // No Internet
            timedActivityFail();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any menu item, not only the Up arrow, finishes the screen, since no item id is checked.
        navigateUp();
        return true;
    }

    /**
     * Create button clicked
     */
    public void sendActivity() {
        Bugfender.d(BUGTAG, "sendActivity");

        // An empty name, or two empty spinner labels (both at index 0), fails validation and shows
        // a NoInternet dialog tagged formerror instead of contacting the server.
        String newname = timedName.getText().toString();
        String newminutes = spinnerMinutes.getSelectedItem().toString();
        String newendtime = spinnerEndtime.getSelectedItem().toString();

        if (newname.contentEquals("")) {
            // NoInternet also serves as the form-error dialog; the formerror action and empty
            // button text set it apart from the connection failure.
            NoInternet newFragment = new NoInternet();
            newFragment.message = "An activity name is required to start a Timed Activity.";
            newFragment.title = "Please enter an Activity Name";
            newFragment.button = "";
            newFragment.c = this;
            newFragment.action = "formerror";
            newFragment.show(getFragmentManager(), "Form Error");
        } else {
            // Either a duration or an end time is enough; onItemSelected keeps at most one of them
            // non-empty.
            if ((newminutes.contentEquals("")) && (newendtime.contentEquals(""))) {
                NoInternet newFragment = new NoInternet();
                newFragment.message = "An activity length or end time is required to start a timed activity.";
                newFragment.title = "Please choose an activity length or end time";
                newFragment.button = "";
                newFragment.c = this;
                newFragment.action = "formerror";
                newFragment.show(getFragmentManager(), "Form Error");
            } else {
                progDailog = ProgressDialog.show(this, getResources().getString(R.string.timed_activity_sending), getResources().getString(R.string.msg_wait), true);
                // The parameter order name, minutes, end time matches how doInBackground reads
                // v[0], v[1] and v[2].
                new TimedActivity.tryStartTimedActivity().execute(newname, newminutes, newendtime);
            }
        }
    }


    /**
     * Back to previous activity
     */
    public void navigateUp() {
        // Finishing returns to the previous screen; it runs after each successful task as well as
        // from the menu.
        this.finish();
    }

    /**
     * Activity Create Task
     */
    private class tryStartTimedActivity extends AsyncTask<String, Integer, String> {
        // Do the long-running work in here
        protected String doInBackground(String... v) {
            // Runs off the UI thread, so it works only from its arguments and worker.token, not
            // the views.
            String newname = v[0];
            String newminutes = v[1];
            String newendtime = v[2];

            Bugfender.d(BUGTAG, "Timed Activity / " + newname + " / " + newminutes + " / " + newendtime);

            // The request body is a map holding one activity JSON object; the token travels in the
            // query string.
            Map tryActivity = new LinkedHashMap<>();
            JSONObject activity = new JSONObject();
            try {
                activity.put("name", newname);
                // Only one of minutes and end_time is sent; if a duration label is non-empty it
                // wins and end_time is left out.
                if (!newminutes.contentEquals("")) {
                    activity.put("minutes", newminutes);
                } else {
                    activity.put("end_time", newendtime);
                }
                tryActivity.put("activity", activity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Whatever string comes back, including an error body, is passed on to onPostExecute
            // for parsing.
            String result = Util.postUrlStringRetry("activity/create?token=" + worker.token, tryActivity);
            Bugfender.d(BUGTAG, "Returned" + result);
            return result;
        }

        // This is called each time you call publishProgress()
        protected void onProgressUpdate(Integer... progress) {

        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so it may update the Worker, views and dialogs.
            progDailog.dismiss();
            Bugfender.d(BUGTAG, result);

            try {
                // A reply that is not JSON, lacks an activity object or misses any key read below
                // throws into the catch before worker.save, so nothing new is saved.
                JSONObject response = new JSONObject(result); // whole response
                JSONObject activity = response.getJSONObject("activity");
                worker.activity_name = activity.getString("name");
                // The duration and end-time labels are copied from the spinners as chosen, while
                // the name, end_at_unix and local times come from the server reply.
                worker.activity_minutes = spinnerMinutes.getSelectedItem().toString();
                worker.activity_end_time = spinnerEndtime.getSelectedItem().toString();
                worker.activity_end_at_unix = activity.getLong("end_at_unix");
                worker.activity_start_at_local = activity.getString("start_at_local");
                worker.activity_end_at_local = activity.getString("end_at_local");
                // last_update is Unix seconds taken from the current UTC time.
                Calendar myTimeNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long timeNowSeconds = myTimeNow.getTimeInMillis()/1000;
                worker.last_update = timeNowSeconds;
                // Marks a fresh live activity: active, neither completed nor cancelled, with
                // high-risk state cleared.
                worker.working = true;
                worker.activity_active = true;
                worker.activity_completed = false;
                worker.activity_cancelled = false;
                worker.high_risk_time = 0;
                worker.high_risk = false;
                // Saving before setLayout and navigateUp keeps the new state even though the
                // screen closes straight after.
                worker.save(TimedActivity.this);
                // getCheckInSecs is only logged here, cast to int.
                Bugfender.d(BUGTAG, "Check In Due " + (int) worker.getCheckInSecs());
                setLayout();
                navigateUp();
            } catch (Exception e) {
                Bugfender.w(BUGTAG, "Timed Activity Create Failed");
                Bugfender.e(BUGTAG, e.getMessage());
                timedActivityFail();
                progDailog.dismiss();
            }
        }
    }

    /**
     * Activity Extend Task
     */
    private class tryExtendActivity extends AsyncTask<String, Integer, String> {
        // Do the long-running work in here
        protected String doInBackground(String... v) {
            Bugfender.d(BUGTAG, "Extend Timed Activity ");

            Map tryActivity = new LinkedHashMap<>();
            JSONObject activity = new JSONObject();
            try {
                // The fixed value 10 is sent on every extend; the screen offers no choice of
                // amount.
                activity.put("extend", 10);
                tryActivity.put("activity", activity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Posts to activity/extend with the same token; the reply is parsed like the create
            // reply.
            String result = Util.postUrlStringRetry("activity/extend?token=" + worker.token, tryActivity);
            Bugfender.d(BUGTAG, "Returned" + result);
            return result;
        }

        // This is called each time you call publishProgress()
        protected void onProgressUpdate(Integer... progress) {

        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(String result) {
            progDailog.dismiss();
            Bugfender.d(BUGTAG, result);

            try {
                JSONObject response = new JSONObject(result); // whole response
                JSONObject activity = response.getJSONObject("activity");
                worker.activity_name = activity.getString("name");
                // Unlike create, minutes is read from the reply, and activity_end_time is left as
                // it was.
                worker.activity_minutes = activity.getString("minutes");
                worker.activity_end_at_unix = activity.getLong("end_at_unix");
                worker.activity_start_at_local = activity.getString("start_at_local");
                worker.activity_end_at_local = activity.getString("end_at_local");
                Calendar myTimeNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long timeNowSeconds = myTimeNow.getTimeInMillis()/1000;
                worker.last_update = timeNowSeconds;
                // Resets the same flags as create, so an extended activity is live again with
                // high-risk state cleared.
                worker.working = true;
                worker.activity_active = true;
                worker.activity_completed = false;
                worker.activity_cancelled = false;
                worker.high_risk_time = 0;
                worker.high_risk = false;
                worker.save(TimedActivity.this);
                Bugfender.d(BUGTAG, "Last Update " + worker.last_update);
                Bugfender.d(BUGTAG, "Check In Due " + (int) worker.getCheckInSecs());
                setLayout();
                navigateUp();
            } catch (Exception e) {
                Bugfender.w(BUGTAG, "Timed Activity Extend Failed");
                Bugfender.e(BUGTAG, e.getMessage());
                timedActivityFail();
                progDailog.dismiss();
            }
        }
    }

    /**
     * Activity Complete Task
     */
    private class tryCompleteActivity extends AsyncTask<String, Integer, String> {
        // Do the long-running work in here
        protected String doInBackground(String... v) {
            Bugfender.d(BUGTAG, "Complete Timed Activity ");

            // An empty map is posted; the endpoint and token alone say which action is wanted.
            Map tryActivity = new LinkedHashMap<>();
            String result = Util.postUrlStringRetry("activity/complete?token=" + worker.token, tryActivity);
            Bugfender.d(BUGTAG, "Returned" + result);
            return result;
        }

        // This is called each time you call publishProgress()
        protected void onProgressUpdate(Integer... progress) {

        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(String result) {
            progDailog.dismiss();
            Bugfender.d(BUGTAG, result);

            try {
                // As for High Risk, only a reply holding "done" or "status" is success. Anything
                // else goes to the catch, so the local activity stays as the server still has it.
                if (!(result.contains("done") || result.contains("status"))) {
                    throw new Exception("Timed Activity not completed: " + result);
                }
                // Clears every activity field and end_at_unix so the following setLayout call
                // shows the empty form.
                worker.activity_name = "";
                worker.activity_minutes = "";
                worker.activity_end_time = "";
                worker.activity_end_at_unix = 0;
                worker.activity_start_at_local = "";
                worker.activity_end_at_local = "";
                Calendar myTimeNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long timeNowSeconds = myTimeNow.getTimeInMillis()/1000;
                worker.last_update = timeNowSeconds;
                // working stays true; only the activity flags change, with activity_completed set.
                worker.working = true;
                worker.activity_active = false;
                worker.activity_completed = true;
                worker.activity_cancelled = false;
                worker.high_risk_time = 0;
                worker.high_risk = false;
                worker.save(TimedActivity.this);
                Bugfender.d(BUGTAG, "Last Update " + worker.last_update);
                Bugfender.d(BUGTAG, "Check In Due " + (int) worker.getCheckInSecs());
                setLayout();
                navigateUp();
            } catch (Exception e) {
                Bugfender.w(BUGTAG, "Timed Activity Complete Failed");
                Bugfender.e(BUGTAG, e.getMessage());
                timedActivityFail();
                progDailog.dismiss();
            }
        }
    }

    /**
     * Activity Cancel Task
     */
    private class tryCancelActivity extends AsyncTask<String, Integer, String> {
        // Do the long-running work in here
        protected String doInBackground(String... v) {
            Bugfender.d(BUGTAG, "Cancel Timed Activity ");

            // Same empty body as complete; only the endpoint differs.
            Map tryActivity = new LinkedHashMap<>();
            String result = Util.postUrlStringRetry("activity/cancel?token=" + worker.token, tryActivity);
            Bugfender.d(BUGTAG, "Returned" + result);
            return result;
        }

        // This is called each time you call publishProgress()
        protected void onProgressUpdate(Integer... progress) {

        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(String result) {
            progDailog.dismiss();
            Bugfender.d(BUGTAG, result);

            try {
                // As with complete, only a reply holding "done" or "status" clears the local
                // activity and marks it cancelled.
                if (!(result.contains("done") || result.contains("status"))) {
                    throw new Exception("Timed Activity not cancelled: " + result);
                }
                // Same reset as complete, except that activity_cancelled is set instead of
                // activity_completed.
                worker.activity_name = "";
                worker.activity_minutes = "";
                worker.activity_end_time = "";
                worker.activity_end_at_unix = 0;
                worker.activity_start_at_local = "";
                worker.activity_end_at_local = "";
                Calendar myTimeNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long timeNowSeconds = myTimeNow.getTimeInMillis()/1000;
                worker.last_update = timeNowSeconds;
                worker.working = true;
                worker.activity_active = false;
                worker.activity_completed = false;
                worker.activity_cancelled = true;
                worker.high_risk_time = 0;
                worker.high_risk = false;
                worker.save(TimedActivity.this);
                Bugfender.d(BUGTAG, "Last Update " + worker.last_update);
                Bugfender.d(BUGTAG, "Check In Due " + (int) worker.getCheckInSecs());
                setLayout();
                navigateUp();
            } catch (Exception e) {
                Bugfender.w(BUGTAG, "Timed Activity Cancel Failed");
                Bugfender.e(BUGTAG, e.getMessage());
                timedActivityFail();
                progDailog.dismiss();
            }
        }
    }

    /**
     * Chooses between the two views from worker.activity_active alone: the live branch fills the
     * title and the local start and end times from the Worker, and the other hides them and shows
     * the form. It runs at the end of onCreate and after each successful task.
     */
    private void setLayout() {
        if (worker.activity_active) {
            timedCreateButton.setVisibility(View.GONE);
            timedName.setVisibility(View.GONE);
            spinnerEndtime.setVisibility(View.GONE);
            spinnerEndtimeTitle.setVisibility(View.GONE);
            spinnerMinutes.setVisibility(View.GONE);
            spinnerMinutesTitle.setVisibility(View.GONE);
            timedInfo.setVisibility(View.GONE);
            timedProgressTitle.setVisibility(View.VISIBLE);
            timedProgressEnd.setVisibility(View.VISIBLE);
            timedProgressStart.setVisibility(View.VISIBLE);
            timedProgressTitle.setText(worker.activity_name);
            timedProgressEnd.setText(worker.activity_end_at_local);
            timedProgressStart.setText(worker.activity_start_at_local);
            timedExtendButton.setVisibility(View.VISIBLE);
            timedCompleteButton.setVisibility(View.VISIBLE);
            timedCancelButton.setVisibility(View.VISIBLE);
            timedProgressTitle.setVisibility(View.VISIBLE);

            // Swap Layouts
            newActivityLayout.setVisibility(View.GONE);
            liveActivityLayout.setVisibility(View.VISIBLE);
        } else {
            timedCreateButton.setVisibility(View.VISIBLE);
            timedName.setVisibility(View.VISIBLE);
            spinnerEndtime.setVisibility(View.VISIBLE);
            spinnerEndtimeTitle.setVisibility(View.VISIBLE);
            spinnerMinutes.setVisibility(View.VISIBLE);
            spinnerMinutesTitle.setVisibility(View.VISIBLE);
            timedInfo.setVisibility(View.VISIBLE);
            timedExtendButton.setVisibility(View.GONE);
            timedCompleteButton.setVisibility(View.GONE);
            timedCancelButton.setVisibility(View.GONE);
            timedProgressTitle.setVisibility(View.GONE);
            timedProgressTitle.setVisibility(View.GONE);
            timedProgressEnd.setVisibility(View.GONE);
            timedProgressStart.setVisibility(View.GONE);

            // Swap Layouts
            newActivityLayout.setVisibility(View.VISIBLE);
            liveActivityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shared failure path for offline clicks and for any task whose reply could not be used; it
     * shows a NoInternet dialog tagged timedFail.
     */
    public void timedActivityFail() {
        NoInternet newFragment = new NoInternet();
        newFragment.message = "We cannot action the Timed Activity due to an internet connection issue. Please try again later.";
        newFragment.title = "Cannot Update Timed Activity";
        newFragment.c = this;
        newFragment.action = "timedFail";
        // Showing a fragment can throw if the activity's state was already saved, such as when a
        // reply arrives after the screen was left, so the error is only logged.
        try {
            newFragment.show(getFragmentManager(), "Internet Error");
        } catch (Exception e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }
}
