/*
 * Dialog for a status change that could not reach the server. When button is "Done", the positive
 * button records the change locally for action and reloads MainActivity, with the same transitions
 * as ManualUpdate. Otherwise callNow and smsNow decide whether Call and SMS buttons appear; each
 * first hands action to Util.setCallAction and then opens the dialer or messaging app. The caller
 * sets every field, including c, before showing the dialog. onCreateDialog restores nothing, so a
 * fragment the system recreates falls back to the field defaults.
 */
package com.peldetor.okalone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;

import java.util.Calendar;
import java.util.TimeZone;

public class NoInternet extends DialogFragment
{
    /**
     * Never assigned here; the caller must set it, and the Done path casts it to MainActivity.
     */
    Context c;
    String message = "";
    String title = "";
    String button = "";
    String action = "";
    Boolean callNow = false;
    Boolean smsNow = false;
    String sms_number = "";
    String sms_message = "";
    String phone_number = "";

    public Dialog onCreateDialog( Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is parsed as HTML, so tags in it are rendered and a literal "<" or "&" in
        // plain text must be escaped by the caller.
        builder.setTitle( title )
                .setMessage( Html.fromHtml( message ) )
                .setNegativeButton( getResources().getString( R.string.main_statusfail_btn_cancel ),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id)
                            {

                            }});
        // == compares references, so this branch runs only when button is the same String object
        // as the literal "Done", as when the caller assigns that literal. Equal text built at run
        // time takes the else branch.
        if (button == "Done")
        {
            builder.setPositiveButton( button, new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int id )
                {
                    // Whole seconds since the epoch; the UTC calendar does not change the count.
                    long current_time = (Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) )).getTimeInMillis() / 1000;

                    Worker worker = new Worker();
                    worker.load( c );

                    // okSent, startShift and helpCancel set working with no help sent. helpSent
                    // also sets helpsent, and endShift clears working. Every branch clears
                    // high_risk_time and stamps both times with now. An unmatched action saves
                    // nothing, but the reload below still runs.
                    if (action == "okSent")
                    {
                        worker.helpsent = false;
                        worker.last_update = current_time;
                        worker.last_checkin = worker.last_update;
                        worker.high_risk_time = 0;
                        worker.working = true;
                        worker.save( c );
                    }
                    else if (action == "startShift")
                    {
                        worker.helpsent = false;
                        worker.last_update = current_time;
                        worker.last_checkin = worker.last_update;
                        worker.high_risk_time = 0;
                        worker.working = true;
                        worker.save( c );
                    }
                    else if (action == "helpSent")
                    {
                        worker.helpsent = true;
                        worker.working = true;
                        worker.high_risk_time = 0;
                        worker.last_update = current_time;
                        worker.last_checkin = worker.last_update;
                        worker.save( c );
                    }
                    else if (action == "endShift")
                    {
                        worker.helpsent = false;
                        worker.working = false;
                        worker.last_checkin = current_time;
                        worker.high_risk_time = 0;
                        worker.last_update = current_time;
                        worker.save( c );
                    }
                    else if (action == "helpCancel")
                    {
                        worker.last_update = current_time;
                        worker.last_checkin = worker.last_update;
                        worker.helpsent = false;
                        worker.high_risk_time = 0;
                        worker.working = true;
                        worker.save( c );
                    }

                    ((MainActivity) c).loadWorker();

                }
            } );
        }
        else
        {
            // With neither flag set the dialog offers only Cancel; with both set it shows Call and
            // SMS side by side.
            if (callNow)
            {
                builder.setPositiveButton( getResources().getString( R.string.main_statusfail_btn_call ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        // The action is recorded before the app hands over to the dialer.
                        Util.setCallAction( c, action );

                        // ACTION_DIAL only fills in the number in the dialer; the user still has
                        // to press call, and no call permission is needed.
                        Intent intent = new Intent( Intent.ACTION_DIAL );
                        intent.setData( Uri.parse( "tel:" + phone_number ) );
                        startActivity( intent );
                    }
                } );
            }
            if (smsNow)
            {
                builder.setNeutralButton( getResources().getString( R.string.main_statusfail_btn_sms ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        Util.setCallAction( c, action );
                            
                        // smsto: carries the recipient. The body goes in both "sms_body" and
                        // EXTRA_TEXT, so an app that reads either key gets the text.
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(Uri.parse("smsto:"+sms_number));
                        sendIntent.putExtra("sms_body", sms_message);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sms_message);
                        sendIntent.putExtra("exit_on_sent", true);
                        // Starts the messaging app in a fresh task, clearing any task it already
                        // had.
                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // Telephony.Sms.getDefaultSmsPackage exists only from KitKat on. Pinning
                        // the intent to the default SMS app skips the app chooser, and a null
                        // result leaves the intent open to any matching app.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(c);

                            if (defaultSmsPackageName != null) {
                                sendIntent.setPackage(defaultSmsPackageName);
                            }

                        }
                        // If no app can handle the intent, the tap does nothing instead of
                        // throwing ActivityNotFoundException.
                        if ( sendIntent.resolveActivity( c.getPackageManager()) != null )
                            startActivity(sendIntent);
                    }
                } );
            }
        }
        return builder.create();
    }
}
