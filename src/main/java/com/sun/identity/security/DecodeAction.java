package com.sun.identity.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decrypts a string that {@link EncodeAction} encrypted under the server's encryption key.
 */
public class DecodeAction implements PrivilegedAction<String> {

    private final String value;

    public DecodeAction(String value) {
        this.value = value;
    }

    /**
     * Decrypts the value.
     *
     * @throws IllegalStateException when it was encrypted under another key or is damaged
     */
    @Override
    public String run() {
        byte[] data = Base64.getDecoder().decode(value);
        try {
            Cipher cipher = EncodeAction.cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, EncodeAction.IV_LENGTH));
            byte[] decrypted = cipher.doFinal(data, EncodeAction.IV_LENGTH, data.length - EncodeAction.IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can't decrypt", e);
        }
    }
}
