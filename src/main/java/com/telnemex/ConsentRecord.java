/*
 * Holds one saved consent as a fixed trio of policy version, nonce and signed proof; PrivacyAct
 * builds it after signing and ConsentUtils writes and reads it.
 */
package com.telnemex;

/** 同意记录：版本、随机数与签名凭证。 */
public final class ConsentRecord {
    public final int version;
    public final String nonce;
    public final String proof;

    public ConsentRecord(final int version, final String nonce, final String proof) {
        this.version = version;
        this.nonce = nonce;
        this.proof = proof;
    }
}
