/*
 * Starts the app the way a device would, building the launcher activity named in the manifest's
 * launch intent and idling the main looper so that posted dialogs appear. It then prints the
 * application class, the activity class and the shown texts of the window and of any showing
 * dialog, using PrivacyActTest.texts.
 */
package com.telnemex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): Robolectric as the host starts the app from its manifest, launches the
 * launcher activity and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name in the intent, so this works for any launcher, and
        // asSubclass throws ClassCastException if the launcher is not an Activity.
        final Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Screen: " + PrivacyActTest.texts(activity.getWindow().getDecorView(), new ArrayList<>()));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + PrivacyActTest.texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
    }
}
