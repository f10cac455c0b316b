/*
 * Runs Task objects on a cached thread pool while keeping at most bound of them in flight. Each
 * finished result or failure is handed back to its own Task. submit blocks until a slot frees, and
 * drain blocks until nothing is pending. Both collect completed futures through the completion
 * service and call onResult or onError on the calling thread while holding this object's monitor.
 * The futures map links each future back to the task that produced it, so the callback reaches the
 * right one.
 */
package com.ixtetra.qbackup.concurrent;

import com.ixtetra.qbackup.Errors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BoundedTaskRunner<V>
{
    private final int bound;
    private final ExecutorService executor;
    private final CompletionService<V> completionService;
    /**
     * Number of submitted tasks whose futures have not yet been taken from the completion service;
     * it is only changed while the monitor is held.
     */
    private int pending = 0;
    private final Map<Future<V>, Task<V>> futures = new HashMap<>();
    
    public BoundedTaskRunner(int bound)
    {
        if (bound < 1)
        {
            throw new IllegalArgumentException("Invalid bound number");
        }
        
        this.bound = bound;
        executor = Executors.newCachedThreadPool();
        completionService = new ExecutorCompletionService<>(executor);
    }

    public synchronized void submit(Task<V> task)
    {
        // Wait till a slot is available
        waitForSlot();
        // Task does not extend Callable, so the lambda adapts it. A QBackupException thrown by
        // call surfaces later as the cause of an ExecutionException and is passed to onError.
        Future<V> future = completionService.submit(() -> task.call());

        ++pending;
        futures.put(future, task);
    }

    private void waitForSlot()
    {
        // Example: with bound 3, submit waits until pending is at most 2, so once the new task is
        // added at most 3 run at a time.
        awaitCompletions(bound - 1);
    }

    /**
     * Wait for all pending tasks to complete.
     */
    public synchronized void drain()
    {
        awaitCompletions(0);
    }
    
    private void awaitCompletions(int limit)
    {
        // Collect results of pending tasks
        while (pending > limit)
        {
            Future<V> future;

            try
            {
                future = completionService.take();
            }
            catch (InterruptedException ex)
            {
                throw Errors.unwrap(ex);
            }

            --pending;
            
            // take returns the same Future instance that submit stored in the map, so this lookup
            // finds its task.
            Task<V> task = futures.remove(future);

            try
            {
                V result = future.get();
                
                // Give the task the result
                task.onResult(result);
            }
            catch (ExecutionException ex)
            {
                // Give the task the error
                task.onError(ex.getCause());
            }
            catch (InterruptedException ex)
            {
                throw Errors.unwrap(ex);
            }
            finally
            {
                future.cancel(true);
            }
        }
    }

    /**
     * Shutdown the executor and wait for termination.
     */
    public void shutdown()
    {
        ExecutorShutdown.shutdownAndAwait(executor);
    }
}
