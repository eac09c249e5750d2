/*
 * Generates this side's Diffie-Hellman key pair over the fixed group P with generator 2, then
 * rebuilds the keyboard's public key from its X.509 bytes. It agrees a shared secret, hashes it
 * into an AES key, and uses that key to open each GCM message the keyboard sends. The calls run in
 * that order: key pair, remote public key, secret key, then decrypt for every text. The object
 * keeps no state: keys are passed in and returned, so the caller holds them. Setup failures come
 * out as unchecked exceptions; decryption failures come out as CryptoException.
 */
package com.TalraDor.secureInput;

import android.util.Base64;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's side of the secure keyboard's key exchange. Public keys travel X.509 encoded (they carry
 * the group, RFC 3526's 2048-bit MODP group 14, generator 2). The shared secret's SHA-256 is an AES
 * key; the keyboard sends each text as Base64 of a 12-byte IV followed by the AES/GCM cipher text.
 */
public class SecureKeyboardCrypto {

    /**
     * Modulus of the group, parsed from hex in base 16. doPhase accepts the keyboard's key only if
     * it was made in this same group.
     */
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A0879"
            + "8E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B"
            + "0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA4836"
            + "1C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804"
            + "F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6"
            + "955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    /**
     * GCM nonce length in bytes, which is the leading part of each decoded message.
     */
    private static final int IV_LENGTH = 12;

    public static class CryptoException extends Exception {
        public CryptoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public KeyPair generateDHKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(new DHParameterSpec(P, BigInteger.valueOf(2)));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // A missing DH provider or rejected parameters come out as IllegalStateException, so
            // callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }

    /** The keyboard's public key from its encoded bytes. */
    public PublicKey generateDHPublicKey(byte[] encodedKey) {
        try {
            return KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public SecretKey generateDHSecretKey(PrivateKey privateKey, PublicKey remotePublicKey) {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(privateKey);
            agreement.doPhase(remotePublicKey, true);
            // SHA-256 turns the secret (256 bytes for a 2048-bit modulus) into exactly 32 bytes,
            // giving an AES-256 key whatever the secret's length.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String decrypt(SecretKey secretKey, String encryptedText) throws CryptoException {
        try {
            byte[] data = Base64.decode(encryptedText, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // Cipher text starts at offset 12. For example, 40 decoded bytes give 28 bytes of
            // cipher text with its 16-byte tag, so 12 bytes of UTF-8 text. A wrong key or an
            // altered byte fails the tag check. Input shorter than 12 bytes is rejected by the
            // parameter spec. Both cases end as CryptoException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            throw new CryptoException("Cannot decrypt the keyboard's text", e);
        }
    }
}
