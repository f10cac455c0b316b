/*
 * Decodes the tagged value format that ValueWriter produces, reading from either a ByteBuffer or a
 * DataInput through the Source abstraction. Each value starts with a one-byte tag. Fixed-size
 * values follow it directly, byte arrays and strings carry a four-byte length first, and arrays
 * carry an element count followed by that many values. Codecs call readArrayHeaderMin, read the
 * fields they know, then call skipValues for the rest. One tag can be held in pending by peekTag,
 * and every read consumes it first. Running out of input exactly at a tag is signalled apart from
 * other errors.
 */
package com.ixtetra.qbackup.serial;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Reads tagged values from a byte buffer or a data input.
 */
class ValueReader implements AutoCloseable {

    /**
     * Marks the end of the input when the next tag is read. This is a
     * {@link FormatException}; if the end of input is expected, then
     * {@link #hasNext} returns {@code false}.
     */
    private static class EndOfInputException extends FormatException {
    }

    /**
     * Upper bound, in bytes, on how much readChunked allocates at once.
     */
    private static final int CHUNK_SIZE = 8192;

    /**
     * Collects length bytes in blocks of at most CHUNK_SIZE, so a huge length declared by corrupt
     * input fails on the first short read instead of allocating the whole array first. For length
     * 20000 the blocks are 8192, 8192 and 3616 bytes.
     */
    private static byte[] readChunked(Source source, int length) throws FormatException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(length, CHUNK_SIZE)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            source.readBytes(chunk, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Raw, untagged primitive access shared by both input kinds. Every failure surfaces as
     * FormatException, and only readByte reports end of input as EndOfInputException.
     */
    private interface Source {

        byte readByte() throws FormatException;

        int readInt() throws FormatException;

        long readLong() throws FormatException;

        void readBytes(byte[] bytes, int length) throws FormatException;

        void readInto(ByteBuffer buffer, int length) throws FormatException;

        String readString(int length) throws FormatException;

        void skip(int length) throws FormatException;

        void close() throws FormatException;

    }

    /**
     * Reads directly from the caller's buffer and advances its position. close leaves the buffer
     * alone.
     */
    private static class ByteBufferSource implements Source {

        private final ByteBuffer buffer;

        public ByteBufferSource(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public byte readByte() throws FormatException {
            // An exhausted buffer at this point is reported as end of input, which lets hasNext
            // return false.
            if (!buffer.hasRemaining()) {
                throw new EndOfInputException();
            }
            return buffer.get();
        }

        /**
         * Running short here is a format error, as in readBytes.
         */
        @Override
        public int readInt() throws FormatException {
            try {
                return buffer.getInt();
            } catch (BufferUnderflowException e) {
                throw new FormatException();
            }
        }

        @Override
        public long readLong() throws FormatException {
            try {
                return buffer.getLong();
            } catch (BufferUnderflowException e) {
                throw new FormatException();
            }
        }

        @Override
        public void readBytes(byte[] bytes, int length) throws FormatException {
            try {
                buffer.get(bytes, 0, length);
            } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
                throw new FormatException();
            }
        }

        /**
         * Narrows the limit temporarily so that put copies exactly length bytes, then restores it,
         * also when the target overflows.
         */
        @Override
        public void readInto(ByteBuffer buffer, int length) throws FormatException {
            int limit = this.buffer.limit();
            if (this.buffer.remaining() < length) {
                throw new FormatException();
            }
            this.buffer.limit(this.buffer.position() + length);
            try {
                buffer.put(this.buffer);
            } catch (BufferOverflowException e) {
                throw new FormatException();
            } finally {
                this.buffer.limit(limit);
            }
        }

        @Override
        public String readString(int length) throws FormatException {
            // The limit is narrowed to the string's bytes and restored after copying. The
            // remaining check beforehand keeps the copy inside the buffer.
            int limit = buffer.limit();
            if (buffer.remaining() < length) {
                throw new FormatException();
            }
            buffer.limit(buffer.position() + length);
            byte[] bytes = new byte[length];
            try {
                buffer.get(bytes);
            } catch (BufferUnderflowException e) {
                throw new FormatException();
            }
            buffer.limit(limit);
            // Decodes with the same charset the writer used.
            return new String(bytes, ValueWriter.charset);
        }

        /**
         * Moves past payload bytes; a length past the limit is a format error.
         */
        @Override
        public void skip(int length) throws FormatException {
            if (buffer.remaining() < length) {
                throw new FormatException();
            }
            buffer.position(buffer.position() + length);
        }

        @Override
        public void close() {
            /* nothing to do here */
        }

    }

    /**
     * Adapts a DataInput. Only an EOFException in readByte counts as end of input. A short read
     * anywhere else, such as partway through an integer, is a plain format error that wraps the
     * cause.
     */
    private static class DataInputSource implements Source, AutoCloseable {

        private final DataInput input;

        private DataInputSource(DataInput input) {
            this.input = input;
        }

        @Override
        public byte readByte() throws FormatException {
            try {
                return input.readByte();
            } catch (EOFException e) {
                throw new EndOfInputException();
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public int readInt() throws FormatException {
            try {
                return input.readInt();
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public long readLong() throws FormatException {
            try {
                return input.readLong();
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public void readBytes(byte[] bytes, int length) throws FormatException {
            try {
                input.readFully(bytes, 0, length);
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public void readInto(ByteBuffer buffer, int length) throws FormatException {
            // Copies one byte at a time into the target, so exactly length bytes are taken from
            // the input.
            try {
                for (int i = 0; i < length; i++) {
                    buffer.put(input.readByte());
                }
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public String readString(int length) throws FormatException {
            // Gathers the bytes in blocks through readChunked, then decodes them with the writer's
            // charset.
            byte[] bytes = readChunked(this, length);
            try {
                return new String(bytes, 0, length, ValueWriter.charset);
            } catch (IndexOutOfBoundsException e) {
                throw new FormatException();
            }
        }

        /**
         * skipBytes may skip fewer bytes than asked at end of input without throwing; that is a
         * format error.
         */
        @Override
        public void skip(int length) throws FormatException {
            try {
                if (input.skipBytes(length) < length) {
                    throw new FormatException();
                }
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public void close() throws FormatException {
            try {
                // Closes the wrapped input only when it is closeable, so readers from wrapStream
                // close their stream, while a DataInput that is not closeable is left as is.
                if (input instanceof AutoCloseable) {
                    ((AutoCloseable) input).close();
                }
            } catch (Exception e) {
                throw new FormatException(e);
            }
        }

    }

    /**
     * The reader shares the buffer and moves its position as values are read.
     */
    static ValueReader wrapBuffer(ByteBuffer buffer) {
        return new ValueReader(new ByteBufferSource(buffer));
    }

    /**
     * Closing this reader also closes the stream through the DataInputStream created here.
     */
    static ValueReader wrapStream(InputStream stream) {
        return new ValueReader(new DataInputSource(new DataInputStream(stream)));
    }

    static ValueReader wrapInput(DataInput input) {
        return new ValueReader(new DataInputSource(input));
    }

    private final Source source;
    /**
     * A tag already read from the source by peekTag but not yet consumed; null when none is held.
     */
    private TypeTag pending;

    private ValueReader(Source source) {
        this.source = source;
    }

    /**
     * The peeked tag stays pending for the next read. Returns false only when the input ends
     * exactly at a tag boundary; any other failure still throws.
     */
    boolean hasNext() throws FormatException {
        try {
            peekTag();
            return true;
        } catch (FormatException e) {
            if (e instanceof EndOfInputException) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Repeated calls return the same tag without reading further input.
     */
    TypeTag peekTag() throws FormatException {
        if (pending == null) {
            pending = TypeTag.fromCode(source.readByte());
        }
        return pending;
    }

    /**
     * Lengths and counts are four-byte signed ints. A negative one means corrupt input and fails
     * here, before it reaches an allocation or a skip.
     */
    private int readLength() throws FormatException {
        int length = source.readInt();
        if (length < 0) {
            throw new FormatException();
        }
        return length;
    }

    /**
     * Returns and clears the pending tag if one was peeked, so no tag byte is read twice or lost.
     */
    private TypeTag readTag() throws FormatException {
        if (pending == null) {
            // fast track
            return TypeTag.fromCode(source.readByte());
        } else {
            TypeTag tag = pending;
            pending = null;
            return tag;
        }
    }

    /**
     * Passes over the trailing elements of arrays that are longer than a codec knows. A count of
     * zero or less does nothing.
     */
    void skipValues(int count) throws FormatException {
        for (int i = 0; i < count; i++) {
            skipValue();
        }
    }

    /**
     * Consumes one complete value of any type according to its tag: a fixed width for scalars, and
     * the declared length for byte arrays and strings.
     */
    void skipValue() throws FormatException {
        int bytes;
        switch (readTag()) {
            case NULL:
            case TRUE:
            case FALSE:
                bytes = 0;
                break;
            case BYTE:
                bytes = 1;
                break;
            case INT:
                bytes = 4;
                break;
            case LONG:
                bytes = 8;
                break;
            case BYTES:
            case STRING:
                bytes = readLength();
                break;
            // Nested arrays are skipped element by element through recursion, and the header has
            // no payload of its own. For example, an ARRAY with count 2 holding two INTs skips
            // four bytes twice, then zero bytes.
            case ARRAY:
                int count = readLength();
                for (int i = 0; i < count; i++) {
                    skipValue();
                }
                bytes = 0;
                break;
            default:
                throw new AssertionError();
        }
        source.skip(bytes);
    }

    /**
     * Each typed read consumes the tag, returns null for a NULL tag, and fails on any tag other
     * than its own.
     */
    Boolean readBoolean() throws FormatException {
        TypeTag tag = readTag();
        if (tag == TypeTag.NULL) {
            return null;
        } else if (tag == TypeTag.TRUE) {
            return true;
        } else if (tag == TypeTag.FALSE) {
            return false;
        } else {
            throw new FormatException();
        }
    }

    Byte readByte() throws FormatException {
        TypeTag tag = readTag();
        if (tag == TypeTag.NULL) {
            return null;
        } else if (tag == TypeTag.BYTE) {
            return source.readByte();
        } else {
            throw new FormatException();
        }
    }

    Integer readInt() throws FormatException {
        TypeTag tag = readTag();
        if (tag == TypeTag.NULL) {
            return null;
        } else if (tag == TypeTag.INT) {
            return source.readInt();
        } else {
            throw new FormatException();
        }
    }

    Long readLong() throws FormatException {
        TypeTag tag = readTag();
        if (tag == TypeTag.NULL) {
            return null;
        } else if (tag == TypeTag.LONG) {
            return source.readLong();
        } else {
            throw new FormatException();
        }
    }

    /**
     * The array is built through readChunked, so its size follows the bytes actually present.
     */
    byte[] readBytes() throws FormatException {
        TypeTag tag = readTag();
        if (tag == TypeTag.NULL) {
            return null;
        } else if (tag == TypeTag.BYTES) {
            int length = readLength();
            return readChunked(source, length);
        } else {
            throw new FormatException();
        }
    }

    /**
     * Copies the value straight into the caller's buffer and returns its length, or -1 for a NULL
     * tag. The target needs room for that many bytes.
     */
    int readInto(ByteBuffer buffer) throws FormatException {
        TypeTag tag = readTag();
        if (tag == TypeTag.NULL) {
            return -1;
        } else if (tag == TypeTag.BYTES) {
            int length = readLength();
            source.readInto(buffer, length);
            return length;
        } else {
            throw new FormatException();
        }
    }

    String readString() throws FormatException {
        TypeTag tag = readTag();
        if (tag == TypeTag.NULL) {
            return null;
        } else if (tag == TypeTag.STRING) {
            int length = readLength();
            return source.readString(length);
        } else {
            throw new FormatException();
        }
    }

    /**
     * Returns the element count. The caller must then read or skip exactly that many values.
     */
    int readArrayHeader() throws FormatException {
        if (readTag() == TypeTag.ARRAY) {
            return readLength();
        } else {
            throw new FormatException();
        }
    }

    /**
     * With emptyAccepted set, an empty array passes even below minSize; otherwise the count must be
     * at least minSize. Counts above the minimum leave trailing values for the caller to skip.
     */
    int readArrayHeaderMin(int minSize, boolean emptyAccepted) throws FormatException {
        // For example, readArrayHeaderMin(3, true) accepts counts of 0 and of 3 or more, and
        // rejects 1 and 2.
        int length = readArrayHeader();
        if (!emptyAccepted || length != 0) {
            if (length < minSize) {
                throw new FormatException();
            }
        }
        return length;
    }

    /**
     * Delegates to the source, which does nothing for buffers and closes inputs that are
     * closeable.
     */
    @Override
    public void close() throws FormatException {
        source.close();
    }

}
