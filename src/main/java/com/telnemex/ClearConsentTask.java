/*
 * Deletes the consent file in the no-backup directory, makes sure the migration marker exists and,
 * only when JniBridge.spss returns true, also resets the consent entries in SharedPreferences.
 * Mode 0 returns a combined success flag. Every other mode ignores the results and returns true.
 */
package com.telnemex;

import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;

/** 清除本地同意记录。 */
public final class ClearConsentTask implements ResultSupplier {
    public final int mode;
    public final PrivacyAct activity;

    public ClearConsentTask(final PrivacyAct activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public Object run() {
        File noBackupFilesDir;
        AtomicFile atomicFile;
        boolean mirrorToPrefs;
        switch (mode) {
            // AtomicFile.delete returns nothing, so only the marker result and the preference
            // commit feed ok.
            case 0:
                boolean ok = true;
                noBackupFilesDir = activity.getNoBackupFilesDir();
                atomicFile = new AtomicFile(new File(noBackupFilesDir, ".jiagu_privacy_consent_v2"));
                atomicFile.delete();
                ok = ConsentUtils.ensureMigrationMarker(activity) && ok;
                mirrorToPrefs = false;
                try {
                    // If the native query throws, the preferences are left as they are.
                    mirrorToPrefs = JniBridge.spss();
                } catch (Throwable ignored) {
                    mirrorToPrefs = false;
                }
                if (mirrorToPrefs) {
                    final String key = PrivacyConsent.getConsentKey();
                    final SharedPreferences.Editor editor = PrivacyConsent.getConsentPreferences(activity).edit();
                    // The key is overwritten with the reset version instead of being removed,
                    // defaulting to 2 when JniBridge.sprv throws; the nonce and proof entries are
                    // dropped.
                    int resetVersion = 2;
                    try {
                        resetVersion = JniBridge.sprv();
                    } catch (Throwable ignored) {
                    }
                    // commit sits before "&& ok", so it still runs when the marker already failed.
                    ok = editor
                            .putInt(key, resetVersion)
                            .remove(key + "_nonce_v1")
                            .remove(key + "_proof_v1")
                            .commit() && ok;
                }
                return ok;
            // Here the key itself is removed along with nonce and proof, and the outcome is not
            // reported.
            default:
                noBackupFilesDir = activity.getNoBackupFilesDir();
                atomicFile = new AtomicFile(new File(noBackupFilesDir, ".jiagu_privacy_consent_v2"));
                atomicFile.delete();
                ConsentUtils.ensureMigrationMarker(activity);
                mirrorToPrefs = false;
                try {
                    mirrorToPrefs = JniBridge.spss();
                } catch (Throwable ignored) {
                    mirrorToPrefs = false;
                }
                if (mirrorToPrefs) {
                    PrivacyConsent.clearConsent(activity);
                }
                return true;
        }
    }
}
