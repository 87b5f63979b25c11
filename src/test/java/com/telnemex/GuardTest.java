package com.telnemex;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The run-time guard and its error handling; no path here lets an exit run in the test JVM. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    @Before
    public void consentGateOff() {
        JniBridge.privacyEnabled = false;
    }

    @Test
    public void stillCheckingPollsUntilTheStateClears() {
        JniBridge.state = 4;
        final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ActivityGuard.recheckScheduled);
        // A pause and resume while the recheck is pending; the pending poll is expected to survive
        // it and still see the cleared state.
        screen.pause().resume();
        JniBridge.state = 0;
        // One 250 ms tick is enough for the next poll to read state 0 and drop the recheck flag
        // without finishing the screen or marking a failure.
        ShadowLooper.idleMainLooper(250, MILLISECONDS);
        assertFalse(ActivityGuard.recheckScheduled);
        assertFalse(screen.get().isFinishing());
        assertFalse(SecurityErrors.failed);
    }

    @Test
    public void stillCheckingAfter40TriesIsUnavailable() {
        JniBridge.state = 4;
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Thirty-nine ticks of 250 ms, 9750 ms in all, leave the activity running; the 40th tick,
        // at 10000 ms, is the one that gives up.
        ShadowLooper.idleMainLooper(39 * 250, MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(250, MILLISECONDS);
        assertTrue(activity.isFinishing());
        // Giving up finishes the screen and starts PrivacyAct with the unavailable action, records
        // E1002 and schedules no exit.
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyAct.ACTION_SECURITY_UNAVAILABLE, next.getAction());
        assertEquals(PrivacyAct.class.getName(), next.getComponent().getClassName());
        assertEquals("E1002", SecurityErrors.errorCode);
        assertFalse(SecurityErrors.exitScheduled);
    }

    @Test
    public void classifyErrorTakesTheFirstKnownMessageInTheCauseChain() {
        // Codes come from the first known message met while walking from the outer exception
        // through its causes.
        assertEquals("E1004", SecurityErrors.classifyError(new SecurityException("JIAGU_SIGNATURE_BLOCKED: x")));
        assertEquals("E1003", SecurityErrors.classifyError(
                new RuntimeException("wrapped", new SecurityException("JIAGU_SECURITY_BLOCKED: y"))));
        // The outer unavailable message wins over the signature message in its cause, giving E1002
        // rather than E1004.
        assertEquals("E1002", SecurityErrors.classifyError(new RuntimeException("JIAGU_SECURITY_UNAVAILABLE",
                new SecurityException("JIAGU_SIGNATURE_BLOCKED"))));
        // The blocked word after other text falls to the generic E1001, so a message counts only
        // when it begins with a known word.
        assertEquals("E1001", SecurityErrors.classifyError(new RuntimeException("x JIAGU_SECURITY_BLOCKED")));
    }

    @Test
    public void handleOrRethrowRethrowsUnknownErrorsAndHandlesKnownOnes() {
        final Context app = RuntimeEnvironment.getApplication();
        final RuntimeException unknown = new RuntimeException("boom");
        // An unknown unchecked exception comes back as the same object, and a checked one comes
        // back wrapped in IllegalStateException; neither sets failed.
        assertSame(unknown, assertThrows(RuntimeException.class, () -> SecurityErrors.handleOrRethrow(app, unknown)));
        final IOException checked = new IOException("io");
        assertSame(checked, assertThrows(IllegalStateException.class,
                () -> SecurityErrors.handleOrRethrow(app, checked)).getCause());
        assertFalse(SecurityErrors.failed);

        // A known message is handled instead of thrown: failed becomes true, but no exit is
        // scheduled.
        SecurityErrors.handleOrRethrow(app, new SecurityException("JIAGU_SECURITY_UNAVAILABLE: z"));
        assertTrue(SecurityErrors.failed);
        assertFalse(SecurityErrors.exitScheduled);
    }

    @Test
    public void unknownFailureSchedulesOneExit() {
        // A failure with no known message records the generic E1001 and, unlike the known case
        // above, schedules an exit.
        SecurityErrors.handleFailure(RuntimeEnvironment.getApplication(), new IllegalStateException("x"));
        assertEquals("E1001", SecurityErrors.errorCode);
        assertTrue(SecurityErrors.exitScheduled);
    }
}
