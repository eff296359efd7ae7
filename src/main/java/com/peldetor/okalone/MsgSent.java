/*
 * Wraps an AlertDialog in a DialogFragment. onCreateDialog reads the title and message fields
 * once, while the dialog is being built, so changing them after it is built has no effect. The OK
 * listener is empty, so the button leaves closing the dialog to AlertDialog's default.
 */
package com.peldetor.okalone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog showing the result of sending a message: the caller sets title and message before
 * showing it.
 */
public class MsgSent extends DialogFragment
{
    Context c;
    String title = "";
    String message = "";

    public Dialog onCreateDialog( Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle( title )
                .setMessage( message )
                .setPositiveButton( "OK",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }});
        return builder.create();
    }
}
