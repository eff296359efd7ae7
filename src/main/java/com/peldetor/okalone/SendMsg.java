/*
 * Dialog for typing a free-text message and posting it to the server's status/message endpoint
 * with the worker's token. The draft lives in the "Settings" preferences under "theMsg": it is
 * loaded when the dialog is built, saved on every send attempt, and cleared only after success.
 * onStart takes over the Send button, an AsyncTask does the upload, and processSent reports the
 * result in a MsgSent dialog. The caller must set c to an Activity, and set worker, before showing
 * it.
 */
package com.peldetor.okalone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bugfender.sdk.Bugfender;

import java.util.LinkedHashMap;
import java.util.Map;

public class SendMsg extends DialogFragment
{
    final String BUGTAG = "SendMsg";
            
    String message = "";
    String title = "";
    /**
     * Read at the very start of onCreateDialog and cast to Activity in processSent, so it must be
     * set before the dialog is shown.
     */
    Context c;
    EditText text;
    Worker worker;
    String worker_id;
    MsgSent sentDailog;
    ProgressDialog progDailog;
    /**
     * Limits failure reports to one error dialog per tap; it is reset to true each time Send is
     * pressed.
     */
    Boolean show = true;

    View textEntryView;
    EditText box;
    AlertDialog d;
    TextView error;
    
    public Dialog onCreateDialog( Bundle savedInstanceState)
    {
        Bugfender.d( BUGTAG, "onCreateDialog" );
        
        SharedPreferences settings = c.getSharedPreferences( "Settings", Context.MODE_PRIVATE );

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        //Inflate layout
        textEntryView = getActivity().getLayoutInflater().inflate(R.layout.message,null);
        
        //Populate layout
        EditText box = textEntryView.findViewById(R.id.theMsg);
        // Restores any unsent draft, or an empty box when there is none.
        box.setText( String.valueOf( settings.getString( "theMsg", "" ) ) );
        
        TextView error = textEntryView.findViewById(R.id.error);
        // The error line starts hidden, and no code here makes it visible.
        error.setVisibility( View.GONE );
        
        
        builder.setView(textEntryView);
        
        builder.setTitle( c.getResources().getString( R.string.msg_title ) )
                .setNegativeButton( c.getResources().getString( R.string.msg_cancel ),
                        new DialogInterface.OnClickListener(){
                            public void onClick( DialogInterface dialog, int id)
                            {
                                // User cancelled the dialog
                            }
                        });
        // A listener is set here only so the Send button gets created; onStart replaces its click
        // handling.
        builder.setPositiveButton( c.getResources().getString( R.string.msg_send ),
                new DialogInterface.OnClickListener(){
                    public void onClick( DialogInterface dialog, int id)
                    {
                        // this is overridden
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // getButton returns the button only once the dialog has been shown, which is why this runs
        // in onStart. Setting the button's own click listener bypasses AlertDialog's automatic
        // dismiss, so the dialog stays open while sending.
        d = (AlertDialog)getDialog();
        if( d != null )
        {
            Button positiveButton = d.getButton( Dialog.BUTTON_POSITIVE );
            positiveButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    show = true;
                    // Fetched again from the inflated view so the text is read as it is at tap
                    // time.
                    box = textEntryView.findViewById(R.id.theMsg);
                    message = box.getText().toString();
                    SharedPreferences settings = c.getSharedPreferences( "Settings", Context.MODE_PRIVATE );
                    SharedPreferences.Editor editor = settings.edit();
                    // The draft is committed before sending, so a failed send can be retried with
                    // the text still in place.
                    editor.putString( "theMsg", message );
                    editor.commit();
                    
                    Boolean close=false;
                    
                    // Indeterminate progress dialog that the user cannot cancel; processSent
                    // dismisses it on either outcome.
                    progDailog = ProgressDialog.show( c,
                            c.getResources().getString( R.string.msg_sending ) , c.getResources().getString( R.string.msg_wait ), true );

                    // execute runs doInBackground off the UI thread and delivers its result to
                    // onPostExecute on the UI thread.
                    new sendMessage().execute( message );
                        
                    if( close) d.dismiss();
                }
            });
        }
    }


    /**
     * On success, clears the draft, closes both the progress dialog and this dialog, and shows the
     * sent notice. On failure, it shows an error but leaves this dialog open, with the saved text,
     * for another try.
     */
    public void processSent( Boolean status )
    {
        
        if (status)
        {
            SharedPreferences settings = c.getSharedPreferences( "Settings", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = settings.edit();
            editor.putString( "theMsg", "" );
            editor.commit();
            
            progDailog.dismiss();
            sentDailog = new MsgSent();
            sentDailog.message =  c.getResources().getString( R.string.msg_sent );
            sentDailog.title =  c.getResources().getString( R.string.msg_title );
            sentDailog.show( ((Activity) c).getFragmentManager(), "sentDailog" );
            d.dismiss();
        }
        else
        {
            // Stops a second error dialog from opening for the same tap; the next press of Send
            // re-arms it.
            if (show)
            {
                show = false;
                progDailog.dismiss();
                sentDailog = new MsgSent();
                sentDailog.c = c;
                sentDailog.title =  c.getResources().getString( R.string.msg_title );
                sentDailog.message =  c.getResources().getString( R.string.msg_error );
                sentDailog.show( ((Activity) c).getFragmentManager(), "sentDailog" );
            }

        }
    }


    private class sendMessage extends AsyncTask<String, Integer, String>
    {


        @Override
        protected String doInBackground( String... messages )
        {
            // Only the first argument is sent; execute is always called with a single message.
            String message = messages[0];

            Map<String, Object> data = new LinkedHashMap<>();
            data.put( "message", message );
            
            String result;
            
            // The worker's token goes in the query string and the message in the posted map, so
            // worker must be loaded before Send is pressed.
            String returned = Util.postUrlStringRetry( "status/message?token=" + worker.token, data );

            Bugfender.d( BUGTAG,"Returned: " + returned );

            // Any response containing "done" or "status" counts as sent. Everything else,
            // including an empty string, becomes "FAIL".
            if (returned.contains( "done" ) || returned.contains( "status" ))
            {
                result = "";
            }
            else
                result = "FAIL";

            return result;
        }

        @Override
        protected void onProgressUpdate( Integer... progress)
        {

        }

        @Override
        protected void onPostExecute( String result )
        {
            // Runs on the UI thread, so processSent can touch dialogs directly; only "FAIL" is
            // reported as a failure.
            if (result.contentEquals( "FAIL" ))
            {
                processSent( false );
            }
            else
            {
                processSent( true );
            }
        }


    }

}
