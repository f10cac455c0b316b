package com.ixtetra.qbackup.util;

/**
 * Worst-case growth of data passed through a Deflater (zlib's compressBound): n input bytes
 * deflate to at most n + overhead(n) bytes.
 */
public final class Pricing {
    /**
     * Extra room for one 16384-byte block of deflate output.
     */
    public static final int bufferOverhead = overhead(16384);

    private Pricing() {
    }

    public static int overhead(int n) {
        // For example, overhead(16384) = 4 + 1 + 0 + 13 = 18.
        return (n >>> 12) + (n >>> 14) + (n >>> 25) + 13;
    }
}
