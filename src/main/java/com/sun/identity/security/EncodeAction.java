package com.sun.identity.security;

import com.iplanet.am.util.SystemProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a string under the server's encryption key (AES-GCM); {@link DecodeAction} decrypts it.
 * The result is the Base64 of a random IV followed by the cipher text.
 */
public class EncodeAction implements PrivilegedAction<String> {

    /** The setting holding the server's encryption key. */
    public static final String ENCRYPTION_KEY = "com.iplanet.am.encryption.key";
    static final int IV_LENGTH = 12;

    private final String value;

    public EncodeAction(String value) {
        this.value = value;
    }

    @Override
    public String run() {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can't encrypt", e);
        }
    }

    /**
     * A cipher keyed with the SHA-256 of the server's encryption key.
     */
    static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        String password = SystemProperties.get(ENCRYPTION_KEY, null);
        if (password == null) {
            throw new IllegalStateException("The setting " + ENCRYPTION_KEY + " is not set");
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
