/*
 * On confirmation, this dialog writes a status change straight into the saved Worker state and
 * then has MainActivity reload it. The positive button loads a fresh Worker, sets its help,
 * working and risk fields and both timestamps according to action, saves it, and calls loadWorker.
 * The negative button does nothing beyond closing the dialog.
 */
package com.peldetor.okalone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bugfender.sdk.Bugfender;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dialog asking whether to record a status change on the device. The caller sets action before
 * showing it, and c is the hosting activity, which must be a MainActivity because the positive
 * button casts it. A dialog the system recreates, such as after a rotation, keeps its action.
 */
public class ManualUpdate extends DialogFragment
{
    Context c;
    String message = "";
    String title = "";
    String button = "";
    String action = "";
    Boolean callNow = false;
    
    final String BUGTAG = "ManualUpdate";

    public Dialog onCreateDialog( Bundle savedInstanceState)
    {
        // c is taken from getActivity each time the dialog is built, so after a recreation it
        // points at the new activity.
        c = getActivity();
        if (savedInstanceState != null) {
            // Interned, because the action is compared with == against literals below.
            action = savedInstanceState.getString("action", "").intern();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle( getResources().getString( R.string.main_statusfail_man1 ) )
                .setMessage( getResources().getString( R.string.main_statusfail_man2 )  )
                .setNegativeButton( getResources().getString( R.string.main_no ),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }});

        builder.setPositiveButton( getResources().getString( R.string.main_yes ), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Bugfender.d(BUGTAG, "Positive click with action " + action);
                        
                        // Whole seconds since the epoch; the time zone does not change that count.
                        // For example, 1,700,000,000,999 ms becomes 1,700,000,000.
                        long current_time = (Calendar.getInstance( TimeZone.getTimeZone("UTC"))).getTimeInMillis()/1000;

                        Worker worker = new Worker();
                        worker.load(c);

                        // okSent, startShift and helpCancel all produce the same state: working,
                        // no help sent, high_risk_time cleared, and both timestamps set to now. An
                        // action matching none of these saves nothing, but loadWorker is still
                        // called.
                        if (action == "okSent") {
                            worker.helpsent = false;
                            worker.last_update = current_time;
                            worker.last_checkin = worker.last_update;
                            worker.high_risk_time = 0;
                            worker.working = true;
                            worker.save(c);
                            
                        }else if (action == "startShift") {
                            worker.helpsent = false;
                            worker.last_update = current_time;
                            worker.last_checkin = worker.last_update;
                            worker.high_risk_time = 0;
                            worker.working = true;
                            worker.save(c);
                            
                        }else if (action == "helpSent") {
                            // Same as a check-in except that helpsent is set, so the Worker
                            // records that help was requested.
                            worker.helpsent = true;
                            worker.working = true;
                            worker.high_risk_time = 0;
                            worker.last_update = current_time;
                            worker.last_checkin = worker.last_update;
                            worker.save(c);
                            
                        }else if (action == "endShift") {
                            // Ending a shift clears working but still stamps both times with now.
                            worker.helpsent = false;
                            worker.working = false;
                            worker.last_checkin = current_time;
                            worker.high_risk_time = 0;
                            worker.last_update = current_time;
                            worker.save(c);
                            
                        }else if (action == "helpCancel") {
                            worker.last_update = current_time;
                            worker.last_checkin = worker.last_update;
                            worker.helpsent = false;
                            worker.high_risk_time = 0;
                            worker.working = true;
                            worker.save(c);
                            
                        }

                        ((MainActivity)c). loadWorker();
                        
                    }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the action that onCreateDialog restores when the system rebuilds the fragment.
        outState.putString("action", action);
    }
}
