/*
 * Sets up Bugfender logging and crash reporting when the process starts, before any activity logs
 * through it.
 */
package com.peldetor.okalone;

import android.app.Application;

import com.bugfender.sdk.Bugfender;

public class OkAloneApplication extends Application
{

    @Override
    public void onCreate()
    {
        super.onCreate();

        String apikey = "YOUR_BUGFENDER_APP_KEY";
        Bugfender.init( this, apikey, false );
        Bugfender.enableCrashReporting();
    }
}
