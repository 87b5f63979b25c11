/*
 * Run under ConsentUtils.runLocked by PrivacyConsent.loadConsentRecord. Mode 0 returns the
 * file-based ConsentRecord if PrivacyConsent.isConsentValid accepts it. Otherwise it tries a
 * one-time migration from the SharedPreferences entries, and the migration marker file keeps that
 * from repeating. Any other mode deletes the file, writes the marker, stores 0 under the consent
 * key and returns whether the marker and commit succeeded.
 */
package com.telnemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AtomicFile;

import java.io.File;

/** 模式 0 读取有效的同意记录并迁移旧记录；其他模式清除记录并写入未同意标记。 */
public final class LoadConsentTask implements ResultSupplier {
    public final int mode;
    public final Context context;

    public LoadConsentTask(final Context context, final int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public Object run() {
        File noBackupFilesDir;
        AtomicFile atomicFile;
        String key;
        switch (mode) {
            case 0:
                ConsentRecord record = ConsentUtils.readConsentRecord(context);
                if (PrivacyConsent.isConsentValid(context, record)) return record;
                // A record that exists but failed validation, or a marker that is already present,
                // means the preferences are never consulted.
                if (record != null || ConsentUtils.isPlainRegularFile(
                        new File(context.getNoBackupFilesDir(), ".jiagu_privacy_consent_migrated_v2"))) {
                    return null;
                }
                final SharedPreferences prefs = PrivacyConsent.getConsentPreferences(context);
                key = PrivacyConsent.getConsentKey();
                // Integer.MIN_VALUE as the default keeps a missing key from matching an expected
                // version such as 1.
                final int version = prefs.getInt(key, Integer.MIN_VALUE);
                final String nonce = prefs.getString(key + "_nonce_v1", "");
                final String proof = prefs.getString(key + "_proof_v1", "");
                int expectedVersion = 1;
                try {
                    expectedVersion = JniBridge.spav();
                } catch (Throwable ignored) {}
                final ConsentRecord legacy;
                // Legacy entries form a record only when the version equals JniBridge.spav (1 if
                // it throws) and both the nonce and proof are non-empty.
                if (version == expectedVersion
                        && !TextUtils.isEmpty(nonce)
                        && !TextUtils.isEmpty(proof)) {
                    legacy = new ConsentRecord(version, nonce, proof);
                } else {
                    legacy = null;
                }
                if (!PrivacyConsent.isConsentValid(context, legacy)) {
                    // Writing the marker even for an invalid legacy record stops later loads from
                    // retrying the migration.
                    ConsentUtils.ensureMigrationMarker(context);
                    return null;
                }
                // If either the file write or the marker fails, the file is read again and its
                // record is returned only if it validates; otherwise null.
                if (!ConsentUtils.writeConsentRecord(context, legacy)
                        || !ConsentUtils.ensureMigrationMarker(context)) {
                    ConsentRecord reread = ConsentUtils.readConsentRecord(context);
                    if (PrivacyConsent.isConsentValid(context, reread)) {
                        return reread;
                    }
                    return null;
                }
                boolean mirrorToPrefs = false;
                try {
                    mirrorToPrefs = JniBridge.spss();
                } catch (Throwable ignored) {
                    mirrorToPrefs = false;
                }
                // When JniBridge.spss is false or throws, the preference copy is removed after a
                // successful migration, leaving the record only in the file.
                if (!mirrorToPrefs) {
                    PrivacyConsent.clearConsent(context);
                }
                return legacy;
            default:
                noBackupFilesDir = context.getNoBackupFilesDir();
                atomicFile = new AtomicFile(new File(noBackupFilesDir, ".jiagu_privacy_consent_v2"));
                atomicFile.delete();
                boolean ok = ConsentUtils.ensureMigrationMarker(context);
                key = PrivacyConsent.getConsentKey();
                // 0 under the key is what loadConsentRecord reads as a refusal; commit runs before
                // ok is tested, so it always executes.
                ok = PrivacyConsent.getConsentPreferences(context).edit()
                        .putInt(key, 0)
                        .remove(key + "_nonce_v1")
                        .remove(key + "_proof_v1")
                        .commit() && ok;
                return ok;
        }
    }
}
