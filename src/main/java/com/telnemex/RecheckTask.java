/*
 * Posted on ActivityGuard.mainHandler by handleState; each run reads JniBridge.sgs for the weakly
 * held activity and posts itself again while the state stays 4 and retries remain. Every exit path
 * other than reposting clears ActivityGuard.recheckScheduled, so a later resume can start a new
 * poll.
 */
package com.telnemex;

import android.app.Activity;

/** 轮询安全状态：状态为 4 时每 250ms 重试一次，直到次数用尽。 */
public final class RecheckTask implements Runnable {
    public int retries;

    @Override
    public void run() {
        final Activity activity = (Activity) ActivityGuard.foregroundActivity.get();
        if (activity == null || activity.isFinishing()) {
            ActivityGuard.recheckScheduled = false;
            return;
        }
        try {
            if (SecurityErrors.failed) {
                ActivityGuard.recheckScheduled = false;
                return;
            }
            final int state = JniBridge.sgs();
            if (state == 4 && --retries > 0) {
                ActivityGuard.mainHandler.postDelayed(this, 250L);
                return;
            }
            ActivityGuard.recheckScheduled = false;
            // Running out of retries while still at 4 is handled as state 2, e.g. the 40th read of
            // 4 becomes a failure.
            ActivityGuard.handleState(activity, state == 4 ? 2 : state);
        } catch (Throwable error) {
            ActivityGuard.recheckScheduled = false;
            SecurityErrors.handleFailure(activity, error);
        }
    }
}
