package com.telnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActTest {
    /** Launches the app's launcher activity as the host does and lets it post its dialog. */
    static PrivacyAct launch() {
        final Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the cast below fails if the
        // manifest's launcher is not PrivacyAct.
        final Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final PrivacyAct act = (PrivacyAct) Robolectric.buildActivity(PrivacyAct.class, main).setup().get();
        // The dialog appears only once the main looper runs, so it is idled before tests touch
        // act.dialog.
        ShadowLooper.idleMainLooper();
        return act;
    }

    /** Consents through the screen, with the app installed under the trusted signature. */
    static PrivacyAct agree() {
        AppHost.signApp(RuntimeEnvironment.getApplication());
        final PrivacyAct act = launch();
        // The positive click runs the agree path at once; callers check its outcome without idling
        // the looper.
        act.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return act;
    }

    static List<String> texts(final View view, final List<String> into) {
        // Buttons are TextViews, so their labels are collected too; views that are not shown are
        // skipped, and the walk goes depth-first in child order.
        if (view instanceof TextView && view.isShown()) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    @Test
    public void showsTheUndismissableDialogWithTheConfiguredTexts() {
        // The settings JSON supplies the title, message and both button labels, and all four are
        // then found among the dialog's shown texts.
        JniBridge.settings = "{\"privacy_title\":\"Privacy\",\"agree\":\"Yes\",\"refuse\":\"No\",\"privacy_message\":\"Read me\"}";
        final PrivacyAct act = launch();
        assertTrue(act.dialog.isShowing());
        final List<String> shown = texts(act.dialog.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(List.of("Privacy", "Read me", "Yes", "No")));
        // Back is ignored: the dialog is still showing afterwards.
        act.dialog.onBackPressed();
        assertTrue(act.dialog.isShowing());
    }

    @Test
    public void agreeStoresTheRecordAndOpensTheNamedActivity() {
        JniBridge.activityName = "com.telnemex.Main";
        // Registers the activity named by JniBridge.activityName with the shadow package manager,
        // so that starting it by component can be checked.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.telnemex", "com.telnemex.Main"));
        final PrivacyAct act = agree();
        assertFalse(PrivacyConsent.needsConsent(act));
        assertEquals("com.telnemex.Main", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void agreeWithoutATrustedSignatureSaysSoAndStays() {
        final PrivacyAct act = launch();
        act.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(act.dialog.isShowing());
        assertFalse(act.status.getText().toString().isEmpty());
        assertTrue(PrivacyConsent.needsConsent(act));
    }

    @Test
    public void refuseWithdrawsEarlierConsentAndStoresTheRefusal() {
        final PrivacyAct act = agree();
        assertFalse(PrivacyConsent.needsConsent(act));
        // Runs a ConsentRunnable with code 2 on the activity directly, bypassing the dialog.
        // Afterwards privacy_code reads 0 rather than the -1 default that would mean an absent
        // key, and consent is needed again.
        new ConsentRunnable(act, 2).run();
        assertEquals(0, PrivacyConsent.getConsentPreferences(act).getInt("privacy_code", -1));
        assertTrue(PrivacyConsent.needsConsent(act));
        assertTrue(act.isFinishing());
    }

    @Test
    public void refuseWithBasicModeAllowedSelectsBasicMode() {
        JniBridge.basicModeEnabled = true;
        final PrivacyAct act = launch();
        // Refusing with basic mode on posts a second dialog, so the looper is idled before the
        // latest dialog is taken and its positive button clicked, then idled again so the choice
        // is stored.
        act.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        final AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PrivacyConsent.isBasicModeSelected(act));
        assertTrue(act.isFinishing());
    }

    @Test
    public void securityUnavailableActionShowsTheNoticeNotTheDialog() {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyAct.class)
                .setAction(PrivacyAct.ACTION_SECURITY_UNAVAILABLE);
        // An explicit intent with the unavailable action, like the one the guard starts after
        // giving up: no consent dialog is created and the content holds exactly two shown texts.
        final PrivacyAct act = Robolectric.buildActivity(PrivacyAct.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(act.dialog);
        assertEquals(2, texts(act.findViewById(android.R.id.content), new ArrayList<>()).size());
    }

    @Test
    public void privacyPolicyLoadsOnlyAssetsAndPlainHttpsUrls() {
        final String[] urls = {"asset://privacy.html", "https://www.example.com/p", "http://example.com/p", "https://example.com:8443/p"};
        final String[] loaded = {"file:///android_asset/privacy.html", "https://www.example.com/p", null, null};
        for (int i = 0; i < urls.length; i++) {
            JniBridge.privacyUrl = urls[i];
            final PrivacyAct act = launch();
            act.openPrivacyPolicy();
            // The URL is the assertion message, so a failure names its case; a null policyPage
            // counts as nothing loaded.
            assertEquals(urls[i], loaded[i], act.policyPage == null ? null : shadowOf(act.policyPage).getLastLoadedUrl());
        }
    }
}
