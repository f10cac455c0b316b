/*
 * Encodes values in the tagged format that ValueReader decodes, writing into a ByteBuffer or to a
 * DataOutput through the Sink abstraction. Each write emits a one-byte tag and then the payload,
 * and a null argument becomes a lone NULL tag. Writes return the writer so that calls can be
 * chained. An array is only a header with a count, after which the caller writes that many values.
 */
package com.ixtetra.qbackup.serial;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes tagged values to a byte buffer or a data output.
 */
class ValueWriter implements AutoCloseable {

    /**
     * The character set used for encoding all strings into the stream.
     */
    static final Charset charset = StandardCharsets.UTF_8;

    /**
     * Raw, untagged output shared by both targets. Failures on the DataOutput path surface as
     * FormatException.
     */
    private interface Sink {

        void writeByte(byte value) throws FormatException;

        void writeInt(int value) throws FormatException;

        void writeLong(long value) throws FormatException;

        void writeBytes(byte[] bytes) throws FormatException;

        void writeBuffer(ByteBuffer buffer) throws FormatException;

        void finish() throws FormatException;

    }

    /**
     * Puts bytes into the caller's buffer at its position. The buffer must have room for the whole
     * encoding, or put throws BufferOverflowException.
     */
    private static class ByteBufferSink implements Sink {

        private final ByteBuffer buffer;

        public ByteBufferSink(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public void writeByte(byte value) {
            buffer.put(value);
        }

        @Override
        public void writeInt(int value) {
            buffer.putInt(value);
        }

        @Override
        public void writeLong(long value) {
            buffer.putLong(value);
        }

        @Override
        public void writeBytes(byte[] bytes) {
            buffer.put(bytes);
        }

        @Override
        public void writeBuffer(ByteBuffer buffer) {
            // Copies the source's remaining bytes and advances the source's position to its limit.
            this.buffer.put(buffer);
        }

        @Override
        public void finish() {
            /* nothing to do here */
        }

    }

    /**
     * Adapts a DataOutput, wrapping every IOException in FormatException.
     */
    private static class DataOutputSink implements Sink {

        private final DataOutput output;

        public DataOutputSink(DataOutput output) {
            this.output = output;
        }

        @Override
        public void writeByte(byte value) throws FormatException {
            try {
                output.writeByte(value);
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public void writeInt(int value) throws FormatException {
            try {
                output.writeInt(value);
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public void writeLong(long value) throws FormatException {
            try {
                output.writeLong(value);
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public void writeBytes(byte[] bytes) throws FormatException {
            try {
                output.write(bytes);
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public void writeBuffer(ByteBuffer buffer) throws FormatException {
            // Writes byte by byte, leaving the source buffer's position at its limit, the same as
            // the buffer sink.
            try {
                while (buffer.hasRemaining()) {
                    output.writeByte(buffer.get());
                }
            } catch (IOException e) {
                throw new FormatException(e);
            }
        }

        @Override
        public void finish() throws FormatException {
            try {
                // Only a closeable output is closed, so closing the writer closes the stream
                // behind wrapStream.
                if (output instanceof AutoCloseable) {
                    ((AutoCloseable) output).close();
                }
            } catch (Exception e) {
                throw new FormatException(e);
            }
        }

    }

    static ValueWriter wrapBuffer(ByteBuffer buffer) {
        return new ValueWriter(new ByteBufferSink(buffer));
    }

    /**
     * The DataOutputStream created here is closed, together with the stream, when the writer is
     * closed.
     */
    static ValueWriter wrapStream(OutputStream stream) {
        return new ValueWriter(new DataOutputSink(new DataOutputStream(stream)));
    }

    static ValueWriter wrapOutput(DataOutput output) {
        return new ValueWriter(new DataOutputSink(output));
    }

    private final Sink sink;

    private ValueWriter(Sink sink) {
        this.sink = sink;
    }

    /**
     * Each tag is the single byte given by TypeTag.code.
     */
    private void writeTag(TypeTag tag) throws FormatException {
        sink.writeByte(tag.code());
    }

    ValueWriter writeNull() throws FormatException {
        writeTag(TypeTag.NULL);
        return this;
    }

    ValueWriter writeBoolean(Boolean value) throws FormatException {
        if (value == null) {
            return writeNull();
        }
        // Booleans carry no payload; the tag alone holds the value.
        sink.writeByte(value ? TypeTag.TRUE.code() : TypeTag.FALSE.code());
        return this;
    }

    ValueWriter writeByte(Byte value) throws FormatException {
        if (value == null) {
            return writeNull();
        }
        writeTag(TypeTag.BYTE);
        sink.writeByte(value);
        return this;
    }

    ValueWriter writeInt(Integer value) throws FormatException {
        if (value == null) {
            return writeNull();
        }
        writeTag(TypeTag.INT);
        sink.writeInt(value);
        return this;
    }

    ValueWriter writeLong(Long value) throws FormatException {
        if (value == null) {
            return writeNull();
        }
        writeTag(TypeTag.LONG);
        sink.writeLong(value);
        return this;
    }

    ValueWriter writeBytes(byte[] bytes) throws FormatException {
        if (bytes == null) {
            return writeNull();
        }
        writeTag(TypeTag.BYTES);
        // The length prefix is the array length as a four-byte int, the form that readLength
        // checks for being non-negative.
        sink.writeInt(bytes.length);
        sink.writeBytes(bytes);
        return this;
    }

    ValueWriter writeBuffer(ByteBuffer buffer) throws FormatException {
        if (buffer == null) {
            return writeNull();
        }
        writeTag(TypeTag.BYTES);
        // The length is the buffer's remaining count, taken before copying moves the position to
        // the limit. For example, position 10 and limit 50 give a prefix of 40, followed by 40
        // bytes.
        sink.writeInt(buffer.remaining());
        sink.writeBuffer(buffer);
        return this;
    }

    ValueWriter writeString(String value) throws FormatException {
        if (value == null) {
            return writeNull();
        }
        writeTag(TypeTag.STRING);
        // The length prefix counts UTF-8 bytes, not characters. For example, "é" is one char but
        // two bytes, so its prefix is 2.
        byte[] bytes = value.getBytes(charset);
        sink.writeInt(bytes.length);
        sink.writeBytes(bytes);
        return this;
    }

    /**
     * Writes only the tag and the count. The encoding stays valid only if exactly count values
     * follow.
     */
    ValueWriter writeArrayHeader(int count) throws FormatException {
        writeTag(TypeTag.ARRAY);
        sink.writeInt(count);
        return this;
    }

    /**
     * Finishes the sink, which closes a closeable DataOutput and does nothing for a buffer.
     */
    @Override
    public void close() throws FormatException {
        sink.finish();
    }

}
