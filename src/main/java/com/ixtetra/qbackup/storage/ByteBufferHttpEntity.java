package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.io.ByteBufferInputStream;
import com.ixtetra.qbackup.io.StreamCopier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;

/**
 * HTTP entity over a ByteBuffer that can be sent repeatedly, for example on retries, by rewinding
 * to the position held at construction.
 */
public class ByteBufferHttpEntity extends AbstractHttpEntity {
    private final ByteBuffer buffer;
    private final int length;

    /**
     * Constructor; receives the given buffer as-is, marks it, determines the number of remaining bytes (until the
     * limit) and optionally sets the ContentType of this entity (ContentHeader if given ContentType is not null).
     */
    public ByteBufferHttpEntity(ByteBuffer buffer, ContentType contentType) {
        // The mark records the start position that getContent and writeTo rewind to; moving the
        // buffer's mark or position elsewhere in between changes what is sent.
        buffer.mark();
        this.buffer = buffer;
        // The length is fixed here, so later changes to the buffer's limit are not reflected in
        // the Content-Length.
        this.length = buffer.remaining();
        if (contentType != null) {
            setContentType(contentType.toString());
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public InputStream getContent() {
        buffer.reset();
        return new ByteBufferInputStream(buffer);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        buffer.reset();
        StreamCopier.copy(buffer, outputStream);
        outputStream.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
