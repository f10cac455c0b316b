/*
 * Lazily creates one default SecureRandom per thread on its first get, so threads never share a
 * generator instance.
 */
package com.ixtetra.qbackup.crypto;

import java.security.SecureRandom;

public class ThreadLocalSecureRandom extends ThreadLocal<SecureRandom> {
    protected SecureRandom newSecureRandom() {
        return new SecureRandom();
    }

    @Override
    protected SecureRandom initialValue() {
        return newSecureRandom();
    }
}
