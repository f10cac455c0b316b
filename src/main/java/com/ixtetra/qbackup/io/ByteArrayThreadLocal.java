/*
 * Gives each thread its own byte array of the size fixed at construction, created on that thread's
 * first get and reused after that.
 */
package com.ixtetra.qbackup.io;

public class ByteArrayThreadLocal extends ThreadLocal<byte[]> {

    private final int size;

    public ByteArrayThreadLocal(int size) {
        this.size = size;
    }

    protected byte[] allocate() {
        return new byte[size];
    }

    @Override
    protected byte[] initialValue() {
        return allocate();
    }
}
