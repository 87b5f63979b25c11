package com.telnemex;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import java.lang.ref.WeakReference;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric host's part of a device: before each app start it gives a fresh process (the
 * project's statics as a new process has them, the native stand-in's settings reloaded) and the
 * device key store. Installing the app under the packing step's signature is {@link #signApp}.
 */
public final class AppHost implements TestEnvironmentLifecyclePlugin {
    /** The certificate the packing step trusts and the host installs the app under. */
    public static final byte[] CERTIFICATE = {0x30, 0x03, 0x02, 0x01, 0x01};

    @Override
    public void onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        JniBridge.load();
        AbiHashes.trustedSignatures = new byte[][] {CERTIFICATE};
        AbiHashes.libHashes = new byte[4][];
        AbiHashes.helperHashes = new byte[4][];
        AbiHashes.consentBypassed = false;
        PrivacyConsent.cachedName = null;
        PrivacyConsent.configMap = null;
        SecurityErrors.failed = false;
        SecurityErrors.lastError = null;
        SecurityErrors.exitScheduled = false;
        SecurityErrors.errorCode = "E1001";
        // Before the first app start there is no main looper yet, and ActivityGuard is still new.
        if (Looper.getMainLooper() != null) {
            ActivityGuard.startedCount = 0;
            ActivityGuard.recheckScheduled = false;
            ActivityGuard.foregroundActivity = new WeakReference(null);
        }
    }

    /** Installs the app under {@link #CERTIFICATE}. */
    public static void signApp(final Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature(CERTIFICATE)};
    }
}
