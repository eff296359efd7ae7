/*
 * Signs a worker in by PIN. The PIN typed in the field, or one taken from a link's pin query
 * parameter, is sent to the server in a background AsyncTask, and a reply whose error field is
 * empty is saved as a Worker before MainActivity opens. onCreate also records how the app was
 * launched (a voice feature extra or a shortcut action) in saved strings. It skips the form when
 * the Settings preferences say registered and a stored worker exists. A link's last path segment
 * is passed on to MainActivity as LINK_STATUS.
 */
package com.peldetor.okalone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bugfender.sdk.Bugfender;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    Button register;
    EditText pin;
    TextView tryokalone;
    TextView versionText;
    /**
     * link_status and link_pin are set by setLink from the intent's data URI and stay null when no
     * URI has arrived.
     */
    String link_status;
    String link_pin;
    /**
     * Read from the Settings preferences in onCreate; onNewIntent attempts a link login only while
     * it is false.
     */
    Boolean registered = false;

    final String BUGTAG = "LoginActivity";

    ProgressDialog progDailog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces remote logging on and sends queued logs once, before the layout is loaded.
        Bugfender.setForceEnabled(true);
        Bugfender.forceSendOnce();
        Bugfender.d(BUGTAG, "Load login page");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setLogo(R.drawable.android_logo_white);
        toolbar.setTitle(" ");

        register = findViewById(R.id.register);
        versionText = findViewById(R.id.versionText );
        register.setOnClickListener( this);

        pin = findViewById(R.id.pin);
        tryokalone = findViewById(R.id.tryokalone);
        String tryText = "<b>" + getResources().getString(R.string.login_try_title) + "</b> " + getResources().getString(R.string.login_try_info) + " <a href='https://www.worker-app.example/try'>www.worker-app.example/try</a>";

        // The flagged fromHtml overload exists only from API 24 (N); older versions use the legacy
        // overload. LinkMovementMethod below makes the anchor tappable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tryokalone.setText(Html.fromHtml(tryText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            tryokalone.setText(Html.fromHtml(tryText));
        }
        tryokalone.setMovementMethod(LinkMovementMethod.getInstance());

        String versionStr = Util.getVersion(this) + " <br/> <a href='https://www.worker-app.example/app-privacy'>Privacy Policy</a>";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            versionText.setText(Html.fromHtml(versionStr, Html.FROM_HTML_MODE_COMPACT));
        } else {
            versionText.setText(Html.fromHtml(versionStr));
        }
        versionText.setMovementMethod(LinkMovementMethod.getInstance());

        // In onCreate the link is only parsed; a login from a link PIN runs only from onNewIntent.
        setLink(getIntent());
        if ( getIntent().getStringExtra("feature") != null ) {
            String action = getIntent().getStringExtra("feature");
            // Removes every occurrence of "voice" and upper-cases the rest, so "voicecheckin" is
            // saved as "CHECKIN".
            action = action.replace("voice", "").toUpperCase(Locale.ROOT);
            Bugfender.d(BUGTAG, "Voice " + action);
            Util.setSavedString(this, "shortcut_action", action);
            Util.setSavedString(this, "shortcut_action_type", "voice");
        } else {
            // Without the feature extra the intent's action is saved, and it may be null.
            Util.setSavedString(this, "shortcut_action", getIntent().getAction());
            Util.setSavedString(this, "shortcut_action_type", "shortcut");
        }

        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        registered = settings.getBoolean("registered", false);

        // Both the preference and a stored worker are required; if the preference is set but no
        // worker exists, the form stays on screen.
        if (registered) {
            Bugfender.d(BUGTAG, "Already registered, go to login");
            Boolean workerExists = Worker.workerExists(this);

            if (workerExists ) {
                Bugfender.forceSendOnce();
                goToMain();
                finish();
            }
        }
        // Runs even when goToMain was called above.
        Bugfender.setDeviceBoolean("user.is.logged", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bugfender.d(BUGTAG, "onResume in LoginActivity");
    }


    public void setLink(Intent intent) {
        Uri mStatusUri = intent.getData();

        // Without a data URI the previous link_status and link_pin are kept.
        if ( mStatusUri != null ) {
            Bugfender.d(BUGTAG, "setLink");
            Bugfender.d(BUGTAG, "Link status: " + mStatusUri.getLastPathSegment());
            link_status = mStatusUri.getLastPathSegment();
            link_pin = mStatusUri.getQueryParameter("pin");
        }
    }

    /**
     * Does nothing when no link PIN is stored; when offline it only shows a toast.
     */
    public void linkLogin() {
        if ( link_pin != null ) {

            if ( Util.isOnline(this) ) {
                Bugfender.d(BUGTAG, "Login with Pin");

                progDailog = ProgressDialog.show(this, "Registering", "Please wait....", true);
                new tryRegister().execute(link_pin);
            } else {
                Toast.makeText(this, this.getResources().getString(R.string.login_fail), Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Runs when an existing instance receives a new intent: it re-reads the link and logs in with
     * its PIN unless the worker is already registered.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bugfender.d(BUGTAG, "onNewIntent in LoginActivity");
        super.onNewIntent(intent);
        setLink(intent);
        if ( !registered ) {
            linkLogin();
        }
    }

    /**
     * The field's text is sent as it is, including an empty PIN; the server's error reply is then
     * shown in onPostExecute.
     */
    public void onClick(View view){
        String pinText = pin.getText().toString();
        if ( Util.isOnline(this) ) {
            Bugfender.d(BUGTAG, "Login with Pin");

            progDailog = ProgressDialog.show(this, this.getResources().getString(R.string.login_loading), this.getResources().getString(R.string.login_wait), true);

            new tryRegister().execute(pinText);
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.login_fail), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Looks MainActivity up by name. If that fails it only logs, and this activity stays open.
     */
    private void goToMain() {
        Class<?> mClass = null;
        try {
            mClass = Class.forName("com.peldetor.okalone.MainActivity");

            Intent mainIntent = new Intent( this, mClass);
            if ( link_status != null ) {
                Bugfender.d(BUGTAG, "Go to Main Status: " + link_status);

                mainIntent.putExtra("LINK_STATUS", link_status);
            }
            startActivity(mainIntent);
            finish();
        } catch (ClassNotFoundException e) {
            Bugfender.e(BUGTAG, e.getMessage());
        }
    }

    /**
     * doInBackground runs the request off the main thread, and onPostExecute handles the reply on
     * the main thread, where the dialog and toasts can be touched.
     */
    private class tryRegister extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> parameters = new HashMap<String, String>();

            String phone_pin = params[0];

            // The PIN is URI-encoded so characters such as '&' or spaces cannot change the query;
            // for example "12 34" becomes "12%2034".
            String url = Util.getUrl("login?key=YOUR_API_KEY&version=2&pin="+Uri.encode(phone_pin));
            Bugfender.d(BUGTAG, "Sending login request");
            String urlString = Util.getUrlString(url);

            // Only the length is logged: the reply holds the worker's details and token.
            Bugfender.d(BUGTAG, "Result: " + urlString.length() + " characters");

            return urlString;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            Bugfender.d(BUGTAG, "Process login result");

            try {
                JSONObject json = new JSONObject(result);

                // getString throws when the key is missing, which falls into the catch below. An
                // empty string means success.
                String error = json.getString("error");
                if ( error.contentEquals("")) {

                    Worker worker = new Worker();
                    worker.setJSON(result);
                    worker.save(LoginActivity.this);
                    // When the worker's geotab field is true, drive mode and the geotab flag are
                    // turned on; otherwise both are turned off. In both cases driving starts as
                    // false.
                    if ( worker.geotab ) {
                        Bugfender.d(BUGTAG, "Is normal Ok Alone worker");
                        worker.setIsDriveModeOn(true, LoginActivity.this);
                        worker.setIsDriving(false, LoginActivity.this);
                        Worker.setGeotab(LoginActivity.this, true);
                    } else {
                        Bugfender.d(BUGTAG, "Is geotab worker");
                        Worker.setGeotab(LoginActivity.this, false);
                        worker.setIsDriveModeOn(false, LoginActivity.this);
                        worker.setIsDriving(false, LoginActivity.this);
                    }
                    worker.resetManDown(LoginActivity.this);
                    worker.doLogin(LoginActivity.this);

                    Bugfender.forceSendOnce();

                    progDailog.dismiss();
                    goToMain();
                    finish();
                } else {
                    progDailog.dismiss();

                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                    Bugfender.d(BUGTAG, "Login error: " + error);
                }

            } catch (Exception e) {
                Bugfender.w(BUGTAG, "Login failed, please check your worker ID and try again.");
                Bugfender.e(BUGTAG, e.getMessage());
                progDailog.dismiss();
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_fail2), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
