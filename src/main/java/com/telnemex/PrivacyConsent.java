/*
 * Static helpers that read settings from JniBridge, fall back to local defaults, and decide
 * whether consent is still required. needsConsent calls loadConsentRecord, which runs
 * LoadConsentTask under ConsentUtils.runLocked; resetConsent runs ClearConsentTask the same way
 * and then loads again to confirm. isConsentValid checks a record against JniBridge.spav and
 * JniBridge.pvr. buildConsentPayload serializes fixed fields, app identity, a trusted signature
 * and a nonce into one byte array.
 */
package com.telnemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** 隐私同意状态的读取、校验与存储。 */
public abstract  class PrivacyConsent {
    private static final String TAG = "jiagu_" + PrivacyConsent.class.getSimpleName();
    public static volatile Map cachedMap;
    /**
     * Set only under the class lock in getCachedName; volatile so the unlocked first read sees the
     * stored value.
     */
    public static volatile String cachedName;
    /**
     * Filled once under the class lock by getConfigMap and read without locking afterwards.
     */
    public static volatile Map configMap;

    /** 构造同意凭证载荷。 */
    public static byte[] buildConsentPayload(PrivacyAct activity, String nonce) throws IOException {
        // DataOutputStream fixes the layout: each UTF string carries a 2-byte length, ints take 4
        // big-endian bytes, and the signature bytes follow their int length, so reordering any
        // write changes the result.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream output = new DataOutputStream(baos);
        output.writeUTF("jiagu_privacy_consent_v2");
        int policyVersion = 1;
        try {
            policyVersion = JniBridge.spcv();
        } catch (Throwable ignored) {}
        // Policy version falls back to 1 if JniBridge.spcv throws.
        output.writeInt(policyVersion);
        output.writeUTF(activity.getPackageName());
        // SharedPreferences 名称由原生层提供，失败或为空时回退到 app_config。
        String prefsName = "app_config";
        try {
            prefsName = JniBridge.spsn();
            if (TextUtils.isEmpty(prefsName)) prefsName = "app_config";
        } catch (Throwable ignored) {
            prefsName = "app_config";
        }
        output.writeUTF(prefsName);
        output.writeUTF(getConsentKey());
        int expectedVersion = 1;
        try {
            expectedVersion = JniBridge.spav();
        } catch (Throwable ignored) {}
        output.writeInt(expectedVersion);
        byte[] signature = null;
        // Takes the first entry of AbiHashes.trustedSignatures that matchesInstalledSignature
        // accepts; if none matches, IllegalStateException reaches the caller and no payload is
        // built.
        for (final byte[] trusted : AbiHashes.trustedSignatures) {
            if (AbiHashes.matchesInstalledSignature(trusted)) {
                signature = trusted;
                break;
            }
        }
        if (signature == null) {
            throw new IllegalStateException("trusted app signature is unavailable");
        }
        output.writeInt(signature.length);
        output.write(signature);
        output.writeUTF(getPrivacyUrl());
        output.writeUTF(getAuthority());
        output.writeUTF(nonce);
        output.flush();
        return baos.toByteArray();
    }

