package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.io.ByteBufferPool;
import com.ixtetra.qbackup.serial.StorageSpecCodec;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class StreamFilterTest {

    @Test
    void compressedEncryptedBlockReadsBack() throws Exception {
        StorageSpec spec = StorageSpec.create(1 << 16, true, true);
        ByteBufferPool pool = new ByteBufferPool(1 << 17);
        byte[] plain = "qBackup block ".repeat(2000).getBytes(StandardCharsets.UTF_8);
        ByteBuffer stored = ByteBuffer.allocate(1 << 17);
        ByteBuffer restored = ByteBuffer.allocate(1 << 17);
        try (StreamFilter filter = new StreamFilter(spec, pool)) {
            filter.write(ByteBuffer.wrap(plain), stored);
            assertTrue(stored.remaining() < plain.length);
            filter.read(stored, restored);
        }
        byte[] back = new byte[restored.remaining()];
        restored.get(back);
        assertArrayEquals(plain, back);
    }

    @Test
    void specNeedsItsPassword() throws Exception {
        StorageSpec spec = StorageSpec.create(1 << 20, true, true);
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        StorageSpecCodec.write(spec, "right", buffer);
        buffer.flip();

        assertThrows(StorageException.class, () -> StorageSpecCodec.read(buffer.duplicate(), "wrong"));
        assertEquals(spec.getId(), StorageSpecCodec.read(buffer.duplicate(), "right").getId());
    }
}
