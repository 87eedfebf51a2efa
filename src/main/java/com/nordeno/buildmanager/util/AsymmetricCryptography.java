/*
 * Loads an RSA public key from a file of X.509-encoded bytes and uses it to decrypt Base64 text,
 * so the text must have been encrypted with the matching private key.
 */
package com.nordeno.buildmanager.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA helpers for reading licenses: the public key and the decryption of license text.
 */
public class AsymmetricCryptography {

    public PublicKey getPublic(String file) throws Exception {
        byte[] keyBytes = Files.readAllBytes(Paths.get(file));
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public String decryptText(String text, PublicKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Decodes the Base64 first, then RSA-decrypts, then reads the bytes as UTF-8; bad Base64
        // throws IllegalArgumentException.
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
