package com.lanviza.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts data so that only the server can read it: a fresh AES-128 key per call encrypts the
 * data, and the server's RSA public key encrypts that key.
 */
public class Encipher {

    private final PublicKey publicKey;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param publicKey base64 of the X.509 encoded RSA public key the server sent
     */
    public Encipher(String publicKey) throws GeneralSecurityException {
        byte[] encoded = Base64.decode(publicKey, Base64.DEFAULT);
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Returns [4-byte big-endian length L][L bytes of the RSA/ECB/PKCS1Padding encrypted AES key]
     * [16-byte IV][AES/CBC/PKCS5Padding ciphertext].
     */
    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        SecretKey key = keyGenerator.generateKey();
        byte[] iv = new byte[16];
        random.nextBytes(iv);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedKey = rsa.doFinal(key.getEncoded());

        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encryptedData = aes.doFinal(data);

        return ByteBuffer.allocate(4 + encryptedKey.length + iv.length + encryptedData.length)
                .putInt(encryptedKey.length).put(encryptedKey).put(iv).put(encryptedData).array();
    }
}
