/*
 * Registers one lifecycle callback per Application and reports to JniBridge.sf whether any
 * activity is started. When a non-consent activity is created, it runs the post-consent recovery
 * once per policy version, under the AbiHashes class lock and a counter kept in private
 * preferences. On resume it calls JniBridge.sr and passes JniBridge.sgs to handleState.
 * handleState sends states 2 and 3 to SecurityErrors.handleFailure and turns state 4 into a
 * delayed RecheckTask on the main looper; RecheckTask shares the static fields below.
 */
package com.telnemex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 跟踪 Activity 生命周期并通知原生层前台状态；Activity 恢复时检查安全状态，
 * 状态为 4 时通过短轮询异步复核。
 */
public final class ActivityGuard implements Application.ActivityLifecycleCallbacks {
    public static final ActivityGuard INSTANCE = new ActivityGuard();
    /**
     * Weak keys let an Application be collected; the set exists only so a repeated register call
     * is recognized.
     */
    public static final Set registeredApps =
            Collections.newSetFromMap(new WeakHashMap());
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static int startedCount = 0;
    public static WeakReference foregroundActivity = new WeakReference(null);
    public static boolean recheckScheduled = false;

    public static void register(final Application application) {
        if (application == null) return;
        synchronized (registeredApps) {
            // add returns false for an instance already present, so a second call returns before
            // adding the callbacks again or calling JniBridge.sf.
            if (!registeredApps.add(application)) return;
        }
        application.registerActivityLifecycleCallbacks(INSTANCE);
        JniBridge.sf(false);
    }

    /** 同意隐私政策后，每个政策版本只执行一次恢复步骤。 */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Activities still waiting for consent, and PrivacyAct itself, never trigger recovery.
        if (PrivacyConsent.needsConsent(activity) || activity instanceof PrivacyAct) return;
        synchronized (AbiHashes.class) {
            if (activity == null || PrivacyConsent.loadConsentRecord(activity) == null) return;
            int policyVersion = 1;
            // Falls back to policy version 1 when the native call throws.
            try { policyVersion = JniBridge.spcv(); } catch (Throwable ignored) {}
            final SharedPreferences recoveryPrefs =
                    activity.getSharedPreferences("jiagu_post_consent_recovery_v1", Context.MODE_PRIVATE);
            // A fresh install reads 0, so recovery runs for any positive version; e.g. stored 1
            // with current policy 2 runs it again, while stored 2 returns here.
            if (recoveryPrefs.getInt("completed_policy_version", 0) >= policyVersion) return;
            AbiHashes.recoverAfterConsent(activity);
            AbiHashes.initAfterConsent(activity);
            // commit writes synchronously while the AbiHashes lock is still held, so a concurrent
            // creation waiting on the lock reads the new version and skips recovery.
            recoveryPrefs.edit().putInt("completed_policy_version", policyVersion).commit();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Once a failure is recorded, or while consent is still needed, no native state check runs
        // on resume.
        if (SecurityErrors.failed || PrivacyConsent.needsConsent(activity)) return;
        try {
            JniBridge.sr();
            handleState(activity, JniBridge.sgs());
        } catch (Throwable error) {
            // Any throwable from the native calls goes down the same failure path as states 2 and
            // 3 and is classified by its message.
            SecurityErrors.handleFailure(activity, error);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Every start, including the first, passes true along with the raised count.
        startedCount++;
        JniBridge.sf(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop has no counted start, e.g. for
        // an activity started before register ran.
        if (startedCount > 0) startedCount--;
        // Only a stop that brings the count back to 0 passes false.
        if (startedCount == 0) JniBridge.sf(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * States other than 2, 3 and 4 do nothing. For state 4, at most one poll is pending while
     * recheckScheduled is true: 40 reads 250 ms apart, about 10 seconds in all.
     */
    public static void handleState(final Activity activity, final int state) {
        if (state == 4) {
            // A later state-4 resume only swaps the activity that the pending poll will check; it
            // does not schedule a second poll.
            foregroundActivity = new WeakReference(activity);
            if (!recheckScheduled) {
                recheckScheduled = true;
                RecheckTask task = new RecheckTask();
                task.retries = 40;
                mainHandler.postDelayed(task, 250L);
            }
        } else if (state == 2) {
            SecurityErrors.handleFailure(activity, new SecurityException("JIAGU_SECURITY_UNAVAILABLE: guard recovery"));
        } else if (state == 3) {
            SecurityErrors.handleFailure(activity, new SecurityException("JIAGU_SECURITY_BLOCKED: runtime protection"));
        }
    }


}
