/*
 * Gives each thread its own uninitialised AES/CBC/PKCS5Padding Cipher, created on first get. The
 * checked QBackupException is rethrown via Errors.unwrap because initialValue cannot throw checked
 * exceptions.
 */
package com.ixtetra.qbackup.crypto;

import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.QBackupException;

import javax.crypto.Cipher;

public class ThreadLocalCipher extends ThreadLocal<Cipher> {
    protected Cipher newCipher() {
        try {
            return Aes.newCipher();
        } catch (QBackupException e) {
            throw Errors.unwrap(e);
        }
    }

    @Override
    protected Cipher initialValue() {
        return newCipher();
    }
}
