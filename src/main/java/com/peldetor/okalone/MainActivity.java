/*
 * Drives the main screen of a check-in app for people working alone: buttons and drawer items
 * start and end a shift, send a check-in, request or cancel help, and complete or extend a timed
 * activity. An action sets sendFunction, shows progDailog and runs statusUpdate, whose reply leads
 * to startShift, okSent, helpSent, helpCancel or endShift; those change the shared Worker, save it
 * and call scheduleAlert to rearm the due alarms and the countdown notification, while an offline
 * action goes straight to the matching failure dialog. doSync pulls server state into the same
 * Worker on a 61-second timer during a shift and on refresh, and a 5-second timer redraws the
 * screen through setLayout, which reloads the Worker first. The location service is bound from
 * onStart to onStop, and the man-down and shake services are started and stopped around the shift
 * and the check-in state.
 */
package com.peldetor.okalone;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the drawer and for every button wired in onCreate, so
 * drawer picks arrive in onNavigationItemSelected and all button clicks arrive in one onClick that
 * tells them apart by view id.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private static final String TAG = "MainActivity";
    /**
     * Tag for the Bugfender log calls in this class.
     */
    final String BUGTAG = "MainActivity";
    /**
     * Request code for the location permission requests; onRequestPermissionsResult only forwards
     * to super, so the code is not inspected here and the next onResume re-checks the grants
     * instead.
     */
    private static final int REQUEST_CODE_PERMISSION = 2;
    String[] mPermission = {Manifest.permission.ACCESS_FINE_LOCATION};
    Button okAlone;
    Button endShift;
    Button help;
    Button help2;
    Button sendMsg;
    LocationManager locationManager;
    NavigationView navigationView;
    TextView welcome;
    TextView dueText;
    LinearLayout nonetwork;
    boolean refreshing = false;
    /**
     * Last stored coordinates, reread from the "pref" preferences on every setLayout with "0" as
     * the default for each.
     */
    double lat=0,lng=0;
    /**
     * Text form of worker.worker_id, set once in onCreate after the worker is loaded; it is the
     * first element of the parameter array for statusUpdate and doSync, and while it is empty
     * trySync and tryRefresh skip syncing.
     */
    String worker_id="";
    boolean alertSent=false;
    NotificationManager nm;
    boolean synchronising=false,synchronising2=false;
    /**
     * Assigned by cancelAlert, which scheduleAlert runs first; onResume and
     * requestAlarmPermissionPopup read it only after scheduleAlert(true) has run earlier in the
     * same onResume, so it is set by then.
     */
    AlarmManager alarmManager;
    boolean alertNotification=false;
    int alertTime=0;
    Intent serviceIntent;
    TextView versionText;
    /**
     * Names the action whose status request is in flight ("startShift", "okSent", "helpSent",
     * "helpCancel" or "endShift"); statusUpdate.onPostExecute and processSendFunction choose the
     * state change or failure dialog from it, so the click and link handlers set it before
     * starting statusUpdate, and processSendFunction resets it to an empty string.
     */
    String sendFunction = "";
    /**
     * Alarm sound built in onCreate from worker.getAlarm and released in onDestroy; it is stopped
     * on any click, in onPause and whenever setLayout finds no check-in due.
     */
    MediaPlayer mp;
    /**
     * True from onPause until the next onResume; onServiceConnected leaves the location updates
     * alone while it is set, so a bind that completes in the background changes nothing.
     */
    boolean isBackground = false;
    /**
     * Set by processLogout when a shift must be ended first; endShift checks it and then calls
     * finishLogout, so the logout follows the end of the shift.
     */
    boolean processLogout = false;
    /**
     * Shift state read and written by the handlers below; setLayout calls worker.load through
     * getPreferences before drawing, and the state changers call worker.save before they redraw.
     */
    Worker worker = new Worker();
    /**
     * Bound location service; it is null until onServiceConnected and again after
     * onServiceDisconnected, so each use sits behind a null check or inside the connection
     * callback.
     */
    private LocationUpdatesService mService = null;
    private SensorUpdatesService mandownService = null;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; onStop unbinds
     * only while it is set.
     */
    private boolean mBound;
    TextView mandownrunning;
    /**
     * Registered with LocalBroadcastManager in onResume and unregistered in onPause, so it
     * receives only while the screen is in the foreground.
     */
    private MyReceiver myReceiver;
    /**
     * The progress dialog of the pending action; each new action replaces the reference, and
     * closeDialog dismisses it and sets it to null.
     */
    ProgressDialog progDailog;
    long millisUntilFinished;

    /**
     * Alarm broadcasts under request codes 100 to 104: the first fires when the check-in is due
     * and the other four repeat the reminder; they are kept so cancelAlert can cancel them.
     */
    PendingIntent broadcast=null,broadcast1=null,broadcast2=null,broadcast3=null,broadcast4=null;
    PendingIntent broadcastMD=null;

    private SensorUpdatesService sensorService = null;
    /**
     * Set when this activity starts the man-down service and cleared when it stops it, so
     * startManDown and stopManDown use it as the running flag.
     */
    Intent sensorIntent = null;

    PendingIntent broadcastShakeMD=null;
    private ShakeUpdatesService sensorShakeService = null;
    /**
     * Same running flag as sensorIntent, for the shake service.
     */
    Intent sensorShakeIntent = null;

    TextView timedTitle;
    Button timedCompleteButton;
    Button timedExtendButton;
    ConstraintLayout timed_activity;

    /**
     * Sync timer; callSyncTask replaces it and stopSyncTask cancels it and leaves it null.
     */
    Timer synctimer = new Timer();

    /**
     * Redraw timer started by callLayoutUpdaterTask and cancelled in onDestroy through
     * stopLayoutTask.
     */
    Timer timer = new Timer();

    TextView driveModeText;

    // Back to App Countdown
    private CountDownTimer helpCountDown;

    // For location permission steps
    Boolean location_steps = false;
    Boolean location_being_asked = false;

    // For Shake to Get Help Cancel
    boolean shake_for_help_timer = false;
    /**
     * True while a help countdown runs, so setLayout shows the seconds left instead of the due
     * time; set in startHelpCountDown and cleared when a check-in cancels the countdown or when it
     * finishes online.
     */
    boolean help_countdown_timer = false;
    /**
     * Whole seconds left on the help countdown, rewritten on each tick as millisUntilFinished /
     * 1000; the starting 4 is replaced by startHelpCountDown before any tick.
     */
    long help_countdown_secs = 4;

    // Cancel Counter Notification
    final static int uniqueId=543545;

    /**
     * Channel ids come from Util; createNotificationChannel registers the main one with the alarm
     * sound and the discrete one with a silent sound.
     */
    private static final String CHANNEL_ID = Util.getNotificationChannel();
    private static final String CHANNEL_ID_DISCRETE = Util.getNotificationChannelDiscrete();

    /**
     * Builds the screen and starts the running state: views and listeners, the worker, the
     * notification permission on Android 13+, the channels, the redraw and sync timers, the
     * location permission flow, the alerts, the launch intent and the shake receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bugfender.d(BUGTAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.android_logo_white);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        logUser();

        welcome = findViewById(R.id.welcome);
        dueText = findViewById(R.id.dueText);

        endShift = findViewById(R.id.endShift);
        endShift.setOnClickListener(this);
        okAlone = findViewById(R.id.okAlone);
        okAlone.setOnClickListener(this);
        help = findViewById(R.id.help);
        help.setOnClickListener(this);
        help2 = findViewById(R.id.help2);
        help2.setOnClickListener(this);
        versionText = findViewById(R.id.versionText);
        versionText.setText(Util.getVersion(this));
        nonetwork = findViewById(R.id.nonetwork);
        mandownrunning = findViewById(R.id.mandownrunning);
        timedTitle = findViewById(R.id.timedTitle);

        timedCompleteButton = findViewById(R.id.timedCompleteButton);
        timedCompleteButton.setOnClickListener(this);
        timedExtendButton = findViewById(R.id.timedExtendButton);
        timedExtendButton.setOnClickListener(this);
        timed_activity = findViewById(R.id.timed_activity);

        driveModeText = findViewById(R.id.driveModeText);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        serviceIntent = new Intent(this, LocationUpdatesService.class);

        myReceiver = new MyReceiver();
        // Loaded here, before createNotificationChannel and the worker_id copy below, because the
        // channel sound and the id both come from the worker.
        worker.load(MainActivity.this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                // Request the notification permission here.
                String[] permissions = {android.Manifest.permission.POST_NOTIFICATIONS};
                // The result for this request is not handled here; if it is refused, the same
                // check asks again on the next onCreate.
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        }

        createNotificationChannel(this, worker);
        worker.getSettings(this);

        worker_id = String.valueOf(worker.worker_id);
        Bugfender.setDeviceString("user.id", worker_id + "_oka");

        hideMenuItems();
        Bugfender.setDeviceBoolean("user.is.logged", true);
        Bugfender.setDeviceString("user.name", worker.name);

        // Fills worker.currentstatus_str, which the sync timer checks before each sync.
        updateStatusVal();

        mp = MediaPlayer.create(this, worker.getAlarm(this));

        // trySync starts the first sync in the background; setLayout draws from the stored state
        // without waiting for it, and doSync redraws when its reply arrives.
        trySync();
        setLayout();
        // The redraw runs at once and then every 5 seconds; the sync timer started next first
        // fires after 5 seconds and then every 61 seconds.
        callLayoutUpdaterTask();

        callSyncTask();

        // Two stored counters drive the first-run location flow. If either is below 1, the
        // location counter is updated and the explanation dialog opens after 300 ms, and its
        // accept button asks for permissions; otherwise the permission prompt shows directly while
        // perm_check is below 5. For example, on a first launch both are 0 and the dialog shows;
        // on later launches location_message is at least 1, so the prompt repeats only while
        // perm_check stays below 5.
        int perm_check = Util.getPermCheck(this);
        int location_message = Util.getLocationMessage(this);

        if (worker.enableLocation()) {
            if (perm_check < 1 || location_message < 1 ) {
                Util.updateLocationMessage(this);
                final Context delayContext = this;
                // Posted with a 300 ms delay so the dialog is built after onCreate has returned
                // rather than inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        locationMessage(delayContext);
                    }
                }, 300);
            } else {
                if (perm_check < 5) {
                    Util.updatePermCheck(this);
                    askPermissions();
                }
            }
        }

        // Arms the due alarm, the four repeats and the countdown notification when a shift is
        // running; with no shift it only clears them.
        scheduleAlert(true);

        // The launch intent may carry a LINK_STATUS extra, or a shortcut action may be saved;
        // later intents arrive through onNewIntent and go the same way.
        processLinkStatus(getIntent());

        // The shake service reports through these two actions, and the receiver stays registered
        // until onDestroy; on Android 13+ the not-exported flag stops other apps from delivering
        // them.
        receiver = new ShakeReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter("SHAKE_FOR_HELP_SEND_HELP"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(receiver, new IntentFilter("SHAKE_FOR_HELP_TIMER"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("SHAKE_FOR_HELP_SEND_HELP"));
            registerReceiver(receiver, new IntentFilter("SHAKE_FOR_HELP_TIMER"));
        }

    }

    /**
     * Shows each drawer item only when its feature is enabled on the worker; the shake item needs
     * shifts as well, and drive mode follows Worker.isGeotab. setLayout calls this on every
     * redraw, so the menu follows settings changed by a sync.
     */
    private void hideMenuItems() {
        navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        if (Worker.isGeotab(this)) {
            menu.findItem(R.id.nav_drive_mode).setVisible(true);
        } else {
            menu.findItem(R.id.nav_drive_mode).setVisible(false);
        }
        if (worker.enableManDown()) {
            menu.findItem(R.id.nav_mandown).setVisible(true);
        } else {
            menu.findItem(R.id.nav_mandown).setVisible(false);
        }
        if (worker.enableHighRisk()) {
            menu.findItem(R.id.nav_highrisk).setVisible(true);
        } else {
            menu.findItem(R.id.nav_highrisk).setVisible(false);
        }
        if (worker.enableLocation()) {
            menu.findItem(R.id.nav_location).setVisible(true);
        } else {
            menu.findItem(R.id.nav_location).setVisible(false);
        }
        if (worker.enableShift()) {
            menu.findItem(R.id.nav_alarms).setVisible(true);
        } else {
            menu.findItem(R.id.nav_alarms).setVisible(false);
        }
        if (worker.enableShift() && worker.enableShake()) {
            menu.findItem(R.id.nav_shake).setVisible(true);
        } else {
            menu.findItem(R.id.nav_shake).setVisible(false);
        }
        if (worker.enableTimedActivity()) {
            menu.findItem(R.id.nav_timed_activity).setVisible(true);
        } else {
            menu.findItem(R.id.nav_timed_activity).setVisible(false);
        }

    }

    /**
     * Tears down in order: scheduleAlert(false) still arms the first due alarm while a shift runs
     * and drops only the four repeats, then the timers stop, the shake receiver from onCreate is
     * unregistered, the sound is released and the countdown notification that scheduleAlert posted
     * is removed.
     */
    @Override
    public void onDestroy() {
        Bugfender.d(BUGTAG, "onDestroy");
        scheduleAlert(false);
        stopLayoutTask();
        stopSyncTask();
        unregisterReceiver(receiver);
        mp.release();
        cancelCountdownNotification();
        super.onDestroy();
    }

    /**
     * Brings the screen up to date each time it returns to the foreground: reloads the worker,
     * redraws, rearms the alerts with repeats, adjusts the bound location service, restarts or
     * pauses man-down and shake detection, shows a pending call-action dialog, refreshes from the
     * server, shows pending notices and continues the permission steps.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;
        Bugfender.d(BUGTAG, "onResume");
        worker.load(MainActivity.this);
        updateStatusVal();
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter("com.peldetor.okalone.broadcast"));
        setLayout();
        scheduleAlert(true);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (worker.enableLocation() && worker.enableShift()) {
            // With location and shifts enabled this only warns that GPS is off; nothing is
            // stopped.
            if (! locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                Toast.makeText(this, getResources().getString(R.string.main_gpsdisabled), Toast.LENGTH_LONG).show();
            }
            // On the first resume the binding from onStart may not have completed, leaving
            // mService null; onServiceConnected then applies the location rules itself.
            if (mService != null) {
                if (worker.working) {
                    if (checkLocPermissions()) {
                        if (Worker.getLocationSettingStr(this) == "off") {
                            // Shouldn't be running anyway but stop it
                            mService.removeLocationUpdates();
                        } else {
                            mService.updateSetting();
                        }
                    }
                }
            }
        }
        // While a man-down event waits for the worker to press the check-in button the service
        // stays stopped; onClick clears the requirement and restarts it.
        if (worker.isRequiredManDownClick(this)) {
            stopManDown();
        } else {
            startManDown();
        }
        
        // startShakeDetection stops any shake service it started before, so calling it on every
        // resume leaves at most one running from this activity.
        startShakeDetection();

        // A stored call action is cleared before its dialog is shown, so it appears once even if
        // the activity resumes again.
        String call_action = Util.getCallAction (this);
        if (! call_action.equals("")) {
            Util.setCallAction(this, "");
            ManualUpdate m = new ManualUpdate();
            m.c = this;
            m.action = call_action;
            m.show(getFragmentManager(), "ManualUpdate");
        }

        // Pulls the latest state through the refresh endpoint, which bypasses Util.canSync.
        tryRefresh();

        // The man-down and drive-mode notices are only shown during a shift; outside a shift the
        // stored flag is cleared instead, so the notice is not carried into the next shift.
        if (worker.man_down_show_notice) {
            Bugfender.d(this.BUGTAG, "Show the man down notice");
            if (! worker.working) {
                worker.setManDownShowNotice(this, false);
            } else {
                Toast.makeText(this, getResources().getString(R.string.main_checkin_mandown), Toast.LENGTH_LONG).show();
            }
        }

        if (worker.drive_mode_show_notice) {
            Bugfender.d(this.BUGTAG, "Show the drive mode notice");
            if (! worker.working) {
                worker.setDriveModeShowNotice(false, this);
            } else {
                Toast.makeText(this, getResources().getString(R.string.main_checkin_drivemode), Toast.LENGTH_LONG).show();
            }
        }

        // Set while a stepped location permission request is under way; coming back from the
        // system prompt or the settings page re-runs askPermissions, which shows the next missing
        // step.
        if (location_steps) {
            askPermissions();
        }

        // On Android 12+ without exact alarm permission scheduleAlert arms nothing, so the worker
        // is asked for it, but only once the location flow has settled: the location dialog was
        // shown at least once and either five permission prompts were counted or both location
        // permissions are granted. alarmManager was set by scheduleAlert(true) above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            int perm_check = Util.getPermCheck(this);
            int location_message = Util.getLocationMessage(this);
            if (location_message >= 1 && (perm_check >= 5 || (checkForeLocPermissions() && checkBackLocPermissions()))) {
                requestAlarmPermissionPopup();
            }

        }

    }

    /**
     * Rearms the alerts with repeats and restarts the man-down service as the screen leaves the
     * foreground, so reminders and detection go on without it; the alarm sound is cut.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isBackground = true;
        Bugfender.d(BUGTAG, "onPause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        scheduleAlert(true);
        if (mp.isPlaying()) {
            mp.stop();
        }
        startManDown();
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the location service is created if needed; mService is set
     * later in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();
        Bugfender.d(BUGTAG, "onStart");
        bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        Bugfender.d(BUGTAG, "onStop");
        // Unbinds only after a connection was made, because unbinding a connection that is not
        // bound throws IllegalArgumentException.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onStop();
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("com.peldetor.okalone.location");
        }
    }

    /**
     * Receives intents sent to the running instance, such as a tap on the countdown notification
     * with CLEAR_TOP and SINGLE_TOP, and handles them like the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processLinkStatus(intent);
    }

    /**
     * Turns a LINK_STATUS extra or a saved shortcut action into an action, tested in this order:
     * "refresh" syncs; "start" or "ok" starts the shift when not working; "end" ends it when
     * working; "start" or "ok" while working checks in, or cancels help if help was sent; "help"
     * starts the help countdown. The three shift branches also need shifts enabled. For example
     * "ok" arriving while not working starts a shift rather than checking in.
     */
    protected void processLinkStatus(Intent intent) {

        // The saved shortcut is read and cleared at once, so it acts on this call only even if the
        // activity is recreated.
        String shortcutAction = Util.getSavedString(MainActivity.this, "shortcut_action");
        Util.setSavedString(MainActivity.this, "shortcut_action", "");

        // No extra gives null, so each test below checks for null before comparing.
        String linkString = intent.getStringExtra("LINK_STATUS");

        if (linkString != null && linkString.contentEquals("refresh")) {

            tryRefresh();

        } else if (! worker.working && (( linkString != null && (linkString.contentEquals("start")  || linkString.contentEquals("ok"))) || shortcutAction.contentEquals("START") || shortcutAction.contentEquals("OK") ) && worker.enableShift())  {

            Bugfender.d(BUGTAG, "Start Shift Intent Link");
            progDailog = ProgressDialog.show(this, "Starting Shift", getResources().getString(R.string.main_wait), true);
            sendFunction = "startShift";
            if (Util.isOnline(this)) {
                // doInBackground reads only the second element, the status action; the id rides
                // along as the first.
                new statusUpdate().execute(new String[]{worker_id, "start"});
            } else {
                // Offline, sendSmsMessage runs the failure handling for sendFunction at once,
                // which opens the dialog offering a text or a call.
                this.sendSmsMessage("start");
            }
            setLayout();

        } else if ( worker.working && ( ( linkString != null && linkString.contentEquals("end") ) || shortcutAction.contentEquals("END") ) && worker.enableShift()) {

            Bugfender.d(BUGTAG, "End Shift Intent Link");
            progDailog = ProgressDialog.show(this, "Ending Shift", getResources().getString(R.string.main_wait), true);
            sendFunction = "endShift";
            if (Util.isOnline(this)) {
                new statusUpdate().execute(new String[]{worker_id, "end"});
            } else {
                this.sendSmsMessage("end");
            }
            setLayout();

       } else if (worker.working && ( ( linkString != null &&  ( linkString.contentEquals("start") || linkString.contentEquals("ok") ) ) || shortcutAction.contentEquals("START") || shortcutAction.contentEquals("OK") ) && worker.enableShift()) {

            Bugfender.d(BUGTAG, "Check In Intent Link");
            if (worker.helpsent) {
                progDailog = ProgressDialog.show(this, "Sending Ok", getResources().getString(R.string.main_wait), true);
                sendFunction = "helpCancel";
                if (Util.isOnline(this)) {
                    new statusUpdate().execute(new String[]{worker_id, "helpok"});
                } else {
                    this.sendSmsMessage("helpok");
                }
                setLayout();
            } else {
                progDailog = ProgressDialog.show(this, "Sending Ok", getResources().getString(R.string.main_wait), true);
                sendFunction = "okSent";
                if (Util.isOnline(this)) {
                    new statusUpdate().execute(new String[]{worker_id, "ok"});
                } else {
                    this.sendSmsMessage("ok");
                }
                setLayout();
            }
        } else if ( ( linkString != null && linkString.contentEquals("help")) || shortcutAction.contentEquals("HELP")) {

            Bugfender.d(BUGTAG, "Help Intent Link");
            sendFunction = "helpSent";
            if (Util.isOnline(this)) {
                // Online, help is sent only when the countdown started with 11 finishes, which
                // leaves time to cancel it with the check-in button; offline the failure dialog
                // shows at once.
                this.startHelpCountDown(11);
            } else {
                this.sendSmsMessage("help");
            }
            setLayout();
        }
    }

    /**
     * Registered in onCreate for the two shake actions and unregistered in onDestroy.
     */
    ShakeReceiver receiver;
    /**
     * Handles the shake service's broadcasts: SEND_HELP behaves like the help link, with an
     * 11-second countdown online and the failure dialog offline, and TIMER starts a 16-second
     * countdown. Both are ignored unless a shift runs and help has not been sent yet.
     */
    class ShakeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bugfender.d(BUGTAG, "ShakeReceiver received " + intent.getAction());
            if (intent.getAction().equals("SHAKE_FOR_HELP_SEND_HELP")) {
                if (worker.working && ! worker.helpsent) {
                    Bugfender.d(BUGTAG, "Shake for Help - get some help");
                    sendFunction = "helpSent";
                    if (Util.isOnline(MainActivity.this)) {
                        MainActivity.this.startHelpCountDown(11);
                    } else {
                        MainActivity.this.sendSmsMessage("help");
                    }
                    MainActivity.this.setLayout();
                }
            } else if (intent.getAction().equals("SHAKE_FOR_HELP_TIMER")) {
                if (worker.working && ! worker.helpsent) {
                    MainActivity.this.startHelpCountDown(16);
                    MainActivity.this.setLayout();
                }
            }
        }
    }

    /**
     * Stops any shake service it started and starts a new one only if shake is enabled, a shift
     * runs and shake_use is set; after the stop sensorShakeIntent is null, so only those three
     * worker flags decide.
     */
    public void startShakeDetection() {

        stopShakeDetection();
        if (worker.enableShake() && sensorShakeIntent == null && worker.working && worker.shake_use) {
            Bugfender.d(BUGTAG, "Start Shake service");
            sensorShakeIntent = new Intent(getApplicationContext(), ShakeUpdatesService.class);
            startService(sensorShakeIntent);
        }
    }

    public void stopShakeDetection() {
        if (sensorShakeIntent != null) {
            stopService(sensorShakeIntent);
            sensorShakeIntent = null;
        }
    }

    /**
     * Restarts man-down the same way: the service started before is stopped and started again only
     * during a shift with man_down_use set, so repeated calls leave one instance running.
     */
    public void startManDown() {

        stopManDown();

        if (sensorIntent == null && worker.working && worker.man_down_use) {

            Bugfender.d(BUGTAG, "Start Man Down service");
            sensorIntent = new Intent(getApplicationContext(), SensorUpdatesService.class);
            startService(sensorIntent);

        }

    }

    public void stopManDown() {

        if (sensorIntent != null) {

            stopService(sensorIntent);
            sensorIntent = null;

        }

    }

    // The onClick gets the button that has been pressed
    @Override
    public void onClick(View v) {

        // Stop the phone ringing
        if (mp.isPlaying()) {
            mp.stop();
        }
        // Any click clears the shake-help flag, so setLayout stops showing "Help Request Sending".
        shake_for_help_timer = false;

        // Logic for the End Shift button
        if (v.getId() == R.id.endShift){
            Bugfender.d(BUGTAG, "Button Clicked: End Shift");
            // The end request's reply is handled under sendFunction "endShift", online through
            // statusUpdate and offline through the failure dialog.
            progDailog = ProgressDialog.show(this, "Ending Shift", getResources().getString(R.string.main_wait), true);
            sendFunction = "endShift";
            if (Util.isOnline(this)) {
                new statusUpdate().execute(new String[]{worker_id, "end"});
            } else {
                this.sendSmsMessage("end");
            }
            setLayout();
        }

        // Logic for the Check-In/Start button
        if (v.getId() == R.id.okAlone){

            // Outside a shift the same button starts one; setLayout has given it the start label
            // in that state.
            if (! worker.working) {

                // Starting Shift
                Bugfender.d(BUGTAG, "Button Clicked: Start Shift");
                progDailog = ProgressDialog.show(this, "Starting Shift", getResources().getString(R.string.main_wait), true);
                sendFunction = "startShift";
                if (Util.isOnline(this)) {
                    new statusUpdate().execute(new String[]{worker_id, "start"});
                } else {
                    this.sendSmsMessage("start");
                }
                setLayout();

            } else {

                // A pending man-down click is cleared and the service restarted first; the same
                // click then goes on to send a normal check-in.
                if (worker.isRequiredManDownClick(this)) {
                    Bugfender.d(BUGTAG, "Button Clicked: Man Down Ok");
                    worker.setRequireManDownClick(this, false);
                    setLayout();
                    this.startManDown();
                }

                // Checking In
                Bugfender.d(BUGTAG, "Button Clicked: Ok ");
                // The notices and the man-down flag are cleared locally before the request, so
                // they stay cleared even if it fails; startManDown stops before it starts, so
                // calling it twice leaves one service running.
                worker.setManDownShowNotice(this, false);
                worker.setDriveModeShowNotice(false, this);
                worker.setRequireManDownClick(this, false);
                this.startManDown();

                // Cancel the Get Help Timer if active
                if (helpCountDown != null) {
                    helpCountDown.cancel();
                    helpCountDown = null;
                    help_countdown_timer = false;
                    setLayout();
                }

                if (Util.isOnline(this)) {
                    // If they have a live activity that has just finished then complete it,
                    // otherwise check in.
                    int check_in_secs = (int) this.getCheckInSecs();
                    if (worker.activity_active && check_in_secs < 0) {
                        // Complete Activity into Check-In Due
                        progDailog = ProgressDialog.show(this, "Completing Activity", getResources().getString(R.string.main_wait), true);
                        tryCompleteActivity completeTask = new tryCompleteActivity();
                        completeTask.execute();
                    } else {
                        // Check In like normal
                        progDailog = ProgressDialog.show(this, "Sending Ok", getResources().getString(R.string.main_wait), true);
                        sendFunction = "okSent";
                        // This branch runs only when online, so there is no offline fallback
                        // inside it.
                        new statusUpdate().execute(new String[]{worker_id, "ok"});
                    }
                } else {
                    this.sendSmsMessage("ok");
                }
                setLayout();

            }
        }

        // Logic for the Help button
        if (v.getId() == R.id.help){
            Bugfender.d(BUGTAG, "Button Clicked: Help ");
            // Help waits for a countdown of 4 (3.5 s of timer) before the request goes out, and it
            // can be cancelled from the check-in button meanwhile.
            this.startHelpCountDown(4);
        }

        // Logic for the Let help know you are ok button
        if (v.getId() == R.id.help2){
            Bugfender.d(BUGTAG, "Button Clicked: Help Cancelled ");
            progDailog = ProgressDialog.show(this, "Cancelling Help", getResources().getString(R.string.main_wait), true);
            helpCountDown = null;
            if (worker.enableShift()) {
                sendFunction = "helpCancel";
                if (Util.isOnline(this)) {
                    new statusUpdate().execute(new String[]{worker_id, "helpok"});
                } else {
                    this.sendSmsMessage("helpok");
                }
            } else {
                // Without shifts, cancelling help ends the shift instead
                sendFunction = "endShift";
                if (Util.isOnline(this)) {
                    new statusUpdate().execute(new String[]{worker_id, "end"});
                } else {
                    this.sendSmsMessage("end");
                }
            }
            setLayout();
        }

        // Complete the timed activity button
        if (v.getId() == R.id.timedCompleteButton) {
            // Timed activity actions need the network; offline they show the timed failure dialog
            // and nothing is queued or changed locally.
            if (Util.isOnline(this)) {
                progDailog = ProgressDialog.show(this, "Completing Activity", getResources().getString(R.string.main_wait), true);
                tryCompleteActivity completeTask = new tryCompleteActivity();
                completeTask.execute();
            } else {
                this.timedActivityFail();
            }
        }

        // Extend the timed activity button
        if (v.getId() == R.id.timedExtendButton) {
            if (Util.isOnline(this)) {
                progDailog = ProgressDialog.show(this, "Extending Activity", getResources().getString(R.string.main_wait), true);
                tryExtendActivity extendTask = new tryExtendActivity();
                extendTask.execute();
            } else {
                this.timedActivityFail();
            }
        }
    }

    // Count down before the help request is sent
    public void startHelpCountDown(int seconds) {
        // Runs seconds*1000-500 ms with a tick every 500 ms, each tick showing millisUntilFinished
        // / 1000. For startHelpCountDown(4) the timer lasts 3500 ms, the screen counts roughly 3,
        // 3, 2, 2, 1, 1, then 0 as "Getting Help Now", and onFinish sends help at 3.5 s.
        help_countdown_secs = seconds;
        helpCountDown = new CountDownTimer(seconds * 1000 - 500, 500) {
            public void onTick(long millisUntilFinished) {
                help_countdown_secs = millisUntilFinished / 1000;
                setLayout();
            }
            public void onFinish() {
                Bugfender.d(BUGTAG, "Get Help request after countdown");
                progDailog = ProgressDialog.show(MainActivity.this, "Sending Help", getResources().getString(R.string.main_wait), true);
                // Sending under "helpSent" means a success calls helpSent and a failure opens the
                // help failure dialog.
                sendFunction = "helpSent";
                if (Util.isOnline(MainActivity.this)) {
                    new statusUpdate().execute(new String[]{worker_id, "help"});
                    help_countdown_timer = false;
                } else {
                    MainActivity.this.sendSmsMessage("help");
                }
                MainActivity.this.setLayout();
            }
        }.start();
        // Set right after start(); CountDownTimer delivers its first tick through the main-thread
        // handler, so that tick already sees the flag.
        help_countdown_timer = true;
    }

    // Resend a status update
    public void sendStatus(String action) {
        progDailog = ProgressDialog.show(this, "Re-sending Update", getResources().getString(R.string.main_wait), true);
        new statusUpdate().execute(new String[]{worker_id, action});
    }

    // On Back pressed we will check if the Nav bar is open, if so then close it else process
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    // Main Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false leaves the toolbar without an options menu; navigation is through the
        // drawer.
        return false;
    }

    // Logic for the Menu Selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        final int id = item.getItemId();

        // Each drawer item opens its screen, dialog or action; the drawer is closed afterwards for
        // every item, and true marks the item as handled.
        if (id == R.id.nav_highrisk) {
            // Handle the High Risk action
            this.goToHighRisk();
        } else if (id == R.id.nav_alarms) {
            // Handle the Alarms action
            this.goToAlarms();
        } else if (id == R.id.nav_location) {
            this.goToLocationSettings();
        } else if (id == R.id.nav_mandown) {
            this.goToManDown();
        } else if (id == R.id.nav_shake) {
            this.goToShake();
        } else if (id == R.id.nav_message) {
            // The message dialog gets the context and the worker fields assigned directly rather
            // than through arguments.
            SendMsg m = new SendMsg();
            m.c = this;
            m.worker = this.worker;
            m.worker_id = this.worker_id;
            m.show(getFragmentManager(), "Send Message");
        } else if (id == R.id.nav_privacy) {
            goToPrivacy();
        } else if (id == R.id.nav_help) {
            goToHelp();
        } else if (id == R.id.nav_logout) {
            this.processLogout();
        } else if (id == R.id.nav_drive_mode) {
            this.goToDriveMode();
        } else if (id ==R.id.nav_refresh) {
            this.goToRefresh();
        } else if (id == R.id.nav_timed_activity) {
            this.goToTimedActivity();
        } else if (id == R.id.nav_permissions) {
            this.goToPermissions();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Normal sync: only online and with a worker id, and the worker is reloaded first; whether the
     * request is made is then decided by Util.canSync inside doSync.
     */
    public void trySync() {
        if (Util.isOnline(this)) {
            if (! worker_id.contentEquals("")) {
                this.getPreferences();
                doSync syncTask = new doSync();
                syncTask.execute(new String[]{worker_id,""});
            }
        }
    }

    /**
     * Same as trySync without the reload, but with "refresh", which uses the refresh endpoint and
     * skips Util.canSync.
     */
    public void tryRefresh() {
        if (Util.isOnline(this)) {
            if (! worker_id.contentEquals("")) {
                doSync syncTask = new doSync();
                syncTask.execute(new String[]{worker_id,"refresh"});
            }
        }
    }

    /**
     * Background sync whose params are the worker id and either "refresh" or an empty string. It
     * posts the current unix time, device settings, up to 100 stored locations and man-down data,
     * and onPostExecute merges the reply into the worker on the main thread.
     */
    private class doSync extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            String id = params[0];
            Boolean refresh  = (params[1].contentEquals("refresh")) ? true : false;

            // When the gate fails the response stays empty, and onPostExecute then does nothing.
            if (refresh || Util.canSync(MainActivity.this)) {

                String service = Util.getUrl("sync2024?token=" + worker.token);
                if (refresh) {
                    service = Util.getUrl("refresh2024?nonolimit&token=" + worker.token);
                }
                Map<String, Object> postParams = new LinkedHashMap<>();
                postParams.put("unix", System.currentTimeMillis()/1000);
                postParams.put("device", worker.getSettings(MainActivity.this));
                postParams.put("locations", Util.getLocations(MainActivity.this, 100));
                postParams.put("man_down", worker.getManDown(MainActivity.this));

                response = Util.postUrlString(service, postParams);
            }

            return response;
        }

        /**
         * Merges the server reply into local state in this order: the worker record, synced
         * locations, the shift status if it is newer than local, the timed activity and drive
         * mode; then it reloads and redraws.
         */
        @Override
        protected void onPostExecute(String result) {
            if (!result.contentEquals("")) {
                try {

                    JSONObject jobj = new JSONObject(result);

                    // The worker record is replaced and saved first; a reply without "worker"
                    // throws here and nothing else is applied.
                    JSONObject objJson = jobj.getJSONObject("worker");
                    worker.setJSON(objJson.toString());
                    worker.save(MainActivity.this);

                    if (jobj.has("saved_locations")) {
                        JSONArray locationsArray = jobj.getJSONArray("saved_locations");
                        Util.updateSyncLocations(MainActivity.this, locationsArray);
                    }

                    if (jobj.has("status")) {
                        JSONObject statusObj = jobj.getJSONObject("status");
                        // The status is applied only when the server's last check-in is newer than
                        // worker.last_update. For example local 1000 and server 1100 applies it
                        // and, during a shift, leaves last_update at 1040 (server minus 60), so
                        // the next sync with the same status passes again; the comparisons with
                        // the local flags below keep such a repeat from changing them.
                        Long obj_unix_update = statusObj.getLong("last_checkin_unix");
                        if (worker.last_update < obj_unix_update) {
                            Boolean statusObj_working = statusObj.getBoolean("working");
                            // The server says the shift is over while it runs locally: endShift
                            // stops the services, clears the shift and stamps last_update with the
                            // local time.
                            if (statusObj_working == false && worker.working) {
                                Bugfender.d(BUGTAG, "Sync: End Shift");
                                endShift();
                            } else if (statusObj_working) {
                                if (worker.working == false) {
                                    Bugfender.d(BUGTAG, "Sync: Start Shift");
                                    startShift();
                                }
                                Boolean statusObj_help = statusObj.getBoolean("help");
                                if (statusObj_help && worker.helpsent==false) {
                                    Bugfender.d(BUGTAG, "Sync: Help Shift");
                                    helpSent();
                                } else if (! statusObj_help && worker.helpsent == true) {
                                    Bugfender.d(BUGTAG, "Sync: Cancel Help");
                                    helpCancel();
                                }

                                Boolean statusObj_highrisk = statusObj.getBoolean("highrisk");
                                if (statusObj_highrisk && worker.high_risk==false) {
                                    Bugfender.d(BUGTAG, "Sync: Set High risk");
                                    // High risk from the server stores its check-in due time as
                                    // high_risk_time and the server check-in as last_checkin;
                                    // these are saved with the others below.
                                    Long statusObj_unix_highrisk = statusObj.getLong("checkin_due_unix");
                                    worker.last_checkin = obj_unix_update;
                                    worker.high_risk_time = statusObj_unix_highrisk;
                                    worker.high_risk = true;
                                } else if (worker.high_risk == true && ! statusObj_highrisk) {
                                    Bugfender.d(BUGTAG, "Sync: Remove High risk");
                                    // The server has cleared high risk: okSent clears it locally,
                                    // stamps a check-in and rearms the alerts.
                                    okSent();
                                }

                                // Runs after any okSent above, so last_update ends as the server
                                // time minus 60 rather than the local time okSent wrote.
                                worker.last_update = obj_unix_update - 60;
                                worker.save(MainActivity.this);
                            }
                        }
                        // Activity data is applied whether or not the status above was newer. When
                        // active, the last block writes every activity field from the server
                        // whatever the first two did, so local state ends as the server's activity
                        // with working set and last_update at the server check-in minus 60; the
                        // first two blocks add their log lines and an earlier save.
                        if (statusObj.has("activity")) {
                            JSONObject activityObj = statusObj.getJSONObject("activity");
                            Boolean statusObj_active = activityObj.getBoolean("active");
                            if (statusObj_active) {
                                if (! worker.activity_active) {
                                    Bugfender.d(BUGTAG, "Sync: Set Live Activity");
                                    worker.activity_name = activityObj.getString("name");
                                    worker.activity_minutes = "";
                                    worker.activity_end_time = "";
                                    worker.activity_end_at_unix = activityObj.getLong("end_at_unix");
                                    worker.activity_start_at_local = activityObj.getString("start_at_local");
                                    worker.activity_end_at_local = activityObj.getString("end_at_local");
                                    worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                                    worker.working = true;
                                    worker.activity_active = true;
                                    worker.activity_completed = false;
                                    worker.activity_cancelled = false;
                                    worker.save(MainActivity.this);
                                }
                                Long new_activity_end_at_unix = activityObj.getLong("end_at_unix");
                                if ( new_activity_end_at_unix > worker.activity_end_at_unix) {
                                    Bugfender.d(BUGTAG, "Sync: Update Live Activity");
                                    worker.activity_name = activityObj.getString("name");
                                    worker.activity_minutes = "";
                                    worker.activity_end_time = "";
                                    worker.activity_end_at_unix = activityObj.getLong("end_at_unix");
                                    worker.activity_start_at_local = activityObj.getString("start_at_local");
                                    worker.activity_end_at_local = activityObj.getString("end_at_local");
                                    worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                                    worker.working = true;
                                    worker.activity_active = true;
                                    worker.activity_completed = false;
                                    worker.activity_cancelled = false;
                                    worker.save(MainActivity.this);
                                }
                                worker.activity_name = activityObj.getString("name");
                                worker.activity_minutes = "";
                                worker.activity_end_time = "";
                                worker.activity_end_at_unix = activityObj.getLong("end_at_unix");
                                worker.activity_start_at_local = activityObj.getString("start_at_local");
                                worker.activity_end_at_local = activityObj.getString("end_at_local");
                                worker.last_update = obj_unix_update - 60;
                                worker.working = true;
                                worker.activity_active = true;
                                worker.activity_completed = false;
                                worker.activity_cancelled = false;
                                worker.save(MainActivity.this);
                            } else if (! statusObj_active && worker.activity_active) {
                                Bugfender.d(BUGTAG, "Sync: Remove Live Activity 1");
                                worker.activity_name = "";
                                worker.activity_minutes = "";
                                worker.activity_end_time = "";
                                worker.activity_end_at_unix = 0;
                                worker.activity_start_at_local = "";
                                worker.activity_end_at_local = "";
                                worker.activity_active = false;
                                worker.activity_completed = false;
                                worker.activity_cancelled = false;
                                worker.last_update = obj_unix_update - 60;
                                worker.save(MainActivity.this);
                            }
                        } else {
                            if (worker.activity_active) {
                                Bugfender.d(BUGTAG, "Sync: Remove Live Activity 2");
                                worker.activity_name = "";
                                worker.activity_minutes = "";
                                worker.activity_end_time = "";
                                worker.activity_end_at_unix = 0;
                                worker.activity_start_at_local = "";
                                worker.activity_end_at_local = "";
                                worker.activity_active = false;
                                worker.activity_completed = false;
                                worker.activity_cancelled = false;
                                worker.last_update = obj_unix_update - 60;
                                worker.save(MainActivity.this);
                            }
                        }
                    }
                    // A true result from worker.setIsDriving is taken as a change, and only then
                    // are the alerts rearmed, since drive mode decides whether the four repeat
                    // alarms are scheduled.
                    if (objJson.has("driving")) {
                        boolean is_driving = objJson.getBoolean("driving");
                        if (worker.setIsDriving(objJson.getBoolean("driving"), MainActivity.this)) {
                            Bugfender.d(BUGTAG, "Drive mode changes to " + is_driving);
                            scheduleAlert(true);
                        }
                    }

                    getPreferences();
                    setLayout();

                } catch (Exception e) {
                    Bugfender.w(BUGTAG, e.getMessage());
                }

            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }

    // timer task to update layout
    public void callLayoutUpdaterTask() {
        final Handler handler = new Handler();
        timer = new Timer();

        TimerTask timertask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            setLayout();
                        } catch (Exception e) {
                            Bugfender.e(BUGTAG, e.getMessage());
                        }
                    }

                });

            }
        };

        // First redraw at once, then every 5 seconds.
        timer.schedule(timertask, 0,5000);

    }

    /**
     * Cancels and drops the redraw timer; a cancelled Timer cannot take new tasks, so a restart
     * needs callLayoutUpdaterTask, which makes a new one.
     */
    public void stopLayoutTask(){

        if(timer != null){
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Same for the sync timer; endShift calls it so syncing stops outside a shift, and startShift
     * restarts it through callSyncTask.
     */
    public void stopSyncTask(){

        if(synctimer != null){
            synctimer.cancel();
            synctimer=null;
        }

    }

    /**
     * Stops the old sync timer first so only one runs. Each run syncs only during a shift, after
     * refreshing the status string; the first run is after 5 seconds and then every 61 seconds.
     */
    public void callSyncTask() {

        stopSyncTask();

        final Handler handler = new Handler();
        synctimer = new Timer();

        TimerTask synctimertask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (worker.working) {
                                updateStatusVal();
                                if (! worker.currentstatus_str.contentEquals("")) {
                                    trySync();
                                }
                            }
                        } catch (Exception e) {
                            Bugfender.e(BUGTAG, e.getMessage());
                        }
                    }

                });

            }
        };

        synctimer.schedule(synctimertask, 5000, 61000);

    }

    //closes dialog if it is open
    public void closeDialog(){

        // dismiss can throw if the window is already gone; the error is ignored and the reference
        // is cleared in finally either way.
        try{

            if(null != progDailog && progDailog.isShowing()){

                progDailog.dismiss();

            }

        }catch(Exception e){

        }finally{

            progDailog = null;

        }

    }

    // Open Alarms Page
    private void goToAlarms() {
        // Loads the screen class by name and starts it; a missing class is logged instead of
        // thrown, and the other screen openers below follow the same pattern.
        try {
            Class ourClass = Class.forName("com.peldetor.okalone.AlarmActivity");
            Intent ourIntent = new Intent(MainActivity.this, ourClass);
            startActivity(ourIntent);
        } catch (ClassNotFoundException e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }

    // Open High Risk Page
    private void goToHighRisk() {
        try {
            Class ourClass = Class.forName("com.peldetor.okalone.HighRiskActivity");
            Intent ourIntent = new Intent(MainActivity.this, ourClass);
            startActivity(ourIntent);
        } catch (ClassNotFoundException e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }

    // Open Timed Activity Page
    private void goToTimedActivity() {
        try {
            Class ourClass = Class.forName("com.peldetor.okalone.TimedActivity");
            Intent ourIntent = new Intent(MainActivity.this, ourClass);
            startActivity(ourIntent);
        } catch (ClassNotFoundException e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }

    // Open Location Settings Page
    private void goToLocationSettings() {
        try {
            Class ourClass = Class.forName("com.peldetor.okalone.LocationSettingsActivity");
            Intent ourIntent = new Intent(MainActivity.this, ourClass);
            startActivity(ourIntent);
        } catch (ClassNotFoundException e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }

    // Open Drive Mode Page
    private void goToDriveMode() {
        // Drive mode opens only when Worker.isGeotab holds; otherwise a toast says it is
        // unavailable, matching the hidden menu item.
        if (Worker.isGeotab(this)) {
            try {
                Class ourClass = Class.forName("com.peldetor.okalone.DriveModeActivity");
                Intent ourIntent = new Intent(MainActivity.this, ourClass);
                startActivity(ourIntent);
            } catch (ClassNotFoundException e) {
                Bugfender.e(BUGTAG, e.getMessage());
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.main_drivemode_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    // Open Permissions Page
    private void goToPermissions() {
        try {
            Class ourClass = Class.forName("com.peldetor.okalone.Activitypermission");
            Intent ourIntent = new Intent(MainActivity.this, ourClass);
            startActivity(ourIntent);
        } catch (ClassNotFoundException e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }

    // Open Man Down Page
    private void goToManDown() {
        try {
            Class ourClass = Class.forName("com.peldetor.okalone.ManDownActivity");
            Intent ourIntent = new Intent(MainActivity.this, ourClass);
            startActivity(ourIntent);
        } catch (ClassNotFoundException e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }

    // Open Shake for Help Page
    private void goToShake() {
        try {
            Class ourClass = Class.forName("com.peldetor.okalone.ShakeActivity");
            Intent ourIntent = new Intent(MainActivity.this, ourClass);
            startActivity(ourIntent);
        } catch (ClassNotFoundException e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }

    // Open Privacy Page
    private void goToPrivacy() {
        if (Worker.isGeotab(this)) {
            // Opens the privacy page in the browser through ACTION_VIEW.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://okalonedocs.com/app-privacy-data/")));
        } else {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://okalonedocs.com/app-privacy-data/")));
        }
    }

    // Open Help Page
    private void goToHelp() {
        if (Worker.isGeotab(this)) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://okalonedocs.com/app-home")));
        } else {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://okalonedocs.com/app-home")));
        }
    }

    // Refresh Details
    private void goToRefresh() {
        // Unlike tryRefresh, this runs without the online and worker id checks.
        doSync syncTask = new doSync();
        syncTask.execute(new String[]{worker_id,"refresh"});
    }

    private void logUser() {
        SharedPreferences settings = getSharedPreferences("Settings",MODE_PRIVATE);
    }

    // Update the visual layout of the page based on Shift Status
    private void setLayout() {

        // Redraws the whole screen from the worker, every 5 seconds from the timer and after each
        // action; later blocks override earlier ones, and a pending man-down click is applied last
        // apart from the menu.
        getPreferences();

        // While drive mode is on and the worker is driving, a due check-in is sent automatically
        // before anything is drawn.
        driveModeAutoCheckIn();

        welcome.setText(getResources().getString(R.string.main_welcome) + " " + worker.name);

        // Default label; the not-working branch replaces it with the start label and a running
        // help countdown with "Cancel Help".
        okAlone.setText(getResources().getString(R.string.main_btn_checkin));

        if (worker.working) {

            if (worker.drive_mode_on) {
                driveModeText.setVisibility(View.VISIBLE);
                if (worker.drive_mode_driving) {
                    driveModeText.setText(Html.fromHtml("<b>Drive Mode:</b> " + getResources().getString(R.string.main_driving)));
                } else {
                    driveModeText.setText(Html.fromHtml("<b>Drive Mode:</b> " + getResources().getString(R.string.main_notdriving)));
                }
            } else {
                driveModeText.setVisibility(View.GONE);
            }

            if (worker.helpsent ) {
                help.setVisibility(View.GONE);
                help2.setVisibility(View.VISIBLE);
                dueText.setVisibility(View.VISIBLE);
                dueText.setText(getResources().getString(R.string.main_help_sent));
                endShift.setVisibility(View.GONE);
                okAlone.setVisibility(View.GONE);
                help.setVisibility(View.GONE);
                driveModeText.setVisibility(View.GONE);
            } else {
                dueText.setVisibility(View.VISIBLE);
                dueText.setText("");
                // Text priority: the shake-help flag, then the help countdown, then the time left
                // while not due, then the check-in due message; a countdown at 0 seconds reads
                // "Getting Help Now".
                if (shake_for_help_timer) {
                    dueText.setText("Help Request Sending - Check In to Cancel");
                } else if (help_countdown_timer) {
                    if (help_countdown_secs > 0) {
                        dueText.setText("Getting Help in " + help_countdown_secs);
                    } else {
                        dueText.setText("Getting Help Now");
                    }
                } else if (! this.isOkUpdateDue()) {
                    // No check-in is due, so any alarm sound still playing is stopped.
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                    // High risk and a timed activity use their own headings over the same
                    // getNextOkTime value; without a check-in timer only the monitoring text is
                    // shown.
                    if (worker.high_risk) {
                        dueText.setText(Html.fromHtml("<b>" + getResources().getString(R.string.main_info_highrisk_due_in) + "</b><br/>" + getNextOkTime() ));
                    } else if (worker.activity_active) {
                        dueText.setText(Html.fromHtml("<b>" + getResources().getString(R.string.main_info_activity_due_in) + "</b><br/>" + getNextOkTime() ));
                    } else {
                        if (worker.enableTimer()) {
                            dueText.setText(Html.fromHtml("<b>" + getResources().getString(R.string.main_info_due_in) + "</b><br/>" + getNextOkTime() ));
                        } else {
                            dueText.setText(getResources().getString(R.string.main_mointoring_active));
                        }
                    }
                } else {
                    dueText.setText(Html.fromHtml("<b>" + getResources().getString(R.string.main_info_check_due) + "</b>"));
                }
                endShift.setVisibility(View.VISIBLE);
                if (this.isOkUpdateDue()) {
                    okAlone.setVisibility(View.VISIBLE);
                } else {
                    okAlone.setVisibility(View.GONE);
                }

                okAlone.setVisibility(View.VISIBLE);

                // Show the help button if help is enabled
                if (worker.enableHelp()) {
                    help.setVisibility(View.VISIBLE);
                } else {
                    help.setVisibility(View.GONE);
                }
                // A running countdown turns the check-in button into "Cancel Help" and hides help
                // and end shift, because onClick on that button cancels the countdown.
                if (helpCountDown != null) {
                    okAlone.setText("Cancel Help");
                    help.setVisibility(View.GONE);
                    endShift.setVisibility(View.GONE);
                }
                help2.setVisibility(View.GONE);
            }

        } else {
            // Not Working

            // Just help button
            if (worker.enableHelp() && ! worker.enableShift()) {
                if (worker.helpsent) {
                    dueText.setText("You have requested help");
                    help.setVisibility(View.GONE);
                    help2.setVisibility(View.VISIBLE);
                } else {
                    dueText.setText("If you need help please click the button below");
                    help.setVisibility(View.VISIBLE);
                    help2.setVisibility(View.GONE);
                }
                dueText.setVisibility(View.VISIBLE);
                okAlone.setVisibility(View.GONE);
                driveModeText.setVisibility(View.GONE);
                endShift.setVisibility(View.GONE);
            } else {
                // New just Start Shift button
                dueText.setText(getResources().getString(R.string.main_info_start));
                // Otherwise the check-in button becomes the start-shift button.
                dueText.setVisibility(View.VISIBLE);
                okAlone.setVisibility(View.VISIBLE);
                okAlone.setText(getResources().getString(R.string.main_btn_start));
                endShift.setVisibility(View.GONE);
                help.setVisibility(View.GONE);
                help2.setVisibility(View.GONE);
                driveModeText.setVisibility(View.GONE);
            }
        }

        timedTitle.setText(worker.activity_name);
        // The timed activity panel shows whenever an activity is active, independent of the
        // branches above.
        if (worker.activity_active) {
            timed_activity.setVisibility(View.VISIBLE);
        } else {
            timed_activity.setVisibility(View.GONE);
        }

        // The offline banner follows the network state on each redraw.
        if (Util.isOnline(this)) {
            nonetwork.setVisibility(View.GONE);
        } else {
            nonetwork.setVisibility(View.VISIBLE);
        }

        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Coordinates are stored as strings; a missing key gives 0.
        lat = Double.valueOf(settings.getString("lat", "0"));
        lng = Double.valueOf(settings.getString("lng", "0"));

        // The man-down label is hidden outside a shift, when man-down is off and once help is
        // sent.
        if (! worker.working || ! worker.man_down_use || worker.helpsent  ) {
            mandownrunning.setVisibility(View.GONE);
        } else {
            mandownrunning.setVisibility(View.VISIBLE);
            if (worker.man_down_show_notice) {
                mandownrunning.setText( getResources().getString(R.string.main_mandown_running) + " (" + getResources().getString(R.string.main_checkin) + ")" );
            } else {
                // Whole minutes by integer division: man_down_secs of 900 shows "15 mins", 90
                // shows "1 mins".
                mandownrunning.setText( getResources().getString(R.string.main_mandown_running) + " (" + String.valueOf((worker.man_down_secs / 60)) + " mins)" );
            }
        }

        // A pending man-down click overrides the layout above: only the check-in button and the ok
        // prompt remain until onClick clears it.
        if (worker.isRequiredManDownClick(this)) {
            okAlone.setVisibility(View.VISIBLE);
            help.setVisibility(View.GONE);
            help2.setVisibility(View.GONE);
            dueText.setVisibility(View.VISIBLE);
            dueText.setText(getResources().getString(R.string.main_info_ok));
            endShift.setVisibility(View.GONE);
            help.setVisibility(View.GONE);
        } else {
            // With check-ins disabled the button is hidden during a shift, except under high risk
            // or while a man-down or drive-mode notice waits for acknowledgment.
            if (! worker.enableCheckIn() && worker.working && ! worker.high_risk && ! worker.man_down_show_notice && ! worker.drive_mode_show_notice) {
                // No View Timer
                okAlone.setVisibility(View.GONE);
            }

        }

        // The menu is updated last, so it follows settings loaded by getPreferences at the top.
        hideMenuItems();

    }

    /**
     * Maps the state to the status string: "end" outside a shift, "help" during a shift with help
     * sent, otherwise "ok"; last_update is copied as text alongside.
     */
    public void updateStatusVal() {
        this.worker.lastupdate_str = String.valueOf(this.worker.last_update);
        if (this.worker.working) {
            this.worker.currentstatus_str = "ok";
            if (this.worker.helpsent) {
                this.worker.currentstatus_str = "help";
            }
        } else {
            this.worker.currentstatus_str = "end";
        }
    }

    // getNextOkTime - Return the time left until they need to check in
    private String getNextOkTime() {
        // Adds 59 before splitting, so minutes round up: 125 seconds becomes 184, which shows 0
        // hours 3 mins. Past due the divisions truncate towards zero and the parts are flipped
        // when secs is negative: -200 becomes -141, giving hours 0, mins -2 and secs -21, so the
        // text reads 0 hours 2 mins.
        long total_secs = this.getCheckInSecs() + 59;
        int hours = (int) Math.floor((total_secs) / 3600);
        int mins = (int) Math.floor((total_secs - (hours*60 * 60)) / 60);
        int secs =  (int) Math.floor(total_secs - (hours*60 * 60) - (mins*60));

        if (secs < 0) {
            hours = hours * -1;
            mins = mins * -1;
        }

        return hours + " " + getResources().getString(R.string.main_hours) + " " + mins + " mins ";
    }

    private boolean isOkUpdateDue() {
        // Due at zero or below, which matches the check-due text in setLayout and the negative
        // case in onClick.
        long seconds = this.getCheckInSecs();
        if (seconds <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public long getCheckInSecs() {
        return this.worker.getCheckInSecs();
    }

    public void driveModeAutoCheckIn() {

        // Runs on each redraw: while drive mode is on and the worker is driving, a due check-in is
        // handed to worker.doDriveModeCheckIn instead of waiting for a button press.
        if (this.worker.drive_mode_on && this.worker.drive_mode_driving) {

            if (this.isOkUpdateDue()) {

                this.worker.doDriveModeCheckIn (this);

            }

        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results are not acted on here; onResume re-checks the grants and, while location_steps
        // is set, moves to the next permission step.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Posts an ongoing low-importance notification whose chronometer counts down to the check-in
     * due time; the status channel is registered first on Android 8+, and registering an existing
     * channel again changes only its name and description.
     */
    public void startCountdownNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Util.getNotificationChannelStatus(), "Ok Alone Status", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Time left until your next check in");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1, as in LocationUpdatesService: with 0 this could get the PendingIntent
        // that service makes for MainActivity without these flags.
        // The chronometer counts down to the check-in due time on its own, so the notification is
        // only posted again when the schedule changes.
        NotificationManagerCompat.from(this).notify(uniqueId, new NotificationCompat.Builder(this, Util.getNotificationChannelStatus())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.main_info_due_in))
                .setWhen(System.currentTimeMillis() + getCheckInSecs() * 1000)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /**
     * Removes only the countdown notification, by its fixed id.
     */
    public void cancelCountdownNotification() {
        NotificationManagerCompat.from(this).cancel(uniqueId);
    }

    /**
     * Shows the vehicle question in the NoInternet dialog under the action "vehicle"; errors from
     * show, such as after the state was saved, are logged.
     */
    public void startShiftVehicle(final String vehicle_question) {
        NoInternet extra = new NoInternet();
        extra.message = vehicle_question;
        extra.title = getResources().getString(R.string.main_statusfail_title) + " Start Your Shift";
        extra.c = this;
        extra.action = "vehicle";
        try {
            extra.show(getFragmentManager(), "Internet Error");
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }
    }

    /**
     * Explains location use before the system prompt; the accept button asks for permissions while
     * fewer than five prompts have been counted, and dismissing the dialog any other way asks
     * nothing.
     */
    public void locationMessage(final Context context) {
        final DialogInterface.OnClickListener okListenerLocation = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    int perm_check = Util.getPermCheck(context);
                    Bugfender.d(BUGTAG, "perm_check " + perm_check);
                    if (perm_check < 5) {
                        Util.updatePermCheck(context);
                        askPermissions();
                    }
                }
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.main_loc_popup))
                .setPositiveButton(getResources().getString(R.string.main_loc_popup_accept), okListenerLocation).show();
    }

    /**
     * Applies an extended activity from the server reply: end time and local times, last_update
     * stamped now, working set and high risk cleared, then saved. A missing key stops at that
     * field and opens the timed failure dialog; the redraw, alerts and shake restart run either
     * way.
     */
    public void activityExtend(JSONObject jobj) {

        // Set Live Activity
        try {

            worker.activity_name = jobj.getString("name");
            worker.activity_minutes = jobj.getString("minutes");
            worker.activity_end_at_unix = jobj.getLong("end_at_unix");
            worker.activity_start_at_local = jobj.getString("start_at_local");
            worker.activity_end_at_local = jobj.getString("end_at_local");
            worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
            worker.working = true;
            worker.activity_active = true;
            worker.activity_completed = false;
            worker.activity_cancelled = false;
            worker.high_risk_time = 0;
            worker.high_risk = false;
            worker.save(MainActivity.this);

        } catch (Exception ex1) {
            Bugfender.w(BUGTAG, "Timed Activity Extend Failed");
            Bugfender.e(BUGTAG, ex1.getMessage());
            timedActivityFail();
            progDailog.dismiss();
        }

        Bugfender.d(BUGTAG, "Last Update " + worker.last_update);
        Bugfender.d(BUGTAG, "Check In Due "+ (int) worker.getCheckInSecs());

        setLayout();
        scheduleAlert(true);
        startShakeDetection();

    }

    /**
     * Completing counts as a check-in: the activity fields are cleared, last_update is stamped
     * now, the activity is marked completed and high risk cleared, and the alerts are rearmed from
     * that time.
     */
    public void activityComplete() {

        // Try and reset values
        try {

            worker.activity_name = "";
            worker.activity_minutes = "";
            worker.activity_end_time = "";
            worker.activity_end_at_unix = 0;
            worker.activity_start_at_local = "";
            worker.activity_end_at_local = "";

            // Set to last check in as they are really ok
            worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
            worker.working = true;
            worker.activity_active = false;
            worker.activity_completed = true;
            worker.activity_cancelled = false;
            worker.high_risk_time = 0;
            worker.high_risk = false;
            worker.save(MainActivity.this);

            // Update View
            worker.getCheckInSecs();

            setLayout();

        } catch (Exception ex1) {
            Bugfender.w(BUGTAG, "Timed Activity Complete Failed");
            Bugfender.e(BUGTAG, ex1.getMessage());
            timedActivityFail();
            progDailog.dismiss();
        }

        scheduleAlert(true);
        startShakeDetection();

    }

    /**
     * Shown when a timed activity action cannot reach the server or gets an unusable reply;
     * nothing is changed locally.
     */
    public void timedActivityFail() {

        NoInternet extra = new NoInternet();
        extra.message = "We cannot action the Timed Activity due to an internet connection issue. Please try again later.";
        extra.title = "Cannot Update Timed Activity";
        extra.c = this;
        extra.action = "timedFail";
        try {
            extra.show(getFragmentManager(), "Internet Error");
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }

    }

    /**
     * Asks the server to extend the running activity by a fixed 10 minutes with a body of
     * {"activity":{"extend":10}}; the reply's "activity" object is applied by activityExtend.
     */
    private class tryExtendActivity extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            int extend_minutes = 10;
            String service = "activity/extend?token=" + worker.token;
            Bugfender.d(BUGTAG, "Extend Timed Activity  / " + extend_minutes);

            Map<String, Object> postParams = new LinkedHashMap<>();
            JSONObject activity = new JSONObject();
            try {
                activity.put("extend", extend_minutes);
                postParams.put("activity", activity);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonStr = Util.postUrlStringRetry(service, postParams);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            try {
                // An empty or non-JSON reply, or one without "activity", throws here and shows the
                // timed failure dialog; the progress dialog is dismissed on both paths.
                JSONObject jsonobject = new JSONObject(jsonStr);
                JSONObject jobj = jsonobject.getJSONObject("activity");

                activityExtend(jobj);

                progDailog.dismiss();

            } catch (Exception ex) {
                Bugfender.w(BUGTAG, "Timed Activity Extend Failed");
                Bugfender.e(BUGTAG, ex.getMessage());
                timedActivityFail();
                progDailog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Completes the running activity with an empty body.
     */
    private class tryCompleteActivity extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String service = "activity/complete?token=" + worker.token;
            Bugfender.d(BUGTAG, "Complete Timed Activity ");

            Map<String, Object> postParams = new LinkedHashMap<>();
            String jsonStr = Util.postUrlStringRetry(service, postParams);
            return jsonStr;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            // As for status updates, only a reply holding "done" or "status" completes the activity
            // locally; anything else leaves it running and shows the failure dialog.
            if (jsonStr.contains("done") || jsonStr.contains("status")) {
                activityComplete();
            } else {
                timedActivityFail();
            }
            progDailog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Decides the location updates once bound, only while the screen is in the foreground: with
     * location and shifts enabled and the setting not "off", a running shift with permissions gets
     * the updated setting and updates started, a running shift without permissions is left alone
     * and no shift stops them; every other case stops them.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            if (! isBackground) {
                if (worker.enableLocation() && worker.enableShift()) {
                    if (Worker.getLocationSettingStr(MainActivity.this) == "off") {
                        // Shouldn't be running anyway but stop it
                        mService.removeLocationUpdates();
                    } else {
                        if (worker.working) {
                            if (checkLocPermissions()) {
                                mService.updateSetting();
                                mService.requestLocationUpdates();
                            }
                        } else {
                            // A shift ended before the service connected leaves them running.
                            mService.removeLocationUpdates();
                        }
                    }
                } else {
                    mService.removeLocationUpdates();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service's process goes away; the reference stays cleared until the
            // system reconnects.
            mService = null;
            mBound = false;
        }
    };

    public void loadWorker() {
        Bugfender.d(BUGTAG, "Load the worker");
        worker.load(MainActivity.this);
    }

    /**
     * Sends one status action and reduces the reply to one of three results for onPostExecute:
     * "success", "Issue: " plus the server's error text, or the action name itself, which counts
     * as failure.
     */
    private class statusUpdate extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String action = params[1];
            Bugfender.d(BUGTAG, "Status update: " + action);
            String msgStr = action;

            String location = Worker.getLastLocation(MainActivity.this);
            Map<String, Object> postParams = new LinkedHashMap<>();

            // The location is sent only when one is stored and the location setting is not "off".
            if (! location.contentEquals("")) {
                if (Worker.getLocationSettingStr(MainActivity.this) != "off") {
                    postParams.put("location", location);
                }
            }

            postParams.put("man_down", worker.getManDown(MainActivity.this));

            postParams.put("drive_mode", worker.getDriveMode(MainActivity.this));

            // A saved shortcut type is sent with this status and cleared, so only one request
            // carries it.
            String shortcut_action_type = Util.getSavedString(MainActivity.this, "shortcut_action_type");
            if (! shortcut_action_type.contentEquals("")) {
                postParams.put("shortcut_type", shortcut_action_type);
                Util.setSavedString(MainActivity.this, "shortcut_action_type", "");
            }

            String service = "status/" + action + "?token=" + worker.token;
            String jsonStr = Util.postUrlStringRetry(service, postParams);
            // Matching is by substring, so a reply with "done" or "status" anywhere is success.
            // One with "error" is parsed for its message; if that parse fails, msgStr stays the
            // action name. For example an empty reply to "ok" returns "ok", which onPostExecute
            // treats as failure, opening the check-in failure dialog.
            if (jsonStr.contains("done") || jsonStr.contains("status")) {
                msgStr = "success";
            } else if (jsonStr.contains("error")) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String errorMsg = jsonObject.getString("error");
                    Bugfender.d(BUGTAG, errorMsg);
                    msgStr = "Issue: " + errorMsg;
                } catch (Exception ex) {
                    Bugfender.w(BUGTAG, ex.getMessage());
                }
            }

            return msgStr;
        }

        @Override
        protected void onPostExecute(String msgStr) {

            closeDialog();

            // A server-reported issue shows its message and changes no state; sendFunction keeps
            // its value.
            if (msgStr.contains("Issue:")) {

                NoInternet extra = new NoInternet();
                extra.message = msgStr;
                extra.title = "Shift Issue";
                extra.c = MainActivity.this;
                extra.action = "status_failed_error";
                try {
                    extra.show(getFragmentManager(), "Status Fail Error");
                } catch (Exception ex) {
                    Bugfender.e(BUGTAG, ex.getMessage());
                }

             } else {

                if (! msgStr.contentEquals("success")) {

                    // Any other non-success result runs the failure handling, which shows the
                    // dialog for sendFunction and clears it.
                    processSendFunction(false);

                } else {

                    // On success the state change for sendFunction runs; this path does not clear
                    // sendFunction.
                    if (sendFunction == "startShift") {
                        startShift();
                    }

                    if (sendFunction == "helpSent") {
                        helpSent();
                    }

                    if (sendFunction == "okSent") {
                        okSent();
                    }

                    if (sendFunction == "endShift") {
                        endShift();
                    }

                    if (sendFunction == "helpCancel") {
                        helpCancel();
                    }

                }
            }

            // A sync and a redraw follow every result, so the screen picks up the server's view
            // even after a failure.
            trySync();

            setLayout();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    /**
     * Finishes an action by its success flag: closes the dialog, redraws, runs the state change or
     * failure dialog chosen by sendFunction, clears it, and after a success shows the SmsSent
     * dialog. Within this class it is called only with false.
     */
    public  void processSendFunction(boolean success) {

        closeDialog();

        setLayout();

        if (sendFunction != "") {

            if (sendFunction == "startShift") {
                if (success) {
                    startShift();
                } else {
                    startShiftFail();
                }
            }

            if (sendFunction == "helpSent") {
                if (success) {
                    helpSent();
                } else {
                    helpSentFail();
                }
            }

            if (sendFunction == "okSent") {
                if (success) {
                    okSent();
                    // A successful check-in during a timed activity also completes it locally.
                    if (worker.activity_active) {
                        // Complete a timed activity versus just a check in
                        activityComplete();
                    }
                } else {
                    okSentFail();
                }
            }

            if (sendFunction == "endShift") {
                if (success) {
                    endShift();
                } else {
                    endShiftFail();
                }
            }

            if (sendFunction == "helpCancel") {
                if (success) {
                    helpCancel();
                } else {
                    helpCancelFail();
                }
            }

        }

        sendFunction = "";

        if (success) {
            SmsSent smsT = new SmsSent();
            smsT.c = this;
            try {
                smsT.show(getFragmentManager(), "Sms Sent");
            } catch (Exception md) {
                Bugfender.e(BUGTAG, md.getMessage());
            }
        }

    }

    /**
     * Ends the shift locally: stops location updates, man-down and shake detection, clears help,
     * working and activity, stamps last_update, saves and finishes a pending logout; scheduleAlert
     * then clears the alarms and notifications and, with no shift, arms nothing.
     */
    public void endShift() {
        // mService is null before onServiceConnected and after disconnect.
        if (mService != null) {
            mService.removeLocationUpdates();
        }
        this.stopManDown();
        this.stopShakeDetection();

        worker.helpsent = false;
        worker.working = false;
        worker.activity_active = false;
        worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        worker.save(this);

        if (processLogout) {
            finishLogout();
        }

        // The sync timer stops here; a later startShift restarts it through callSyncTask.
        stopSyncTask();
        scheduleAlert(true);

        cancelCountdownNotification();

    }

    /**
     * Shows the end-shift failure dialog with call and text instructions; the text message is the
     * PIN, "end" and the last location, comma separated. A number type of "sms" offers only the
     * text, "phone" only the call, and any other value both.
     */
    public void endShiftFail() {
        NoInternet extra = new NoInternet();
        extra.message = getPhoneString("3", "Shift End");
        extra.title = getResources().getString(R.string.main_statusfail_title) + " Shift End";
        extra.c = this;
        extra.action = "endShift";
        extra.sms_message = worker.pin + ",end," + Worker.getLastSmsLocation(MainActivity.this);
        extra.phone_number = worker.phoneNumber;
        extra.sms_number = worker.phoneNumberSms;
        if (! worker.phoneNumberType.contentEquals("sms")) {
            extra.callNow = true;
        }
        if (! worker.phoneNumberType.contentEquals("phone")) {
            extra.smsNow = true;
        }
        try {
            extra.show(getFragmentManager(), "Internet Error");
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }
    }

    /**
     * Starts the shift locally, then location, sync, alerts, man-down and shake. Location is
     * skipped when worker.isTryApp(this, "location") holds; otherwise, with location enabled and
     * not "off", missing permissions lead to a counted prompt when worker.showLocationPopup allows
     * it, and granted ones start updates if the service is bound, or later in onServiceConnected
     * if not.
     */
    public void startShift() {

        Bugfender.d(BUGTAG, "Run Start Shift");
        worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        worker.working = true;
        worker.resetActivity();
        worker.save(this);

        Bugfender.d(BUGTAG, "Last Update " + worker.last_update);
        Bugfender.d(BUGTAG, "Check In Due "+ (int) getCheckInSecs());

        if (! worker.isTryApp(this, "location")) {
            if (worker.enableLocation() && worker.enableShift()) {
                if (Worker.getLocationSettingStr(this) != "off") {
                    if (!checkLocPermissions()) {
                        if (worker.showLocationPopup(this)) {
                            Bugfender.d(BUGTAG, "Ask start shift permissions");
                            worker.incrementLocationPopup(this);
                            askPermissions();
                        }
                    } else if (mService != null) {
                        mService.requestLocationUpdates();
                    }
                }
            }
        }

        callSyncTask();
        scheduleAlert(true);
        
        // A new shift clears any pending man-down click before starting the service.
        worker.setRequireManDownClick(this, false);
        this.startManDown();
        this.startShakeDetection();

        if (worker.isTryApp(this, "start")) {
            Toast toast = Toast.makeText(this, "Your shift has now started. Head back to the website for your next instruction.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 20);
            toast.show();
        }

    }

    /**
     * Start-shift failure dialog; the text message carries "start" and the call steps end with 2.
     */
    public void startShiftFail() {
        NoInternet extra = new NoInternet();
        extra.message = getPhoneString("2", "Shift Start");
        extra.title = getResources().getString(R.string.main_statusfail_title) + " Shift Start";
        extra.c = this;
        extra.action = "startShift";
        extra.sms_message = worker.pin + ",start," + Worker.getLastSmsLocation(MainActivity.this);
        extra.phone_number = worker.phoneNumber;
        extra.sms_number = worker.phoneNumberSms;
        if (! worker.phoneNumberType.contentEquals("sms")) {
            extra.callNow = true;
        }
        if (! worker.phoneNumberType.contentEquals("phone")) {
            extra.smsNow = true;
        }
        try {
            extra.show(getFragmentManager(), "Internet Error");
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }
    }

    /**
     * Marks help as sent, stamps and saves it, and rearms the alerts; the next redraw switches to
     * the help-sent view.
     */
    public void helpSent() {

        worker.helpsent = true;
        worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        worker.save(this);
        scheduleAlert(true);

        if (worker.isTryApp(this,"help")) {
            Toast toast = Toast.makeText(this, "Help has been requested. Head back to the website for your next instruction.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 20);
            toast.show();
        }

    }

    /**
     * Help failure dialog; the text message carries "help" and the call steps end with 0.
     */
    public void helpSentFail() {
        NoInternet extra = new NoInternet();
        extra.message = getPhoneString("0", "Help");
        extra.title = getResources().getString(R.string.main_statusfail_title) + " Help";
        extra.c = this;
        extra.action = "helpSent";
        extra.sms_message = worker.pin + ",help," + Worker.getLastSmsLocation(MainActivity.this);
        extra.phone_number = worker.phoneNumber;
        extra.sms_number = worker.phoneNumberSms;
        if (! worker.phoneNumberType.contentEquals("sms")) {
            extra.callNow = true;
        }
        if (! worker.phoneNumberType.contentEquals("phone")) {
            extra.smsNow = true;
        }
        try {
            extra.show(getFragmentManager(), "Internet Error");
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }
    }

    public void helpCancel() {
        // The finished help countdown is dropped too, as the "I'm ok" button does.
        helpCountDown = null;
        // Clears help, then okSent stamps a check-in and rearms the alerts, so cancelling help
        // also counts as checking in.
        worker.helpsent = false;
        worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        worker.save(this);
        okSent();
        scheduleAlert(true);
    }

    /**
     * Help-cancel failure dialog; the text message carries "ok" and the call steps end with 4.
     */
    public void helpCancelFail() {
        NoInternet extra = new NoInternet();
        extra.message = getPhoneString("4", "Help Cancel");
        extra.title = getResources().getString(R.string.main_statusfail_title) + " Help Cancel";
        extra.c = this;
        extra.action = "helpCancel";
        extra.sms_message = worker.pin + ",ok," + Worker.getLastSmsLocation(MainActivity.this);
        extra.phone_number = worker.phoneNumber;
        extra.sms_number = worker.phoneNumberSms;
        if (! worker.phoneNumberType.contentEquals("sms")) {
            extra.callNow = true;
        }
        if (! worker.phoneNumberType.contentEquals("phone")) {
            extra.smsNow = true;
        }
        try {
            extra.show(getFragmentManager(), "Internet Error");
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }
    }

    /**
     * Records a check-in now as both last_update and last_checkin, clears high risk, saves, rearms
     * the alerts from the new time and restarts shake detection.
     */
    public void okSent() {
        worker.last_update = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
        worker.last_checkin = worker.last_update;
        // Also resets other flags.
        worker.high_risk_time = 0;
        worker.high_risk = false;
        worker.save(this);
        scheduleAlert(true);
        this.startShakeDetection();
    }

    /**
     * Check-in failure dialog with its own title; the text message carries "ok" and the call steps
     * end with 1.
     */
    public void okSentFail() {
        NoInternet extra = new NoInternet();
        extra.message = getPhoneString("1", "Check In");
        extra.title = "Cannot Send CheckIn";
        extra.c = this;
        extra.action = "okSent";
        extra.sms_message = worker.pin + ",ok," + Worker.getLastSmsLocation(MainActivity.this);
        extra.phone_number = worker.phoneNumber;
        extra.sms_number = worker.phoneNumberSms;
        if (! worker.phoneNumberType.contentEquals("sms")) {
            extra.callNow = true;
        }
        if (! worker.phoneNumberType.contentEquals("phone")) {
            extra.smsNow = true;
        }
        try {
            extra.show(getFragmentManager(), "Internet Error");
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }
    }

    /**
     * Clears registration and help in the "Settings" preferences with commit, which writes before
     * the login screen starts and this activity finishes.
     */
    public void finishLogout() {
        try {
            SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("registered", false);
            editor.putBoolean("helpsent", false);
            editor.commit();

            Bugfender.setDeviceBoolean("user.is.logged",false);

            Class ourClass = Class.forName("com.peldetor.okalone.LoginActivity");
            Intent ourIntent = new Intent(MainActivity.this, ourClass);
            startActivity(ourIntent);
            finish();
        } catch (ClassNotFoundException e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }

    /**
     * Logging out during a shift first ends it through the normal end-shift request, and endShift
     * then sees processLogout and finishes the logout; if the request fails, the failure dialog
     * shows and the worker stays logged in. Outside a shift the logout is immediate.
     */
    public void processLogout() {
        if (worker.working) {
            this.processLogout = true;
            progDailog = ProgressDialog.show(this, "Ending Shift", getResources().getString(R.string.main_wait), true);
            sendFunction = "endShift";
            if (Util.isOnline(this)) {
                new statusUpdate().execute(new String[]{worker_id, "end"});
            } else {
                this.sendSmsMessage("end");
            }
            setLayout();
        } else {
            finishLogout();
        }
    }

    /**
     * Offline path: closes the progress dialog and runs the failure handling for sendFunction at
     * once, which opens the failure dialog with its text and call options; it returns false.
     */
    private boolean sendSmsMessage(String action) {
        closeDialog();
        processSendFunction(false);
        return false;
    }

    /**
     * Builds the HTML text for the failure dialogs. Any type but "sms" gets the three call steps,
     * with the number, the PIN and then pinend; "sms" gets a text-only message without number or
     * PIN.
     */
    public String getPhoneString(String pinend, String type) {
        String msg = getResources().getString(R.string.main_statusfail_msg1) + " " + type + " "
                + getResources().getString(R.string.main_statusfail_msg2) + " "
                + getResources().getString(R.string.main_statusfail_smscall) + "<br/>"
                + "1) " + getResources().getString(R.string.main_statusfail_step1) + " "
                + worker.phoneNumberStr + " <br/>2) "
                + getResources().getString(R.string.main_statusfail_step2) + " " + worker.pin + "<br/>"
                + "3) " + getResources().getString(R.string.main_statusfail_step3) + " " + pinend;

        // SMS ONLY
        if (worker.phoneNumberType.contentEquals("sms")) {
            msg = getResources().getString(R.string.main_statusfail_msg1) + " " + type + " "
                    + getResources().getString(R.string.main_statusfail_msg2) + "<br/>"
                    + getResources().getString(R.string.main_statusfail_sms)
                    + "<br/>";
        }
        // CALL ONLY
        if (worker.phoneNumberType.contentEquals("phone")) {
            msg = getResources().getString(R.string.main_statusfail_msg1) + " " + type + " "
                    + getResources().getString(R.string.main_statusfail_msg2) + " "
                    + getResources().getString(R.string.main_statusfail_smscall) + "<br/>"
                    + "1) " + getResources().getString(R.string.main_statusfail_step1) + " "
                    + worker.phoneNumberStr + " <br/>2) "
                    + getResources().getString(R.string.main_statusfail_step2) + " " + worker.pin + "<br/>"
                    + "3) " + getResources().getString(R.string.main_statusfail_step3) + " " + pinend;
        }
        return msg;
    }

    /**
     * Reloads the worker; setLayout and trySync call it before reading worker fields.
     */
    private void getPreferences() {
        worker.load(this);
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Chooses the location permission flow by Android version. On 11 and later foreground and
     * background are asked in separate steps, since the system does not grant background location
     * in the same request there: the first missing one gets an explanation dialog and then its
     * request, and location_steps lets the next onResume continue. On 10 one dialog leads to
     * asking for both together, below 10 the request is made directly, and with both granted on
     * 11+ nothing is shown.
     */
    private void askPermissions() {

        final DialogInterface.OnClickListener okListenerPermissionsOld = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == AlertDialog.BUTTON_POSITIVE) {
                    askPermmissionsPopup();
                }
            }
        };

        final DialogInterface.OnClickListener okListenerPermissionsForeground = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == AlertDialog.BUTTON_POSITIVE) {
                    askForegroundPopup();
                }
            }
        };

        final DialogInterface.OnClickListener okListenerPermissionsBackground = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == AlertDialog.BUTTON_POSITIVE) {
                    askBackgroundPopup();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            if (! checkForeLocPermissions()) {

                Bugfender.d(BUGTAG, "Android >=11 Message Foreground");
                location_steps = true;
                new AlertDialog.Builder(this)
                        .setMessage(HtmlCompat.fromHtml("<h3>" + getResources().getString(R.string.perm_intro_two)
                                + "</h3><b>1:</b> " + getResources().getString(R.string.perm_intro_step1)
                                + " <br/>" + getResources().getString(R.string.perm_tap)
                                + " > <b>" + getResources().getString(R.string.perm_using) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton("Continue", okListenerPermissionsForeground).show();

            } else if (! checkBackLocPermissions()) {

                Bugfender.d(BUGTAG, "Android >=11 Message Background");
                new AlertDialog.Builder(this)
                        .setMessage(HtmlCompat.fromHtml("<h3>" + getResources().getString(R.string.perm_intro_two)
                                + "</h3><b>Step 2:</b> " + getResources().getString(R.string.perm_intro_step2)
                                + " <br/>" + getResources().getString(R.string.perm_select)
                                + " > <b>" + getResources().getString(R.string.perm_alltime) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton("Continue", okListenerPermissionsBackground).show();

            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Bugfender.d(BUGTAG, "Android 10 Message");
            new AlertDialog.Builder(this)
                   .setMessage(HtmlCompat.fromHtml(getResources().getString(R.string.perm_intro) +
                           "<br/><b>" + getResources().getString(R.string.perm_alltime) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                   .setPositiveButton("Continue", okListenerPermissionsOld).show();

        } else {

            Bugfender.d(BUGTAG, "Android 9 and Lower Message");

            this.askPermmissionsPopup();

        }

    }

    /**
     * Requests fine location only if it is missing; an exception from the request is logged.
     */
    private void askForegroundPopup() {

        Bugfender.d(BUGTAG, "Start ask foreground permissions popup");

        try {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (permissions.size() > 0) {
                Bugfender.d(BUGTAG, "Run ask permissionsForeground popup");
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSION);
            }
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }

    }

    /**
     * Requests background location only if it is missing and sets location_steps so the flow
     * continues on return.
     */
    private void askBackgroundPopup() {

        try {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            if (permissions.size() > 0) {
                location_steps = true;
                Bugfender.d(BUGTAG, "Run ask permissionsBackground popup");
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSION);
            }
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }

    }

    /**
     * Requests fine and background location together when fine is missing; with fine already
     * granted nothing is requested, even if background is missing.
     */
    private void askPermmissionsPopup() {

        Bugfender.d(BUGTAG, "Start ask permissions popup");

        try {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            if (permissions.size() > 0) {
                Bugfender.d(BUGTAG, "Run ask permissions popup");
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]),
                        REQUEST_CODE_PERMISSION);
            }
        } catch (Exception ex) {
            Bugfender.e(BUGTAG, ex.getMessage());
        }

    }

    /**
     * True when fine location and, on Android 10+, background location are granted; below 10
     * background counts as granted, and an exception leaves the unchecked value at true.
     */
    private boolean checkLocPermissions() {
        Boolean locFore = true;
        Boolean locBack = true;
        try {
            locFore = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                locBack = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception ex) {
            Bugfender.e("BUGTAG", ex.getMessage());
        }
        if (locFore && locBack) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkForeLocPermissions() {
        Boolean locFore = true;
        try {
            locFore = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ex) {
            Bugfender.e("BUGTAG", ex.getMessage());
        }
        return locFore;
    }

    /**
     * No version check here; the callers in this class reach it only on Android 11+ or 12+.
     */
    private boolean checkBackLocPermissions() {
        Boolean locBack = true;
        try {
            locBack = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ex) {
            Bugfender.e("BUGTAG", ex.getMessage());
        }
        return locBack;
    }

    /**
     * Registers the two high-importance channels that bypass Do Not Disturb: the main one with the
     * worker's alarm sound and the discrete one with the silent raw sound. As the sound is fixed
     * once a channel exists, a later change of alarm does not reach an existing main channel.
     */
    private void createNotificationChannel(Context c, Worker worker) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Ok Alone Notifications";
            String description = "Check in notifications for Ok Alone";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            channel.enableLights(true);
            channel.enableVibration(true);

            channel.setBypassDnd(true);
            // Set the sound
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            channel.setSound(Uri.parse("android.resource://com.peldetor.okalone/" + worker.getAlarm(c)), att);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            // Discrete Notification Channel
            CharSequence nameDiscrete = "Ok Alone Notifications - Discrete";
            NotificationChannel channelDiscrete = new NotificationChannel(CHANNEL_ID_DISCRETE, nameDiscrete, importance);
            channelDiscrete.setDescription("Discrete notifications for Ok Alone");
            channelDiscrete.enableLights(true);
            channelDiscrete.enableVibration(true);
            channelDiscrete.setBypassDnd(true);

            // Set the sound
            AudioAttributes attDiscrete = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            channelDiscrete.setSound(Uri.parse("android.resource://com.peldetor.okalone/" + R.raw.silence), attDiscrete);

            notificationManager.createNotificationChannel(channelDiscrete);

        }
    }

    /**
     * Clears the alerts and rebuilds them from the worker. During a shift with a timer, high risk
     * or an activity, the first alarm is set for the seconds until due, with anything under 5
     * moved to 15, and unless scheduleAlarm is false or drive mode is active four repeats follow
     * at notification_freq intervals. For 600 seconds and a frequency of 120 they fire at +600,
     * +720, +840, +960 and +1080 seconds; an overdue -30 fires at +15, +135 and so on. The
     * countdown notification is posted at the end during any shift.
     */
    public void scheduleAlert(boolean scheduleAlarm) {

        this.cancelAlert();

        if (worker.working) {

            if (worker.enableTimer() || worker.high_risk || worker.activity_active) {
                int seconds = (int) this.getCheckInSecs();
                alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(this, AlarmReceiver.class);
                // Five request codes give five distinct PendingIntents for the same Intent; under
                // one code each set would replace the previous alarm.
                broadcast = PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                broadcast1 = PendingIntent.getBroadcast(this, 101, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                broadcast2 = PendingIntent.getBroadcast(this, 102, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                broadcast3 = PendingIntent.getBroadcast(this, 103, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                broadcast4 = PendingIntent.getBroadcast(this, 104, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                if (seconds < 5) {
                    seconds = 15;
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, seconds);

                int repeat_secs = worker.notification_freq;

                // A fresh activity starts with null fields, so cancelAlert cannot reach alarms set
                // by an earlier instance; these PendingIntents match those by request code and
                // Intent, so this cancels them.
                alarmManager.cancel(broadcast);
                alarmManager.cancel(broadcast1);
                alarmManager.cancel(broadcast2);
                alarmManager.cancel(broadcast3);
                alarmManager.cancel(broadcast4);

                cancelAlert();

                Bugfender.d(BUGTAG, "Schedule Alert at " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")).format(calendar.getTime()));

                // No repeat notifications when in drive mode
                if (worker.isDriveModeActive(this)) {
                    scheduleAlarm = false;
                }

                // Android 12+ without exact alarm permission sets no alarm here; onResume asks for
                // the permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Bugfender.d(BUGTAG, "Schedule notifications for Android 12 and above");
                    if (alarmManager.canScheduleExactAlarms()) {
                        // setAlarmClock fires at the exact time, also in Doze, and shows as an
                        // upcoming alarm.
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast), broadcast);
                        if (scheduleAlarm) {
                            calendar.add(Calendar.SECOND, repeat_secs);
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast1), broadcast1);
                            calendar.add(Calendar.SECOND, repeat_secs);
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast2), broadcast2);
                            calendar.add(Calendar.SECOND, repeat_secs);
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast3), broadcast3);
                            calendar.add(Calendar.SECOND, repeat_secs);
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast4), broadcast4);
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast), broadcast);
                    if (scheduleAlarm) {
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast1), broadcast1);
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast2), broadcast2);
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast3), broadcast3);
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), broadcast4), broadcast4);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // setExact keeps the exact time on these versions; below them set is exact
                    // already.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
                    if (scheduleAlarm) {
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast1);
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast2);
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast3);
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast4);
                    }
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
                    if (scheduleAlarm) {
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast1);
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast2);
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast3);
                        calendar.add(Calendar.SECOND, repeat_secs);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast4);
                    }
                }
            }

            // Posted last, because cancelAlert above clears every notification of the app.
            startCountdownNotification();

        }

    }

    /**
     * Cancels every notification this app has posted, including the countdown, then each alarm
     * this instance has set; it also refreshes alarmManager for the callers that read it
     * afterwards.
     */
    public void cancelAlert() {

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        if (broadcast != null) {
            try { alarmManager.cancel(broadcast); } catch(Exception ea) { Bugfender.e(BUGTAG, ea.getMessage()); }
        }
        if (broadcast1 != null) {
            try { alarmManager.cancel(broadcast1); } catch(Exception ea) { Bugfender.e(BUGTAG, ea.getMessage()); }
        }
        if (broadcast2 != null) {
            try { alarmManager.cancel(broadcast2); } catch(Exception ea) { Bugfender.e(BUGTAG, ea.getMessage()); }
        }
        if (broadcast3 != null) {
            try { alarmManager.cancel(broadcast3); } catch(Exception ea) { Bugfender.e(BUGTAG, ea.getMessage()); }
        }
        if (broadcast4 != null) {
            try { alarmManager.cancel(broadcast4); } catch(Exception ea) { Bugfender.e(BUGTAG, ea.getMessage()); }
        }

    }

    /**
     * Explains the alarms permission and opens its settings page on Continue; if the permission is
     * already allowed nothing is shown.
     */
    private void requestAlarmPermissionPopup() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            Bugfender.d(BUGTAG, "Schedule Alarm for Android 12 and above");
            if (! alarmManager.canScheduleExactAlarms()) {

                final DialogInterface.OnClickListener okListenerAlarm = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == DialogInterface.BUTTON_POSITIVE) {
                            requestAlarmPermission();
                        }
                    }
                };

                String message = "<h3>Please Allow Alarms and Reminders</h3>So Ok Alone can remind you to check-in we require the alarm and reminders permission. Please click Continue to allow this permission.";
                new AlertDialog.Builder(this)
                        .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton("Continue", okListenerAlarm).show();

            }
        }

    }

    /**
     * Opens the system page for exact alarms with this package as the data, so the page shows this
     * app directly.
     */
    private void requestAlarmPermission() {
        Bugfender.d(BUGTAG, "Request Schedule Alarm Permission");
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        Uri uri = Uri.fromParts("package", this.getPackageName(),null);
        intent.setData(uri);
        startActivity(intent);
    }
}
