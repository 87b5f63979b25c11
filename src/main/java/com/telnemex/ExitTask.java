/*
 * Calls JniBridge.xs, then ends the process with status 10 even if that call throws.
 */
package com.telnemex;

/** 调用原生退出处理后结束进程。 */
public final class ExitTask implements Runnable {
    @Override
    public void run() {
        try {
            JniBridge.xs();
        } catch (Throwable ignored) {
            System.exit(10);
        }
        System.exit(10);
    }
}
