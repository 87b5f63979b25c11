/*
 * Records each failure in volatile fields that ActivityGuard and RecheckTask read, then acts on
 * its code. E1004 finishes every app task and exits, and E1003 exits. E1002 opens PrivacyAct with
 * the unavailable action from any other activity, and returns with nothing more done for
 * non-activities or PrivacyAct. Every remaining case posts one delayed ExitTask. handleOrRethrow
 * sends classified errors down this path and rethrows unclassified ones.
 */
package com.telnemex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * 安全错误处理：按异常消息前缀映射错误码（E1001–E1004），再据此结束任务、
 * 跳转到 PrivacyAct 或延迟退出进程。
 */
public abstract class SecurityErrors {
    private static final String TAG = "jiagu_" + SecurityErrors.class.getSimpleName();

    /** 是否已发生安全错误。 */
    public static volatile boolean failed = false;
    public static volatile Throwable lastError = null;
    /** 退出计时器只挂一次，避免重复调度。 */
    public static volatile boolean exitScheduled = false;
    /** 当前错误码，默认 E1001。 */
    public static volatile String errorCode = "E1001";

    public static void handleOrRethrow(final Context context, final Throwable error) {
        final String code = classifyError(error);
        // E1001 means no known prefix: Errors and RuntimeExceptions are rethrown unchanged and
        // checked exceptions are wrapped.
        if (!"E1001".equals(code)) {
            handleFailure(context, error);
            return;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        throw new IllegalStateException("protected component initialization failed", error);
    }

    public static void recordError(final Throwable error) {
        // Later calls overwrite lastError and errorCode, so they describe the most recent failure;
        // failed is only ever set to true.
        failed = true;
        lastError = error;
        errorCode = classifyError(error);
    }

    public static String classifyError(final Throwable error) {
        // 向上追溯原因链，一次只看一层
        Throwable cur = error;
        while (cur != null) {
            // At each cause level the prefixes are tried before moving deeper, so an outer message
            // wins over any cause; e.g. a wrapper whose cause starts with the security-unavailable
            // prefix yields E1002.
            final String msg = cur.getMessage();
            if (msg != null && msg.startsWith("JIAGU_SIGNATURE_BLOCKED")) {
                return "E1004";
            }
            if (msg != null && msg.startsWith("JIAGU_SECURITY_UNAVAILABLE")) {
                return "E1002";
            }
            if (msg != null && msg.startsWith("JIAGU_SECURITY_BLOCKED")) {
                return "E1003";
            }
            cur = cur.getCause();
        }
        return "E1001";
    }

    public static void handleFailure(Context context, final Throwable error) {
        recordError(error);
        // E1004：结束应用的所有任务后退出进程
        if ("E1004".equals(errorCode)) {
            if (context != null) {
                try {
                    // Failures while finishing tasks are swallowed so the exit below still runs.
                    final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null && am.getAppTasks() != null) {
                        for (ActivityManager.AppTask task : am.getAppTasks()) {
                            task.finishAndRemoveTask();
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            try {
                // Exit status 10 is used whether or not JniBridge.xa throws.
                JniBridge.xa();
            } catch (Throwable ignored) {
                System.exit(10);
            }
            System.exit(10);
        }

        // E1002：跳转到 PrivacyAct 显示安全不可用页面
        if ("E1002".equals(errorCode)) {
            if (context instanceof Activity && !(context instanceof PrivacyAct)) {
                final Activity activity = (Activity) context;
                try {
                    final Intent intent = new Intent(activity, PrivacyAct.class);
                    intent.setAction(PrivacyAct.ACTION_SECURITY_UNAVAILABLE);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    );
                    activity.startActivity(intent);
                    activity.finish();
                    // Returning skips the delayed exit; only a failure to start PrivacyAct falls
                    // through to the timer below.
                    return;
                } catch (Throwable ignored) {
                    // Activity 启动失败，挂计时器兜底让进程退出
                }
            } else {
                return;
            }
        } else if ("E1003".equals(errorCode)) {
            // E1003：运行时防护拦截，直接退出进程
            try {
                JniBridge.xa();
            } catch (Throwable ignored) {
                System.exit(10);
            }
            System.exit(10);
        }

        // 其余情况：3 秒后退出进程
        if (exitScheduled) return;
        exitScheduled = true;
        // A main-looper Handler lets this path be reached from any thread and still run ExitTask
        // on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new ExitTask(), 3_000L);
    }
}
