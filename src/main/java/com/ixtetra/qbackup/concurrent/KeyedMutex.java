/*
 * Gives mutual exclusion per key. The map holds one latch per locked key: lock installs its own
 * latch or waits on the current owner's, and unlock removes the latch and opens it so every waiter
 * wakes.
 */
package com.ixtetra.qbackup.concurrent;

import com.ixtetra.qbackup.Errors;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class KeyedMutex<E>
{
    private final ConcurrentHashMap<E, CountDownLatch> locks = new ConcurrentHashMap<>();

    public void lock(E key)
    {
        final CountDownLatch myLatch = new CountDownLatch(1);
        while (true)
        {
            // Waiters loop back here after waking, because another waiter may have installed its
            // latch first.
            CountDownLatch owningLatch = locks.putIfAbsent(key, myLatch);

            if (owningLatch == null)
            {
                // Got the lock
                return;
            }

            try
            {
                // Can't get the lock, wait till owning thread is done
                owningLatch.await();
            }
            catch (InterruptedException ex)
            {
                throw Errors.unwrap(ex);
            }
        }
    }

    public void unlock(E key)
    {
        final CountDownLatch latch = locks.remove(key);

        if (latch != null)
        {
            // Signal waiting threads
            latch.countDown();
        }
    }
}
