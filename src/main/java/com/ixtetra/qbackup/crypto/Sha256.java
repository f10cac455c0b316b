/*
 * Computes SHA-256 digests of strings, byte arrays, array slices and ByteBuffers. All of them go
 * through a per-thread MessageDigest that is reset before every use. The string and whole-array
 * forms reduce to the slice form.
 */
package com.ixtetra.qbackup.crypto;

import com.ixtetra.qbackup.Errors;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 implementation.
 */
public final class Sha256 {
    private static final ThreadLocal<MessageDigest> sha256Digest = new ThreadLocal<MessageDigest>() {
        protected MessageDigest newDigest() {
            try {
                return MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw Errors.unwrap(e);
            }
        }

        @Override
        public MessageDigest get() {
            // Reset before each use, so leftovers from an interrupted call never leak into a later
            // digest on this thread.
            return resetAndGet();
        }

        public MessageDigest resetAndGet() {
            MessageDigest digest = super.get();
            digest.reset();

            return digest;
        }

        @Override
        protected MessageDigest initialValue() {
            return newDigest();
        }
    };

    public static byte[] sha256(String input) {
        // Text is hashed as UTF-8 bytes, so the digest does not depend on the platform's default
        // charset.
        return sha256(input.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] sha256(byte[] input) {
        return sha256(input, 0, input.length);
    }

    /**
     * Hashes input[offset, offset+length). For example, offset 2 and length 3 hash bytes 2, 3 and
     * 4. A slice outside the array makes update throw.
     */
    public static byte[] sha256(byte[] input, int offset, int length) {
        MessageDigest digest = sha256Digest.get();
        digest.update(input, offset, length);
        return digest.digest();
    }

    public static byte[] sha256(ByteBuffer buffer) {
        MessageDigest digest = sha256Digest.get();
        // Consumes the bytes from position to limit. Afterwards the buffer has nothing remaining
        // until it is rewound.
        digest.update(buffer);
        return digest.digest();
    }
}
