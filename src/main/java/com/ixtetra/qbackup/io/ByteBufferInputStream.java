/*
 * Streams the bytes between a ByteBuffer's position and limit. Every read advances the buffer's
 * own position, so the caller's buffer ends at the point where the stream stopped.
 */
package com.ixtetra.qbackup.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream that reads from a ByteBuffer without copying its contents.
 */
public class ByteBufferInputStream extends InputStream
{
    private final ByteBuffer buffer;
    private int markPosition = -1;

    public ByteBufferInputStream(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    @Override
    public int available()
    {
        return buffer.remaining();
    }

    @Override
    public int read() throws IOException
    {
        int result;
        
        if (!buffer.hasRemaining())
        {
            result = -1;
        }
        else
        {
            // Masking maps each byte into 0..255; for example, byte -1 becomes 255, so data is
            // never confused with the end marker -1.
            result = buffer.get() & 0xFF;
        }
        
        return result;
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException
    {
        int result;
        
        if (!buffer.hasRemaining())
        {
            result = -1;
        }
        else
        {
            // Example: with 5 bytes left and len 8, 5 bytes are copied and 5 is returned.
            len = Math.min(len, buffer.remaining());
            
            buffer.get(bytes, off, len);
            
            result = len;
        }
        
        return result;
    }

    @Override
    public synchronized void mark(int readlimit)
    {
        // readlimit is ignored. The mark stays valid until it is replaced, since moving the
        // position never discards buffer contents.
        markPosition = buffer.position();
    }

    @Override
    public synchronized void reset() throws IOException
    {
        if (markPosition < 0)
        {
            throw new IOException("Invalid mark");
        }
        
        buffer.position(markPosition);
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }
}
