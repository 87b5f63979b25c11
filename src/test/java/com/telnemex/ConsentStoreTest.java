/*
 * Robolectric tests for the consent store. They cover reading back a written record, the proof and
 * policy checks on load, the config map's limits and caching, the cached activity name, the
 * consent gate, and moving an old SharedPreferences record to the file record. save signs a
 * payload for a nonce with the project's own key and stores it under the lock. The tests flip
 * JniBridge fields to steer what the native side reports.
 */
package com.telnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Signs a record for this nonce through the project's own steps and saves it under the lock. */
    private static ConsentRecord save(final PrivacyAct act, final String nonce) throws Exception {
        final String proof = ConsentUtils.signWithConsentKey(act, PrivacyConsent.buildConsentPayload(act, nonce));
        final ConsentRecord record = new ConsentRecord(1, nonce, proof);
        assertEquals(true, ConsentUtils.runLocked(act, new SaveConsentTask(act, record, PrivacyConsent.getConsentKey()), false));
        return record;
    }

    @Test
    public void writtenRecordReadsBackAndAnEmptyNonceReadsNull() {
        assertTrue(ConsentUtils.writeConsentRecord(app, new ConsentRecord(3, "n", "p")));
        final ConsentRecord read = ConsentUtils.readConsentRecord(app);
        assertEquals(3, read.version);
        assertEquals("n", read.nonce);
        assertEquals("p", read.proof);
        // A record with an empty nonce is written successfully but reads back null, so an empty
        // nonce never counts as stored consent.
        assertTrue(ConsentUtils.writeConsentRecord(app, new ConsentRecord(3, "", "p")));
        assertNull(ConsentUtils.readConsentRecord(app));
    }

    @Test
    public void savedRecordLoadsUntilItsProofOrPolicyChanges() throws Exception {
        // Signing and loading are done with the app installed under the trusted certificate.
        AppHost.signApp(app);
        final PrivacyAct act = Robolectric.buildActivity(PrivacyAct.class).create().get();
        final ConsentRecord record = save(act, "nonce-1");
        assertEquals("nonce-1", PrivacyConsent.loadConsentRecord(app).nonce);

        final char[] proof = record.proof.toCharArray();
        // Changing one character of the proof, to B if it was A and to A otherwise, must make the
        // load reject the record.
        proof[5] = proof[5] == 'A' ? 'B' : 'A';
        ConsentUtils.writeConsentRecord(app, new ConsentRecord(1, "nonce-1", new String(proof)));
        assertNull(PrivacyConsent.loadConsentRecord(app));

        save(act, "nonce-2");
        // A valid record for nonce-2 still fails to load once the native policy version moves past
        // the saved version 1.
        JniBridge.policyVersion = 2;
        assertNull(PrivacyConsent.loadConsentRecord(app));
    }

    @Test
    public void configMapKeepsAtMost128NonEmptyPairsAndIsCached() {
        // The empty key and the empty value are dropped, leaving 130 candidate pairs, of which
        // only 128 are kept.
        final StringBuilder json = new StringBuilder("{\"\":\"x\",\"empty\":\"\"");
        for (int i = 0; i < 130; i++) json.append(",\"k").append(i).append("\":\"v\"");
        JniBridge.settings = json.append('}').toString();
        assertEquals(128, PrivacyConsent.getConfigMap().size());
        assertFalse(PrivacyConsent.getConfigMap().containsKey("empty"));
        // Changing the settings afterwards leaves the map unchanged, because the first result is
        // cached.
        JniBridge.settings = "{}";
        assertEquals(128, PrivacyConsent.getConfigMap().size());
    }

    @Test
    public void cachedNameRejectsASlash() {
        // A name containing a slash yields an empty string.
        JniBridge.activityName = "com.telnemex/.Main";
        assertEquals("", PrivacyConsent.getCachedName());
        // The second read also returns empty, even though the new name has no slash.
        JniBridge.activityName = "com.telnemex.Main";
        assertEquals("", PrivacyConsent.getCachedName());
    }

    @Test
    public void needsConsentFollowsTheGateAndBasicMode() {
        // Consent is needed while the gate is on and no record exists. It is not needed with the
        // gate off or after agreeing, and it is needed again once basic mode is enabled and
        // chosen.
        assertTrue(PrivacyConsent.needsConsent(app));
        JniBridge.privacyEnabled = false;
        assertFalse(PrivacyConsent.needsConsent(app));
        JniBridge.privacyEnabled = true;
        final PrivacyAct act = PrivacyActTest.agree();
        assertFalse(PrivacyConsent.needsConsent(app));
        JniBridge.basicModeEnabled = true;
        PrivacyConsent.setBasicModeSelected(act, true);
        assertTrue(PrivacyConsent.needsConsent(app));
    }

    @Test
    public void legacyPreferencesRecordMigratesOnceAndLeavesThePreferences() throws Exception {
        // With mirroring on, save also writes the SharedPreferences copy that the migration later
        // reads.
        JniBridge.mirrorToPreferences = true;
        AppHost.signApp(app);
        final PrivacyAct act = Robolectric.buildActivity(PrivacyAct.class).create().get();
        save(act, "legacy");
        // An app from before the file record: only the SharedPreferences copy is there.
        final File noBackup = app.getNoBackupFilesDir();
        new File(noBackup, ".jiagu_privacy_consent_v2").delete();
        new File(noBackup, ".jiagu_privacy_consent_migrated_v2").delete();
        JniBridge.mirrorToPreferences = false;

        // Loading finds the preferences record, moves it into the file record, removes the
        // preferences nonce key, and leaves the migrated marker file.
        assertEquals("legacy", PrivacyConsent.loadConsentRecord(app).nonce);
        final SharedPreferences prefs = PrivacyConsent.getConsentPreferences(app);
        assertFalse(prefs.contains("privacy_code_nonce_v1"));
        assertNotNull(ConsentUtils.readConsentRecord(app));
        assertTrue(new File(noBackup, ".jiagu_privacy_consent_migrated_v2").isFile());
    }
}
