/*
 * Robolectric tests that start the app through its real Application. They check guard
 * registration, one-time library recovery per policy version, and the extraction rules. packApk
 * writes a temporary APK holding the guard library and its helper under assets/g/<abi>/, points
 * the application's sourceDir at it, and returns the SHA-256 that the hash tables must hold. The
 * extracted library is expected in the per-ABI jiagu-libs folder under the data directory.
 */
package com.telnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String LIB = "libd408111c91f6418f.so";
    /**
     * Shared ApplicationInfo; packApk changes its sourceDir, and extractNativeLibs receives this
     * same object.
     */
    private final ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();

    /** Packs an APK holding the guard library and its helper for the ABI, and returns the library's hash. */
    private byte[] packApk(final String abi, final byte[] lib) throws Exception {
        final File apk = File.createTempFile("app", ".apk");
        ConsentUtilsTest.zip(apk, new String[] {"assets/g/" + abi + "/" + LIB, "assets/g/" + abi + "/" + LIB + ".g"},
                new byte[][] {lib, lib});
        info.sourceDir = apk.getPath();
        return MessageDigest.getInstance("SHA-256").digest(lib);
    }

    @Test
    public void startedAppRegistersTheGuardThatTellsTheNativeSideForeground() {
        assertSame(AbiHashes.class, RuntimeEnvironment.getApplication().getClass());
        assertTrue(ActivityGuard.registeredApps.contains(RuntimeEnvironment.getApplication()));
        final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(JniBridge.foreground);
        screen.stop();
        assertFalse(JniBridge.foreground);
    }

    @Test
    public void recoveryRunsOncePerPolicyVersion() throws Exception {
        // An ELF header with class 1 and machine 40 is the one the ConsentUtils test accepts for
        // arm.
        final byte[] hash = packApk("arm", ConsentUtilsTest.elf(1, 40));
        AbiHashes.libHashes[0] = hash;
        AbiHashes.helperHashes[0] = hash;
        final File lib = new File(info.dataDir, "jiagu-libs/arm/" + LIB);
        // After agreeing, creating any activity extracts the library and runs the native check
        // exactly once.
        PrivacyActTest.agree();
        Robolectric.buildActivity(Activity.class).create();
        assertTrue(lib.isFile());
        assertEquals(1, JniBridge.checks);

        // After the library is deleted, starting another activity leaves it missing, because
        // recovery does not repeat under the same policy version.
        lib.delete();
        Robolectric.buildActivity(Activity.class).create();
        assertFalse(lib.exists());

        // A new policy version with fresh consent lets recovery run again and restore the file.
        JniBridge.policyVersion = 2;
        PrivacyActTest.agree();
        Robolectric.buildActivity(Activity.class).create();
        assertTrue(lib.isFile());
    }

    @Test
    public void extractNativeLibsTakesOnlyTheExpectedLibraryReadOnly() throws Exception {
        final byte[] hash = packApk("arm64", ConsentUtilsTest.elf(2, 183));
        final File lib = new File(info.dataDir, "jiagu-libs/arm64/" + LIB);
        // A library hash that differs from the packed file's hash makes extraction fail and leaves
        // no file.
        AbiHashes.libHashes[1] = new byte[32];
        AbiHashes.helperHashes[1] = hash;
        assertFalse(ConsentUtils.extractNativeLibs(info, "arm64"));
        assertFalse(lib.exists());

        AbiHashes.libHashes[1] = hash;
        assertTrue(ConsentUtils.extractNativeLibs(info, "arm64"));
        // The library ends up readable only by its owner, and the helper readable and executable
        // only by its owner; DeviceFiles applies these modes to the host files.
        assertEquals("r--------", PosixFilePermissions.toString(Files.getPosixFilePermissions(lib.toPath())));
        assertEquals("r-x------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(lib.getPath() + ".g").toPath())));
    }
}
