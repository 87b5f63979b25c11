/*
 * Builds the Android Keystore spec for the consent signing key: createBuilder sets the sign and
 * verify purposes for the alias, and applyDefaults then fixes the key size at 2048 bits.
 */
package com.telnemex;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/** API 23 及以上生成同意签名密钥的参数。 */
public abstract class KeyGenSpecs {
    public static KeyGenParameterSpec.Builder createBuilder(final String alias) {
        return new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
    }

    /** 与 API 23 以下分支相同的 2048 位密钥。 */
    public static KeyGenParameterSpec.Builder applyDefaults(final KeyGenParameterSpec.Builder builder) {
        return builder.setKeySize(2048);
    }
}
