/*
 * Accessibility service whose event and interrupt callbacks do nothing, so it reacts to no
 * accessibility events.
 */
package com.telnemex;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * 空实现的无障碍服务。
 */
public class GuardService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

}
