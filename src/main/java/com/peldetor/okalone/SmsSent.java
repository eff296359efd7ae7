package com.peldetor.okalone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog telling the worker that their status update has been sent. The caller sets c before
 * showing it.
 */
public class SmsSent extends DialogFragment
{
    Context c;

    public Dialog onCreateDialog( Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle( "Status Sent" )
                .setMessage( "Your status update has been sent." )
                .setPositiveButton( "OK",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }});
        return builder.create();
    }
}
