/*
 * Computes MD5 digests of ByteBuffer contents with one MessageDigest per thread. No instance is
 * shared between threads, and none is created per call.
 */
package com.ixtetra.qbackup.crypto;

import com.ixtetra.qbackup.Errors;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5 {
    private static final ThreadLocal<MessageDigest> md5Digest = new ThreadLocal<MessageDigest>() {
        protected MessageDigest newDigest() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw Errors.unwrap(e);
            }
        }

        @Override
        public MessageDigest get() {
            // Resetting on every get means state left by an earlier call that failed midway never
            // mixes into the next hash.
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

    public static byte[] md5(ByteBuffer buffer) {
        MessageDigest digest = md5Digest.get();
        // update consumes the buffer: its position moves to its limit, so a caller that reuses the
        // buffer must rewind it first.
        digest.update(buffer);
        return digest.digest();
    }
}
