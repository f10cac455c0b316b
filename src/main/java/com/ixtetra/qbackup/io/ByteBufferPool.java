/*
 * Pools direct ByteBuffers of one fixed size on top of ObjectPool. create supplies new buffers,
 * release clears each buffer before it goes back, and freeAll frees the direct memory of the
 * buffers waiting in the pool.
 */
package com.ixtetra.qbackup.io;

import com.ixtetra.qbackup.util.ObjectPool;

import java.nio.ByteBuffer;

public class ByteBufferPool extends ObjectPool
{
    private final int bufferSize;

    /**
     * A buffer pool that manages {@link ByteBuffer} instances with a particular buffer size.
     *
     * @param bufferSize Buffer size in bytes.
     */
    public ByteBufferPool(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }
    
    @Override
    public ByteBuffer acquire()
    {
        return (ByteBuffer) super.acquire();
    }

    protected ByteBuffer allocate()
    {
        return ByteBuffer.allocateDirect(bufferSize);
    }
    
    public void release(ByteBuffer object)
    {
        synchronized (object)
        {
            // clear resets the position to 0 and the limit to capacity, so the next user gets the
            // whole buffer; the old content is not erased.
            object.clear();
        }

        super.release(object);
    }
    
    public void freeAll()
    {
        ByteBuffer buffer;
        
        while ((buffer = (ByteBuffer)pool.poll()) != null)
        {
            synchronized (buffer)
            {
				BufferCleaner.clean(buffer);
            }
        }
    }

    @Override
    public void release(Object o)
    {
        // Routes untyped releases through the typed overload, so every returned buffer is cleared.
        release((ByteBuffer) o);
    }

    @Override
    protected Object create()
    {
        return allocate();
    }
}
