package com.ixtetra.qbackup.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Unbounded pool of reusable objects. acquire takes an idle object or creates a new one; release
 * puts it back. Subclasses decide on locking and on resetting released objects.
 */
public abstract class ObjectPool<T> {
    protected Queue<T> pool = new ConcurrentLinkedQueue<>();

    public T acquire() {
        // poll returns null when the pool is empty. The pool never limits how many objects exist.
        T object = pool.poll();
        return object != null ? object : create();
    }

    public T borrow() {
        return acquire();
    }

    public void release(T object) {
        // There is no check for double release. An object released twice can be handed to two
        // callers at once.
        pool.offer(object);
    }

    protected abstract T create();
}
