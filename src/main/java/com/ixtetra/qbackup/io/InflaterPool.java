/*
 * Pools Inflater instances with synchronized acquire and release. Release resets an inflater
 * before pooling it so the next user starts a fresh stream, and drain ends each idle pooled
 * inflater to free its native resources.
 */
package com.ixtetra.qbackup.io;

import com.ixtetra.qbackup.util.ObjectPool;

import java.util.zip.Inflater;

public class InflaterPool extends ObjectPool<Inflater> {
    @Override
    public synchronized Inflater acquire() {
        return super.acquire();
    }

    @Override
    public synchronized void release(Inflater inflater) {
        inflater.reset();
        super.release(inflater);
    }

    @Override
    protected Inflater create() {
        return new Inflater();
    }

    public void drain() {
        Inflater result;
        while ((result = pool.poll()) != null) {
            result.end();
        }
    }
}
