/*
 * Turns plain byte buffers into stored form and back. write compresses with Deflater and then
 * encrypts with AES; read decrypts and then inflates. Each step is skipped when its flag from the
 * storage spec is off. When both steps run, a buffer borrowed from the shared ByteBufferPool
 * carries the data between them and is returned in a finally block. Each step leaves its target
 * flipped, so the next step or the caller can read it from position zero. Scratch arrays are held
 * per thread, and deflaters, inflaters and ciphers are taken from their holders for each call.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.crypto.Aes;
import com.ixtetra.qbackup.crypto.ThreadLocalCipher;
import com.ixtetra.qbackup.io.ByteArrayThreadLocal;
import com.ixtetra.qbackup.io.ByteBufferPool;
import com.ixtetra.qbackup.io.DeflaterPool;
import com.ixtetra.qbackup.io.InflaterPool;
import com.ixtetra.qbackup.util.Pricing;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Compresses, encrypts, decrypts, and decompresses byte sequences.<br>
 */
class StreamFilter implements AutoCloseable {
    /**
     * Each thread gets its own 16384-byte scratch arrays. The output array is larger by
     * Pricing.bufferOverhead.
     */
    private final ByteArrayThreadLocal inputBuffers = new ByteArrayThreadLocal(16384);
    private final ByteArrayThreadLocal outputBuffers = new ByteArrayThreadLocal(16384 + Pricing.bufferOverhead);
    private final DeflaterPool deflaterPool = new DeflaterPool();
    private final InflaterPool inflaterPool = new InflaterPool();
    /**
     * Supplies the temporary buffer for the two-step path. It is passed in by the caller, and
     * close leaves it alone.
     */
    private final ByteBufferPool bufferPool;
    private final boolean compress;
    private final boolean encrypt;
    /**
     * cipherPool and key are null when encryption is off. Calling encrypt or decrypt directly in
     * that state throws NullPointerException; write and read never reach them then.
     */
    private final ThreadLocalCipher cipherPool;
    private final Key key;

    StreamFilter(final StorageSpec storageSpec, final ByteBufferPool bufferPool) {
        this.bufferPool = bufferPool;
        compress = storageSpec.isCompress();
        encrypt = storageSpec.isEncrypt();

        if (encrypt) {
            cipherPool = new ThreadLocalCipher();
            // The AES key is derived once here from the spec's salt and reused for every buffer.
            key = Aes.makeKey(storageSpec.getSalt());
        } else {
            cipherPool = null;
            key = null;
        }
    }

    boolean isCompressing() {
        return compress;
    }

    boolean isEncrypting() {
        return encrypt;
    }

    boolean isFiltering() {
        return compress || encrypt;
    }

    /**
     * Callers must check isFiltering first. With both flags off there is nothing to do, and the
     * method fails with AssertionError.
     */
    void write(final ByteBuffer source, final ByteBuffer target) throws QBackupException {
        if (compress) {
            if (encrypt) {
                final ByteBuffer temp = bufferPool.acquire();
                // compress leaves temp flipped, so encrypt reads exactly the compressed bytes.
                synchronized (temp) {
                    try {
                        compress(source, temp);
                        encrypt(temp, target);
                    } finally {
                        bufferPool.release(temp);
                    }
                }
            } else {
                compress(source, target);
            }
        } else if (encrypt) {
            encrypt(source, target);
        } else {
            throw new AssertionError();
        }
    }

    /**
     * The steps run in the reverse order of write, decrypting first, because the stored bytes are
     * the cipher text of the compressed data.
     */
    void read(final ByteBuffer source, final ByteBuffer target) throws QBackupException {
        if (encrypt) {
            if (compress) {
                final ByteBuffer temp = bufferPool.acquire();
                synchronized (temp) {
                    try {
                        decrypt(source, temp);
                        decompress(temp, target);
                    } finally {
                        bufferPool.release(temp);
                    }
                }
            } else {
                decrypt(source, target);
            }
        } else if (compress) {
            decompress(source, target);
        } else {
            throw new AssertionError();
        }
    }

    void compress(final ByteBuffer source, final ByteBuffer target) {
        // The source is fed in chunks of up to 16384 bytes. For example, a 40000-byte source goes
        // in as 16384, 16384 and 7232 bytes, and each chunk is drained until the deflater asks for
        // more input.
        final byte[] input = inputBuffers.get();
        final byte[] output = outputBuffers.get();
        final Deflater deflater = deflaterPool.acquireDeflater();
        try {
            int frag;
            while ((frag = source.remaining()) > 0) {
                int copied = Math.min(frag, input.length);
                source.get(input, 0, copied);
                deflater.setInput(input, 0, copied);
                while (!deflater.needsInput()) {
                    int length = deflater.deflate(output);
                    // target needs room for all the output, or ByteBuffer.put throws
                    // BufferOverflowException.
                    target.put(output, 0, length);
                }
            }
            // finish and the loop after it flush the data still held inside the deflater and write
            // the stream end; without them the output cannot be fully inflated.
            deflater.finish();
            while (!deflater.finished()) {
                int length = deflater.deflate(output);
                target.put(output, 0, length);
            }
        } finally {
            deflaterPool.release(deflater);
        }
        target.flip();
    }

    void decompress(final ByteBuffer source, final ByteBuffer target) throws QBackupException {
        // The arrays swap roles here: compressed input uses the larger array and inflated output
        // uses the 16384-byte one.
        final byte[] input = outputBuffers.get();
        final byte[] output = inputBuffers.get();
        final Inflater inflater = inflaterPool.borrow();
        try {
            int frag;
            while ((frag = source.remaining()) > 0) {
                int copied = Math.min(frag, input.length);
                source.get(input, 0, copied);
                inflater.setInput(input, 0, copied);
                while (!inflater.needsInput()) {
                    int length = inflater.inflate(output);
                    target.put(output, 0, length);
                }
            }
            // Drains the input the inflater still holds after the last chunk.
            while (0 < inflater.getRemaining()) {
                int length = inflater.inflate(output);
                target.put(output, 0, length);
            }
        } catch (DataFormatException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_FILTER_DECOMPRESS, e);
        } finally {
            inflaterPool.release(inflater);
        }
        target.flip();
    }

    void encrypt(final ByteBuffer source, final ByteBuffer target) throws QBackupException {
        final Cipher cipher = cipherPool.get();
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The fresh IV chosen by init goes in front of the cipher text, and decrypt reads it
            // back from there.
            target.put(cipher.getIV());
            cipher.doFinal(source, target);
        } catch (ShortBufferException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_FILTER_ENCRYPT, e);
        }
        target.flip();
    }

    void decrypt(final ByteBuffer source, final ByteBuffer target) throws QBackupException {
        final Cipher cipher = cipherPool.get();
        try {
            // These 16 bytes are the IV that encrypt placed in front. A source shorter than that
            // fails with BufferUnderflowException.
            byte[] iv = new byte[16];
            source.get(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, Aes.ivSpec(iv));
            cipher.doFinal(source, target);
        } catch (ShortBufferException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new QBackupException(ErrorCode.ERROR_STORAGE_FILTER_DECRYPT, e);
        }
        target.flip();
    }

    @Override
    public void close() {
        // Only the deflater and inflater pools are shut down; the shared buffer pool belongs to
        // the caller.
        deflaterPool.endAll();
        inflaterPool.drain();
    }
}
