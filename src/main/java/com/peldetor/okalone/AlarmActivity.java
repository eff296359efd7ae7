/*
 * Lets the user pick and preview the alarm sound on Android 7.1 and older. On Android 8 and later
 * it instead opens the system settings for the app's notification channel. The choice is kept by a
 * Worker loaded from storage: the spinner saves its position through setAlarm, and setPlayer
 * builds a new MediaPlayer from getAlarm whenever the choice changes or playback starts. The play
 * button toggles between starting and stopping that player, and onDestroy releases it.
 */
package com.peldetor.okalone;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bugfender.sdk.Bugfender;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener, View.OnClickListener{
    final String BUGTAG = "AlarmActivity";

    /**
     * Holds the stored settings, including the alarm choice read here and by the alarm receivers.
     */
    Worker worker;
    /**
     * Current preview player; setPlayer replaces and releases it, so it is non-null from onCreate
     * onward.
     */
    MediaPlayer mp;
    Button play;
    Button choosealarm;
    Button gotosettings;

    TextView info;
    TextView info_settings;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        Bugfender.d(BUGTAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.menulogo);
        toolbar.setTitle(this.getResources().getString(R.string.nav_alarms));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The Worker must be loaded before setPlayer, because getAlarm supplies the sound resource
        // the player is built from.
        worker = new Worker();
        worker.load(this);

        // The player is built before the play button is looked up. This is fine because its
        // completion listener touches the button only when a sound ends, by which time the button
        // is assigned.
        setPlayer();


        choosealarm = findViewById(R.id.choosealarm);
        choosealarm.setOnClickListener(this);

        gotosettings = findViewById(R.id.gotosettings);
        gotosettings.setOnClickListener(this);

        info_settings = findViewById(R.id.info_settings);
        info = findViewById(R.id.info);

        play = findViewById(R.id.play);
        play.setOnClickListener(this);

        // Spinner element
        Spinner spinner = findViewById(R.id.spinner);
        // From Android 8 the sound is chosen in the notification channel settings
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Bugfender.d(BUGTAG, "Android 10+ so show button");
            choosealarm.setVisibility(View.GONE);
            play.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
        } else {
            Bugfender.d(BUGTAG, "Android 9- so show options");
            gotosettings.setVisibility(View.GONE);
            info_settings.setVisibility(View.GONE);

            spinner.setOnItemSelectedListener(this);

            // Spinner Drop down elements
            List<String> categories = new ArrayList<String>();
            categories.add("Classic Alarm");
            categories.add("Apple Ring");
            categories.add("Dubai Police");
            categories.add("English Man");
            categories.add("English Woman");
            categories.add("Nextel");
            categories.add("Loud Alarm");
            categories.add("Russian Electro");
            categories.add("American Woman");
            categories.add("Warning");
            categories.add("Alarma Musical");

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

            // Drop down layout style
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spinner.setAdapter(dataAdapter);

            // The saved alarm number is used directly as the spinner index, so the order of the
            // list above must match the order in which Worker stores and maps alarm numbers.
            int alarm_id = worker.getAlarmInt(this);
            spinner.setSelection(alarm_id);
        }


    }

    /**
     * Builds a new player for the currently saved alarm each time it is called, releasing the one
     * before it.
     */
    public void setPlayer() {
        // The old player is released before it is replaced, so its media resources are freed; it
        // is null only on the first call, from onCreate.
        if (mp != null) {
            mp.release();
        }
        mp = MediaPlayer.create(AlarmActivity.this, worker.getAlarm(this));
        // Resets the label when a sound ends by itself, so the next tap starts playback instead of
        // trying to stop it.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play.setText("Play");
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // On selecting a spinner item
        String item = parent.getItemAtPosition(position).toString();
        // The position is saved at once, so the choice persists without a save step and the
        // receivers use it the next time they fire.
        worker.setAlarm(this, position);
        // Showing selected spinner item
        Toast.makeText(parent.getContext(), "Selected: " + item, Toast.LENGTH_LONG).show();

        // Stop the previous sound if it is playing
        if(mp.isPlaying()) {
            mp.stop();
            play.setText("Play");
        }
        // Rebuilds the player so the next preview plays the newly chosen sound.
        setPlayer();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play) {
            if(mp.isPlaying()) {
                play.setText("Play");
                mp.stop();
            } else {
                // A stopped MediaPlayer cannot start again without being prepared, so a fresh
                // player is built before every start.
                setPlayer();
                mp.start();
                play.setText("Stop");
            }
        }
        if (v.getId() == R.id.choosealarm) {
            // The selection is already saved, so this button only closes the screen.
            this.navigateUp();
        }
        if (v.getId() == R.id.gotosettings) {
            // Opens the settings page for the app's notification channel, the same channel id the
            // alarm receivers post to, where the sound is set from Android 8.
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, Util.getNotificationChannel());
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the last player built by setPlayer.
        mp.release();
        super.onDestroy();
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
}
