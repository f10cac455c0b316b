/*
 * Immutable digest value holding either exactly 32 bytes or none, built by hashing bytes, text or
 * a buffer through Sha256, drawing random bytes, copying an array or parsing hex. Every factory
 * funnels through the private constructor, which enforces the length rule and caches the array's
 * hash. Equality and hashing depend only on byte content, so digests work as map keys.
 */
package com.ixtetra.qbackup;

import com.ixtetra.qbackup.crypto.SecureRandoms;
import com.ixtetra.qbackup.crypto.Sha256;
import com.ixtetra.qbackup.util.HexCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Digest {

    public static final Digest EMPTY = new Digest(new byte[0]);

    private final byte[] bytes;
    private final int hash;

    private Digest(byte[] bytes) {
        // Lengths other than 0 and 32 are rejected; for example, parsing a 16-byte hex string
        // fails here with AssertionError.
        if (bytes.length != 0 && bytes.length != 32) {
            throw new AssertionError();
        }
        this.bytes = bytes;
        // Computed once because the field is final and getBytes hands out clones rather than the
        // array itself.
        this.hash = Arrays.hashCode(bytes);
    }

    public static Digest random() {
        return new Digest(SecureRandoms.randomBytes(32));
    }

    public static Digest fromBytes(byte[] bytes) {
        return new Digest(Sha256.sha256(bytes));
    }

    public static Digest fromText(String string) {
        return new Digest(Sha256.sha256(string));
    }

    public static Digest fromBuffer(ByteBuffer buffer) {
        return new Digest(Sha256.sha256(buffer));
    }

    public static Digest copyOf(byte[] bytes) {
        return new Digest(bytes.clone());
    }

    public static Digest parseText(String hex) {
        return new Digest(HexCodec.fromHexString(hex));
    }

    public byte[] getBytes() {
        // A clone is returned so callers cannot change a digest's contents after its hash has been
        // cached.
        return bytes.clone();
    }

    public String toText() {
        return HexCodec.toHexString(bytes);
    }

    public char[] toChars() {
        return HexCodec.toHexChars(bytes);
    }

    /**
     * Compares by content, so any zero-length digest counts as empty, not only the EMPTY instance.
     */
    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Digest)) {
            return false;
        }
        Digest other = (Digest) object;
        return Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return hash;
    }

}