    /**
     * Any failure of the native call counts as basic mode being unavailable.
     */
    public static boolean canUseBasicMode() {
        try {
            return JniBridge.sbme();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 返回保存同意记录的 SharedPreferences。 */
    public static SharedPreferences getConsentPreferences(Context ctx) {
        // Uses the same fallback rule as buildConsentPayload, so the payload names the same
        // preferences file that readers open.
        String prefsName = "app_config";
        try {
            prefsName = JniBridge.spsn();
            if (TextUtils.isEmpty(prefsName)) prefsName = "app_config";
        } catch (Throwable ignored) {
            prefsName = "app_config";
        }
        return ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /** 隐私政策地址，默认 asset://privacy.html。 */
    public static String getPrivacyUrl() {
        String url = "asset://privacy.html";
        try {
            String loaded = JniBridge.spu();
            if (!TextUtils.isEmpty(loaded)) url = loaded;
        } catch (Throwable ignored) {
        }
        return url;
    }

    /** 原生层提供的 authority，获取失败时为空串。 */
    public static String getAuthority() {
        String authority = "";
        try {
            String loaded = JniBridge.sau();
            if (!TextUtils.isEmpty(loaded)) authority = loaded;
        } catch (Throwable ignored) {
        }
        return authority;
    }

    /** 读取原生层提供的名称并缓存；为空或包含 '/' 时为空串。 */
    public static String getCachedName() {
        // The unlocked read serves the usual case; the locked re-check keeps two threads from both
        // calling JniBridge.sbcn. An empty result is cached too, so a failed fetch is not retried.
        String name = cachedName;
        if (name != null) return name;
        synchronized (PrivacyConsent.class) {
            if (cachedName != null) return cachedName;
            String fetched = "";
            try {
                fetched = JniBridge.sbcn();
            } catch (Throwable ignored) {
                fetched = "";
            }
            if (TextUtils.isEmpty(fetched) || fetched.indexOf('/') >= 0) fetched = "";
            cachedName = fetched;
            return fetched;
        }
    }

    public static Map getConfigMap() {
        Map cached = configMap;
        if (cached != null) return cached;
        synchronized (PrivacyConsent.class) {
            // Parses JniBridge.sst as a JSON object and keeps up to 128 pairs with non-empty key
            // and value, in iteration order; e.g. {"a":"1","b":""} yields only a=1.
            if (configMap != null) return configMap;
            Map parsed = new LinkedHashMap();
            try {
                JSONObject json = new JSONObject(JniBridge.sst());
                Iterator<String> keys = json.keys();
                int cap = 0;
                // cap counts only accepted pairs, so skipped empty values do not use up the 128
                // limit.
                while (keys.hasNext() && cap < 128) {
                    String key = keys.next();
                    String value = json.optString(key, "");
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        parsed.put(key, value);
                        cap++;
                    }
                }
            } catch (Throwable ignored) {
            }
            // A parse error keeps whatever was collected before it, and the unmodifiable result is
            // cached, so the parse is never repeated.
            configMap = Collections.unmodifiableMap(parsed);
            return configMap;
        }
    }

    /** 从 SharedPreferences 中清除同意记录。 */
    public static void clearConsent(Context ctx) {
         // Removes the key itself too, unlike the reset paths, which write a marker value under
         // it.
         String key = getConsentKey();
         getConsentPreferences(ctx)
                .edit()
                .remove(key + "_nonce_v1")
                .remove(key + "_proof_v1")
                .remove(key)
                .commit();
    }

    /** 清除同意记录；清除成功且已无有效记录时返回 true。 */
    public static boolean resetConsent(final PrivacyAct activity) {
        // Deletes the key first, then clears under the lock with mode 0; the final load must find
        // no valid record for true to be returned.
        ConsentUtils.deleteConsentKey(activity);
        final boolean cleared = (Boolean) ConsentUtils.runLocked(activity,  new ClearConsentTask(activity, 0), false);
        return cleared && (loadConsentRecord(activity) == null);
    }

    public static boolean isPrivacyGated(final Context context) {
        // A null context means not gated, before any native call.
        if (context == null) return false;
        boolean enabled = true;
        try {
            enabled = JniBridge.spe();
        } catch (Throwable ignored) {
        }
        // If JniBridge.spe throws, gating stays enabled and JniBridge.ipr alone decides; an
        // exception from ipr is not caught.
        return enabled && JniBridge.ipr();
    }

    public static boolean isBasicModeSelected(final Context context) {
        return context != null
                && context.getSharedPreferences("dpt_basic_mode_v1", Context.MODE_PRIVATE)
                .getBoolean("selected", false);
    }

    public static boolean setBasicModeSelected(final PrivacyAct activity, final boolean selected) {
        return  activity.getSharedPreferences("dpt_basic_mode_v1", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("selected", selected)
                .commit();
    }

    /** 校验同意记录的版本与凭证。 */
    public static boolean isConsentValid(Context context, ConsentRecord record) {
        if (record == null) return false;
        int expectedVersion = 1;
        try {
            expectedVersion = JniBridge.spav();
        } catch (Throwable ignored) {}
        // A version mismatch returns false without asking JniBridge.pvr about the nonce and proof.
        return  record.version == expectedVersion
                && JniBridge.pvr(context, record.version, record.nonce, record.proof);
    }

    /** 读取有效的同意记录；已标记为未同意（值为 0）时先清除并返回 null。 */
    public static ConsentRecord loadConsentRecord(Context context) {
        final SharedPreferences prefs = getConsentPreferences(context);
        final String key = getConsentKey();
        boolean markedRefused = false;
        try {
            // A non-int value under the key throws ClassCastException, which is treated as not
            // refused.
            markedRefused = prefs.contains(key) && prefs.getInt(key, Integer.MIN_VALUE) == 0;
        }
        catch (ClassCastException ignored) {
        }
        if (markedRefused) {
            ConsentUtils.deleteConsentKey(context);
            // A refusal is normalized by LoadConsentTask mode 1, and null is returned whatever
            // that run reports.
            ConsentUtils.runLocked(context,  new LoadConsentTask(context, 1), false);
            return null;
        }
        return (ConsentRecord) ConsentUtils.runLocked(context,  new LoadConsentTask(context, 0), null);
    }

    /** 是否仍需用户同意隐私政策。 */
    public static boolean needsConsent(final Context context) {
        // A bypass flag or a disabled prompt returns false before any context or storage is
        // touched.
        if (AbiHashes.consentBypassed) return false;
        boolean enabled = true;
        try {
            enabled = JniBridge.spe();
        } catch (Throwable ignored) {
        }
        if (!enabled) return false;
        final Context ctx = context == null ? AbiHashes.getAppContext() : context;
        // With no context available at all, consent is assumed to be missing.
        if (ctx == null) return true;
        // Choosing basic mode keeps consent required even when a valid record exists.
        if (canUseBasicMode() && isBasicModeSelected(ctx)) return true;
        return loadConsentRecord(ctx) == null;
    }

    /** 同意记录在 SharedPreferences 中的键名，默认 privacy_code。 */
    public static String getConsentKey() {
        String key = "privacy_code";
        try {
            String loaded = JniBridge.spsk();
            if (!TextUtils.isEmpty(loaded)) key = loaded;
        } catch (Throwable ignored) {
        }
        return key;
    }
}
