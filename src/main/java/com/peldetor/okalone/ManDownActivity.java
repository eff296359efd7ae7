/*
 * Man-down settings screen with three spinners: on/off, timer length and sensitivity. onCreate
 * fills each spinner and selects the entry matching the Worker's saved value. onItemSelected
 * writes each choice back through a Worker setter as soon as it is picked. Changing the on/off or
 * timer choice also raises the Worker's show-notice flag. The save button and the toolbar's up
 * arrow just close the screen, because every choice has already been stored.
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

/**
 * The activity listens to all three spinners and the save button itself, so onItemSelected and
 * onClick tell the sources apart by view id.
 */
public class ManDownActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    final String BUGTAG = "ManDownActivity";
    /**
     * Loaded once in onCreate; both the initial spinner selections and the before-and-after
     * comparisons in onItemSelected read its fields.
     */
    Worker worker;

    ArrayAdapter <String>dataAdapter;
    ArrayAdapter <String>dataAdapter2;
    ArrayAdapter <String>dataAdapter3;
    Spinner timer_spinner, use_spinner, sensitivity_spinner;
    Button save;
    TextView info;
    TextView timer_info;
    TextView sensitivity_text;
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Bugfender.d( BUGTAG, "onCreate()" );

        setContentView( R.layout.activity_man_down );

        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setLogo( R.drawable.menulogo );
        toolbar.setTitle( getResources().getString( R.string.nav_mandown ) );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        // Loading must come before any spinner is set up, because the selections below are chosen
        // from these loaded fields.
        worker = new Worker();
        worker.load( this );
        
        // find the spinners
        timer_spinner = findViewById( R.id.timer_spinner );
        use_spinner = findViewById( R.id.use_spinner );
        sensitivity_spinner = findViewById( R.id.sensitivity_spinner );

        // find other page elements
        save = findViewById( R.id.save );
        info = findViewById( R.id.info );
        timer_info = findViewById( R.id.timer_info );
        sensitivity_text = findViewById( R.id.sensitivity_text );
        
        // set button listener
        save.setOnClickListener( this );
        
        // set listener
        use_spinner.setOnItemSelectedListener( this );

        // create a list with the on/off options
        List<String> list = new ArrayList <>();
        list.add("Man Down " + getResources().getString( R.string.mandown_on ));
        list.add("Man Down " + getResources().getString( R.string.mandown_off ));
        
        // create an ArrayAdapter
        dataAdapter = new ArrayAdapter <>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

        // attach data adapter to spinner
        use_spinner.setAdapter( dataAdapter );

        Bugfender.d( BUGTAG, "Man down setting: " + worker.man_down_use );
        
        // Position 0 means on and 1 means off, matching the order of the list above and the
        // mapping in onItemSelected.
        if (worker.man_down_use)
        {
            use_spinner.setSelection( 0 );
        }
        else
            use_spinner.setSelection( 1 );

        // set listener
        timer_spinner.setOnItemSelectedListener( this );
        // create a list with the timer options
        List<String> list2 = new ArrayList <>();
        list2.add("3 " + getResources().getString( R.string.mandown_minutes ));
        list2.add("5 " + getResources().getString( R.string.mandown_minutes ));
        list2.add("10 " + getResources().getString( R.string.mandown_minutes ));
        list2.add("15 " + getResources().getString( R.string.mandown_minutes ));
        list2.add("30 "  + getResources().getString( R.string.mandown_minutes ));
        list2.add("45 "  + getResources().getString( R.string.mandown_minutes ));
        list2.add("60 "  + getResources().getString( R.string.mandown_minutes ));
        // create an ArrayAdapter

        dataAdapter2 = new ArrayAdapter <>(this, android.R.layout.simple_spinner_item, list2);
        dataAdapter2.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

        // attach data adapter to spinner
        timer_spinner.setAdapter( dataAdapter2 );


        Bugfender.d(BUGTAG, "Man down timing: " + worker.man_down_secs);
        
        // Converts stored seconds to a list index, for example 600 to index 2, the 10-minute
        // entry. A value of 60 or 120 also shows as the 3-minute entry, and a value matching no
        // branch leaves the spinner's selection untouched.
        if (worker.man_down_secs == 60)
        {
            timer_spinner.setSelection( 0 );
        }
        else if (worker.man_down_secs == 120)
        {
            timer_spinner.setSelection( 0 );
        }
        else if (worker.man_down_secs == 180)
        {
            timer_spinner.setSelection( 0 );
        }
        else if (worker.man_down_secs == 300)
        {
            timer_spinner.setSelection( 1 );
        }
        else if (worker.man_down_secs == 600)
        {
            timer_spinner.setSelection( 2 );
        }
        else if (worker.man_down_secs == 900)
        {
            timer_spinner.setSelection( 3 );
        }
        else if (worker.man_down_secs == 1800)
        {
            timer_spinner.setSelection( 4 );
        }
        else if (worker.man_down_secs == 2700)
        {
            timer_spinner.setSelection( 5 );
        }
        else if (worker.man_down_secs == 3600)
        {
            timer_spinner.setSelection( 6 );
        }

        // set listener
        sensitivity_spinner.setOnItemSelectedListener( this );
        // create a list with the sensitivity options
        List<String> list3 = new ArrayList <>();
        list3.add(getResources().getString( R.string.mandown_low ));
        list3.add(getResources().getString( R.string.mandown_medium  ));
        list3.add(getResources().getString( R.string.mandown_high ));

        // create an ArrayAdapter
        dataAdapter3 = new ArrayAdapter <>(this, android.R.layout.simple_spinner_item, list3);
        dataAdapter3.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

        // attach data adapter to spinner
        sensitivity_spinner.setAdapter( dataAdapter3 );
        
        // The stored sensitivity is matched case-sensitively against exactly "Low", "Medium" and
        // "High". Any other text leaves the spinner's selection as it was.
        String check = worker.getManDownSensitivty(this);

        Bugfender.d(BUGTAG, "Man down sensitivity: " + check );
        
        if (check.contentEquals( "Low" ))
        {
            sensitivity_spinner.setSelection( 0 );
        }
        else if (check.contentEquals( "Medium" ))
        {
            sensitivity_spinner.setSelection( 1 );
        }
        else if (check.contentEquals( "High"))
        {
            sensitivity_spinner.setSelection( 2 );
        }


    }

    /**
     * Handles a selection from any of the three spinners and stores it straight away. When a
     * selection made in onCreate reaches this callback, the mapped value is written back. For
     * example, a stored 120 is shown at index 0, so the callback saves 180 and, because 120
     * differs, raises the notice flag.
     */
    @Override
    public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
    {
        int secs;
        boolean use;
        String sensitivity;
        
        if (parent.getId() == R.id.timer_spinner)
        {
            // The old value is read before the setter runs, so the comparison below sees what was
            // stored before this pick.
            int cur_secs = worker.man_down_secs;
            
            // This is the inverse of the mapping in onCreate: index 0 to 6 becomes 180, 300, 600,
            // 900, 1800, 2700 or 3600 seconds. Any position past 5 falls through to 3600.
            if (position == 0)
                secs = 180;
            else if (position == 1)
                secs = 300;
            else if (position == 2)
                secs = 600;
            else if (position == 3)
                secs = 900;
            else if (position == 4)
                secs = 1800;
            else if (position == 5)
                secs = 2700;
            else
                secs = 3600;
                
            Bugfender.d( BUGTAG, "Change seconds: " + secs );

            worker.setManDownSecs( this, secs );    
            // The notice flag is raised only on a real change; picking the value already stored
            // leaves the flag as it was.
            if (cur_secs != secs)
            {
                worker.setManDownShowNotice( this, true );
            }
        }
        else if (parent.getId() == R.id.use_spinner)
        {
            boolean cur_use = worker.man_down_use;
            
            if (position == 0)
                use = true;
            else
                use = false;
                
            worker.setManDownUse( this, use );
            if (cur_use != use)
            {
                worker.setManDownShowNotice( this, true );
            }
            Bugfender.d( BUGTAG, "Change use man down: " + use );
        }
        else if (parent.getId() == R.id.sensitivity_spinner)
        {
            // Position 0, or any unexpected position, is stored as "Low". Sensitivity changes do
            // not raise the notice flag.
            if (position == 1)
                sensitivity = "Medium";
            else if (position == 2)
                sensitivity = "High";
            else
                sensitivity = "Low";

            Bugfender.d( BUGTAG, "Change sensitivity: " + sensitivity );
            worker.setManDownSensitivty( this, sensitivity );
        }

    }

    @Override
    public void onNothingSelected( AdapterView<?> adapterView )
    {
        
    }
    
    @Override
    public void onClick( View v )
    {
        if (v.getId() == R.id.save)
        {
            navigateUp();
        }
    }
    
    /**
     * Every setting is saved the moment it is picked, so leaving the screen needs no further save
     * step.
     */
    public void navigateUp()
    {
        finish();
    }

    /**
     * Finishes the activity for any menu item, not only the home arrow, and reports the item as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        finish();
        return true;
    }

}
