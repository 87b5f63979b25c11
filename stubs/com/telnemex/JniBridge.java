/*
 * STAND-IN: the app's native guard library (libd408111c91f6418f.so) cannot be had, so this small
 * Java class stands in for its JNI face. Its settings are the values the native side would
 * answer, with the same defaults the Java callers fall back to; an optional class-path file
 * jni-bridge.properties overrides them once, and a test may set the fields.
 */
package com.telnemex;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.Properties;

/** 原生保护库的替身。 */
public final class JniBridge {
    /** 0 正常，2 不可用，3 被拦截，4 检查中。 */
    public static int state;
    public static boolean privacyEnabled;
    public static boolean privacyRequired;
    public static boolean basicModeEnabled;
    public static boolean mirrorToPreferences;
    public static int policyVersion;
    public static int acceptedVersion;
    public static int resetVersion;
    public static String preferencesName;
    public static String preferencesKey;
    public static String privacyUrl;
    public static String authority;
    public static String activityName;
    public static String settings;

    /** What the Java side told or asked the native side. */
    public static boolean foreground;
    public static int checks;
    public static int exitRequests;

    static {
        load();
    }

    /** Sets every setting from jni-bridge.properties, or its default, as at a process start. */
    public static void load() {
        foreground = false;
        checks = 0;
        exitRequests = 0;
        final Properties p = new Properties();
        try (InputStream in = JniBridge.class.getResourceAsStream("/jni-bridge.properties")) {
            if (in != null) p.load(new java.io.InputStreamReader(in, "UTF-8"));
        } catch (Exception ignored) {
        }
        state = Integer.parseInt(p.getProperty("state", "0"));
        privacyEnabled = Boolean.parseBoolean(p.getProperty("privacyEnabled", "true"));
        privacyRequired = Boolean.parseBoolean(p.getProperty("privacyRequired", "true"));
        basicModeEnabled = Boolean.parseBoolean(p.getProperty("basicModeEnabled", "false"));
        mirrorToPreferences = Boolean.parseBoolean(p.getProperty("mirrorToPreferences", "false"));
        policyVersion = Integer.parseInt(p.getProperty("policyVersion", "1"));
        acceptedVersion = Integer.parseInt(p.getProperty("acceptedVersion", "1"));
        resetVersion = Integer.parseInt(p.getProperty("resetVersion", "2"));
        preferencesName = p.getProperty("preferencesName", "app_config");
        preferencesKey = p.getProperty("preferencesKey", "privacy_code");
        privacyUrl = p.getProperty("privacyUrl", "asset://privacy.html");
        authority = p.getProperty("authority", "");
        activityName = p.getProperty("activityName", "");
        settings = p.getProperty("settings", "{}");
    }

    public static void sf(final boolean inForeground) { foreground = inForeground; }

    public static void sr() { checks++; }

    public static int sgs() { return state; }

    public static boolean spe() { return privacyEnabled; }

    public static boolean ipr() { return privacyRequired; }

    public static boolean sbme() { return basicModeEnabled; }

    public static boolean spss() { return mirrorToPreferences; }

    public static int spcv() { return policyVersion; }

    public static int spav() { return acceptedVersion; }

    public static int sprv() { return resetVersion; }

    public static String spsn() { return preferencesName; }

    public static String spsk() { return preferencesKey; }

    public static String spu() { return privacyUrl; }

    public static String sau() { return authority; }

    public static String sbcn() { return activityName; }

    public static String sst() { return settings; }

    public static void xs() { exitRequests++; }

    public static void xa() { exitRequests++; }

    /**
     * Checks the proof: the Base64 SHA256withRSA signature, by the consent key in the device key
     * store, of the consent payload laid out for this package with the given version and nonce.
     */
    public static boolean pvr(final Context context, final int version, final String nonce, final String proof) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("jiagu_privacy_consent_v2");
            out.writeInt(policyVersion);
            out.writeUTF(context.getPackageName());
            out.writeUTF(TextUtils.isEmpty(preferencesName) ? "app_config" : preferencesName);
            out.writeUTF(PrivacyConsent.getConsentKey());
            out.writeInt(version);
            byte[] signature = null;
            for (final byte[] trusted : AbiHashes.trustedSignatures) {
                if (AbiHashes.matchesInstalledSignature(trusted)) {
                    signature = trusted;
                    break;
                }
            }
            if (signature == null) return false;
            out.writeInt(signature.length);
            out.write(signature);
            out.writeUTF(PrivacyConsent.getPrivacyUrl());
            out.writeUTF(PrivacyConsent.getAuthority());
            out.writeUTF(nonce);
            out.flush();
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            final java.security.cert.Certificate certificate =
                    keyStore.getCertificate("jiagu_privacy_consent_v1_" + context.getPackageName());
            if (certificate == null) return false;
            final Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(bytes.toByteArray());
            return verifier.verify(Base64.getDecoder().decode(proof));
        } catch (Exception e) {
            return false;
        }
    }
}
