/*
 * Single-method task that returns an arbitrary result object to the code that runs it.
 */
package com.telnemex;

/** 在锁内执行并返回结果的任务。 */
public interface ResultSupplier {
    Object run();
}
