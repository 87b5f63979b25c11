/*
 * Acts as the app's Application: when the base context attaches it keeps itself as the
 * process-wide context, and at creation it records whether the privacy gate is off and registers
 * ActivityGuard, handing any failure to SecurityErrors. Static tables filled by the packing step
 * hold trusted certificates and per-ABI SHA-256 hashes, indexed in the order indexForAbi returns.
 * After consent, recoverAfterConsent re-extracts the current ABI's guard library when its check
 * fails, and initAfterConsent starts the native check only when the helper validates. Both methods
 * resolve the device ABI to the same short name and use the same per-ABI folder under the data
 * directory.
 */
package com.telnemex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.util.Arrays;

/**
 * 外壳 Application：启动时注册 ActivityGuard，并保存加固时写入的签名与原生库哈希表。
 */
public class AbiHashes extends Application {
    /** 受信任的签名证书，由加固步骤写入。 */
    public static byte[][] trustedSignatures = new byte[0][];
    /** 按 ABI 下标（arm、arm64、x86、x86_64）存放原生库及其 .g 文件的 SHA-256。 */
    public static byte[][] libHashes = new byte[4][];
    /**
     * Per-ABI hashes for the helper file, in the same index order as libHashes; each slot is null
     * until set.
     */
    public static byte[][] helperHashes = new byte[4][];
    /**
     * Volatile so that the value written in onCreate is seen by reads on other threads.
     */
    public static volatile boolean consentBypassed = false;
    private static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Set here, before onCreate runs, so getAppContext already works for code called during
        // creation; until then it returns null.
        appContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            consentBypassed = !PrivacyConsent.isPrivacyGated(this);
            ActivityGuard.register(this);
        } catch (Throwable error) {
            SecurityErrors.handleOrRethrow(this, error);
        }
    }

    /** 已安装的应用是否以该证书签名。 */
    public static boolean matchesInstalledSignature(final byte[] certificate) {
        try {
            final Context context = getAppContext();
            final Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (final Signature signature : signatures) {
                if (Arrays.equals(signature.toByteArray(), certificate)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static int indexForAbi(final String abi) {
        // Returns 0 to 3 in table order, or -1 for any other name; for example "x86" gives 2.
        return Arrays.asList("arm", "arm64", "x86", "x86_64").indexOf(abi);
    }

    public static boolean isValidHash(final byte[] hash) {
        // Only a 32-byte value, the length of a SHA-256 digest, passes; null or an unfilled slot
        // fails.
        return hash != null && hash.length == 32;
    }

    /** Murmur3 的混合步骤。 */
    public static int smear(final int hashCode) {
        // Int multiplication wraps on overflow, so every input gives a defined result.
        return 0x1b873593 * Integer.rotateLeft(hashCode * 0xcc9e2d51, 15);
    }

    /** 原生库文件缺失或被改动时，从 APK 重新释放当前 ABI 的文件。 */
    public static void recoverAfterConsent(final Activity activity) {
        try {
            final ApplicationInfo info = activity.getApplicationInfo();
            final String abi = deviceAbi();
            // Extraction runs only when the integrity check fails; errors from either step are
            // swallowed so the calling activity keeps running.
            if (!ConsentUtils.isLibIntact(info.sourceDir, new File(libDir(info, abi), "libd408111c91f6418f.so"), abi)) {
                ConsentUtils.extractNativeLibs(info, abi);
            }
        } catch (Throwable ignored) {
        }
    }

    /** 校验 .g 辅助程序后启动原生检查。 */
    public static void initAfterConsent(final Activity activity) {
        try {
            final String abi = deviceAbi();
            final File helper = new File(libDir(activity.getApplicationInfo(), abi), "libd408111c91f6418f.so.g");
            // JniBridge.sr runs only after the helper passes validation for this ABI.
            if (ConsentUtils.isValidExecutable(helper, abi)) JniBridge.sr();
        } catch (Throwable ignored) {
        }
    }

    private static File libDir(final ApplicationInfo info, final String abi) {
        return new File(info.dataDir + File.separator + "jiagu-libs" + File.separator + abi);
    }

    private static String deviceAbi() {
        // Only the first supported ABI is used; for example "arm64-v8a" maps to "arm64" and
        // "armeabi-v7a" to "arm", while "x86" and "x86_64" pass through unchanged.
        final String abi = Build.SUPPORTED_ABIS[0];
        if (abi.startsWith("arm64")) return "arm64";
        if (abi.startsWith("armeabi")) return "arm";
        return abi;
    }
}
