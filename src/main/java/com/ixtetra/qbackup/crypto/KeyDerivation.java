/*
 * Stretches a password into a secret key with PBKDF2-HMAC-SHA256, and wraps a missing algorithm or
 * a rejected key spec in a QBackupException.
 */
package com.ixtetra.qbackup.crypto;

import static com.ixtetra.qbackup.ErrorCode.*;

import com.ixtetra.qbackup.QBackupException;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class KeyDerivation {
    /**
     * keySize is in bits, so 256 gives a 32-byte encoded key. A null password throws
     * NullPointerException, which the catch does not handle.
     */
    public static SecretKey deriveKey(String password, byte[] salt, int iterations, int keySize)
          throws QBackupException {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                  .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, keySize));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new QBackupException(ERROR_ENCRYPTION_UNABLE_TO_GENERATE_SECRET_KEY, e);
        }
    }
}
