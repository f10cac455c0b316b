/*
 * Computes SHA-1 digests of ByteBuffer contents using a MessageDigest kept per thread. Each
 * instance is created lazily on first use and reused afterwards.
 */
package com.ixtetra.qbackup.crypto;

import com.ixtetra.qbackup.Errors;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 implementation.
 */
public final class Sha1 {
    private static final ThreadLocal<MessageDigest> sha1Digest = new ThreadLocal<MessageDigest>() {
        protected MessageDigest newDigest() {
            try {
                return MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw Errors.unwrap(e);
            }
        }

        @Override
        public MessageDigest get() {
            // The digest is reset on each fetch, so a previous call that threw after update cannot
            // corrupt the next result.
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

    public static byte[] sha1(ByteBuffer buffer) {
        MessageDigest digest = sha1Digest.get();
        // Reads from the buffer's position to its limit and leaves the position at the limit.
        // Hashing the same buffer again requires a rewind.
        digest.update(buffer);
        return digest.digest();
    }
}
