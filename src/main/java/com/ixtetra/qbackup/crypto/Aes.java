/*
 * Builds AES ciphers in CBC mode with PKCS5 padding and supplies the key material they need. A
 * password and salt go through deriveKey, which uses PBKDF2 from KeyDerivation, to produce a
 * 256-bit key. createCipher wraps that key, or a raw key array passed in directly, as a
 * SecretKeySpec and uses it to initialise a fresh Cipher. Random keys and salts come from the
 * calling thread's SecureRandom in SecureRandoms.
 */
package com.ixtetra.qbackup.crypto;

import static com.ixtetra.qbackup.ErrorCode.*;

import com.ixtetra.qbackup.QBackupException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC implementation.
 */
public class Aes {
    public static Cipher newCipher() throws QBackupException {
        try {
            return Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new QBackupException(ERROR_ENCRYPTION_UNABLE_TO_GET_CIPHER, e);
        }
    }

    /**
     * Delegates with a null IV. The cipher's IV behaviour then follows the rules described where
     * createCipher checks the IV.
     */
    public static Cipher createCipher(int mode, String password, byte[] salt)
          throws QBackupException {
        return createCipher(mode, password, salt, null);
    }

    public static Cipher createCipher(int mode, String password, byte[] salt, byte[] iv)
          throws QBackupException {
        // The AES key is derived from the password and the salt.
        return createCipher(mode, deriveKey(password, salt), iv);
    }

    /**
     * The key must be 16, 24 or 32 bytes long and the IV 16 bytes. Any other length makes init
     * fail, which is rethrown as ERROR_ENCRYPTION_UNABLE_TO_GET_CIPHER.
     */
    public static Cipher createCipher(int mode, byte[] key, byte[] iv) throws QBackupException {
        Key secretKey = makeKey(key);

        try {
            Cipher cipher = newCipher();

            // With no IV, encrypt mode lets the provider pick a random IV, which the caller must
            // read from the cipher and keep. Decrypt mode in CBC cannot start without one.
            if (iv == null) {
                cipher.init(mode, secretKey);
            } else {
                cipher.init(mode, secretKey, ivSpec(iv));
            }

            return cipher;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new QBackupException(ERROR_ENCRYPTION_UNABLE_TO_GET_CIPHER, e);
        }
    }

    /**
     * No length check is done here. A bad key size only surfaces when a cipher is initialised with
     * it.
     */
    public static Key makeKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }

    public static AlgorithmParameterSpec ivSpec(byte[] iv) {
        return new IvParameterSpec(iv);
    }

    /**
     * Yields 32 raw bytes (256 bits) drawn with this thread's SecureRandom. The result is usable
     * as the key argument of createCipher.
     */
    public static byte[] generateKey() throws QBackupException {
        SecureRandom random = SecureRandoms.secureRandom();

        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, random);
            return generator.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new QBackupException(ERROR_ENCRYPTION_UNABLE_TO_GENERATE_KEY, e);
        }
    }

    /**
     * The same 32-byte salt must be kept to derive the same key again from the password.
     */
    public static byte[] newSalt() {
        return SecureRandoms.randomBytes(32);
    }

    /**
     * 100000 PBKDF2 iterations with a 256-bit output, encoded as a 32-byte AES key.
     */
    private static byte[] deriveKey(String password, byte[] salt) throws QBackupException {
        return KeyDerivation.deriveKey(password, salt, 100000, 256).getEncoded();
    }
}
