/*
 * Hands out the calling thread's SecureRandom and fills byte arrays from it, so threads never
 * share one generator.
 */
package com.ixtetra.qbackup.crypto;

import java.security.SecureRandom;

public final class SecureRandoms {
    private static final ThreadLocalSecureRandom randomHolder = new ThreadLocalSecureRandom();

    public static SecureRandom secureRandom() {
        return randomHolder.get();
    }

    /**
     * A count of zero yields an empty array. A negative count fails when the array is allocated.
     */
    public static byte[] randomBytes(int count) {
        SecureRandom random = randomHolder.get();
        byte[] output = new byte[count];
        random.nextBytes(output);

        return output;
    }
}
