/*
 * Copies bytes between streams and ByteBuffers through a 4096-byte array kept per thread, so
 * repeated copies on one thread allocate nothing. Before each chunk the loop checks and clears the
 * interrupt flag and throws what Errors.unwrap returns for a new InterruptedException. Each method
 * returns the number of bytes moved.
 */
package com.ixtetra.qbackup.io;

import com.ixtetra.qbackup.Errors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class StreamCopier {
    private static final ByteArrayThreadLocal BUFFER_POOL = new ByteArrayThreadLocal(4096);

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = BUFFER_POOL.get();
        int n;
        long totalTransferred = 0;
        while ((n = in.read(buf)) > -1) {
            if (Thread.interrupted()) throw Errors.unwrap(new InterruptedException());
            out.write(buf, 0, n);
            totalTransferred += n;
        }
        return totalTransferred;
    }
    /**
     * Fills out from its current position. If the stream holds more than out has room for, put
     * throws BufferOverflowException after the earlier chunks are already written.
     */
    public static long copy(InputStream in, ByteBuffer out) throws IOException {
        byte[] buf = BUFFER_POOL.get();
        int n;
        long totalTransferred = 0;
        while ((n = in.read(buf)) > -1) {
            if (Thread.interrupted()) throw Errors.unwrap(new InterruptedException());
            out.put(buf, 0, n);
            totalTransferred += n;
        }
        return totalTransferred;
    }

    public static long copy(ByteBuffer in, OutputStream out) throws IOException {
        byte[] buf = BUFFER_POOL.get();
        int a, n;
        long totalTransferred = 0;
        while ((a = in.remaining()) > 0) {
            if (Thread.interrupted()) throw Errors.unwrap(new InterruptedException());
            // Each chunk is at most the buffer length: 10000 remaining bytes go over as 4096, 4096
            // and 1808.
            n = Math.min(a, buf.length);
            in.get(buf, 0, n);
            out.write(buf, 0, n);
            totalTransferred += n;
        }
        return totalTransferred;
    }
}
