/*
 * Implements SecretBox with AES-GCM, using a 256-bit key held in the Android Keystore under
 * "rumi_session_v1". key() returns the stored key or generates it on first use, so once it exists
 * seal and open always share it. seal writes base64 of the IV, a colon, then base64 of the
 * ciphertext with its tag. open splits that form and decrypts it, returning null instead of
 * throwing.
 */
package com.bratevel.app.data;

import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import kotlin.text.StringsKt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeystoreBox implements SecretBox {
    public static final int $stable = 0;
    private final String alias = "rumi_session_v1";

    private final SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // getKey fails on an unloaded KeyStore, so load(null) must come first.
        store.load(null);
        Key existing = store.getKey(this.alias, null);
        SecretKey secretKey = existing instanceof SecretKey ? (SecretKey) existing : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 allows both encrypt (1) and decrypt (2). GCM with no padding matches the
        // transformation that seal and open request.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(this.alias, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
        generator.init(spec);
        return generator.generateKey();
    }

    // Packed form is base64(iv) + ":" + base64(ciphertext)
    @Override
    public String open(String packed) {
        try {
            List<String> parts = StringsKt.split(packed, new String[]{":"}, false, 2);
            String ivB64 = parts.get(0);
            String bodyB64 = parts.get(1);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length is 128 bits. NO_WRAP decodes without line breaks, matching the
            // encoding that seal uses.
            GCMParameterSpec spec = new GCMParameterSpec(128, Base64.decode(ivB64, Base64.NO_WRAP));
            cipher.init(Cipher.DECRYPT_MODE, key(), spec);
            return new String(cipher.doFinal(Base64.decode(bodyB64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing colon, bad base64, a wrong key or altered ciphertext all end here as null.
            return null;
        }
    }

    @Override
    public String seal(String text) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the cipher creates a fresh one on every call. It is read back with
        // getIV and stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] ciphertext = cipher.doFinal(bytes);
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    }
}
