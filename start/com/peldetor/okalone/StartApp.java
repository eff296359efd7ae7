package com.peldetor.okalone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app the way the phone's launcher does, against the backend stand-in, and prints the
 * texts each screen shows. With -Dpin=… it types that PIN at the login screen and taps Register.
 * Not a test: run it by name (see README).
 */
public class StartApp extends Phone {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        print(screen);
        String pin = System.getProperty("pin");
        if (pin != null && !screen.isFinishing()) {
            System.out.println("> typing PIN " + pin + " and tapping Register");
            ((EditText) screen.findViewById(R.id.pin)).setText(pin);
            screen.findViewById(R.id.register).performClick();
            idle();
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            print(openMain(next).get());
        }
    }

    private static void print(Activity screen) {
        System.out.println("=== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("(toast) " + toast);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
