/*
 * Pools java.util.zip.Deflater instances through ObjectPool, resetting each one on release and
 * ending idle ones with endAll.
 */
package com.ixtetra.qbackup.io;

import com.ixtetra.qbackup.util.ObjectPool;

import java.util.zip.Deflater;

public class DeflaterPool extends ObjectPool
{
    public synchronized Deflater acquireDeflater()
    {
        return (Deflater)super.acquire();
    }
    
    public synchronized void release(Deflater object)
    {
        // reset discards the previous stream's state, so the next user starts a fresh compression
        // stream.
        object.reset();
        
        super.release(object);
    }
    
    protected Deflater createDeflater()
    {
        return new Deflater();
    }
    
    public void endAll()
    {
        Deflater deflater;
        
        while ((deflater = (Deflater)pool.poll()) != null)
        {
            // end frees the deflater's native zlib memory; poll has already removed it from the
            // pool.
            deflater.end();
        }
    }

    @Override
    public void release(Object o)
    {
        release((Deflater)o);
    }

    @Override
    public Object acquire()
    {
        return acquireDeflater();
    }

    @Override
    protected Object create()
    {
        return createDeflater();
    }
}
