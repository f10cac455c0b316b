package com.ixtetra.qbackup.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a byte array as 40 lower-case hex characters.
 */
public final class Sha1Hex {

    private Sha1Hex() {
    }

    public static String of(byte[] bytes) {
        try {
            return HexCodec.toHexString(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
