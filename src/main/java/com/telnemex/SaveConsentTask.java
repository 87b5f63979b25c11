/*
 * Stores a ConsentRecord in the file and then the migration marker; if either fails, false is
 * returned and the preferences are untouched. Only when JniBridge.spss returns true is the record
 * also copied under the given key. The result of that commit never changes the true that is
 * returned.
 */
package com.telnemex;

/** 保存同意记录。 */
public final class SaveConsentTask implements ResultSupplier {
    public final PrivacyAct activity;
    public final ConsentRecord record;
    public final String key;

    public SaveConsentTask(final PrivacyAct activity, final ConsentRecord record, final String key) {
        this.activity = activity;
        this.record = record;
        this.key = key;
    }

    @Override
    public Object run() {
        // 先写入文件记录，再写迁移标记
        boolean diskWritten = ConsentUtils.writeConsentRecord(activity, record)
                && ConsentUtils.ensureMigrationMarker(activity);
        if (!diskWritten) return false;
        boolean mirrorToPrefs = false;
        try {
            mirrorToPrefs = JniBridge.spss();
        } catch (Throwable ignored) {
        }
        if (!mirrorToPrefs) return true;
        // Mirror the consent record into SharedPreferences.
        PrivacyConsent.getConsentPreferences(activity).edit()
                .putInt(key, record.version)
                .putString(key + "_nonce_v1", record.nonce)
                .putString(key + "_proof_v1", record.proof)
                .commit();
        return true;
    }
}
