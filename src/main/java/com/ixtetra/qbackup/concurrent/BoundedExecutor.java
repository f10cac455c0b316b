package com.ixtetra.qbackup.concurrent;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.Errors;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Keeps at most bound tasks in flight. Callers keep the returned futures and read results through
 * the static helpers.
 */
public class BoundedExecutor<V>
{
    private final int bound;
    private final ExecutorService executor;
    private final CompletionService<V> completionService;
    private int pending = 0;
    
    public BoundedExecutor(int bound)
    {
        if (bound < 1)
        {
            throw new IllegalArgumentException("Invalid bound number");
        }
        
        this.bound = bound;
        executor = Executors.newCachedThreadPool();
        completionService = new ExecutorCompletionService<>(executor);
    }

    public synchronized Future<V> submit(Callable<V> task)
    {
        // Wait till a slot is available
        waitForSlot();
        // The returned future is also queued in the completion service; take() below only counts
        // it and does not consume its result.
        Future<V> result = completionService.submit(task);

        ++pending;

        return result;
    }

    private void waitForSlot()
    {
        awaitCompletions(bound - 1);
    }
    
    private void awaitCompletions(int limit)
    {
        // Wait for pending tasks to complete
        while (pending > limit)
        {
            try
            {
                // The taken future is thrown away; its outcome is still read through the future
                // the caller got from submit.
                completionService.take();
            }
            catch (InterruptedException ex)
            {
                throw Errors.unwrap(ex);
            }

            --pending;
        }
    }

    /**
     * Collect results and remove the completed task from the futures list.
     * 
     * @param futures
     * @throws QBackupException If a task could not be completed.
     */
    public static <T> void collectCompleted(List<Future<T>> futures) throws QBackupException
    {
        // Walks backwards so that remove(i) does not shift indexes that are still to be visited.
        for (int i = futures.size() - 1; 0 <= i; --i)
        {
            Future<T> future = futures.get(i);

            if (future.isDone())
            {
                // The future is removed before awaitResult, so a task that fails is not collected
                // again on the next call.
                futures.remove(i);

                awaitResult(future);
            }
        }
    }

    /**
     * Collect the results of all tasks and clear the futures list.
     * 
     * @param futures
     * @throws QBackupException If one of the tasks could not be completed.
     */
    public static <T> void awaitAll(List<Future<T>> futures) throws QBackupException
    {
        // If a task fails, the loop stops and the list is not cleared, so the futures still left
        // can be cancelled by the caller.
        for (Future future : futures)
        {
            awaitResult(future);
        }
        
        futures.clear();
    }
    
    /**
     * Cancel all tasks and clear the futures list.
     * 
     * @param futures
     */
    public static <T> void cancelAll(List<Future<T>> futures)
    {
        for (Future future : futures)
        {
            future.cancel(true);
        }

        futures.clear();
    }
    
    /**
     * 
     * @param future
     * @return 
     * @throws com.ixtetra.qbackup.QBackupException
     */
    public static <T> T awaitResult(Future<T> future) throws QBackupException
    {
        try
        {
            return future.get();
        }
        catch (ExecutionException ex)
        {
            Throwable cause = ex.getCause();

            // A QBackupException is rethrown unchanged; any other cause is converted by
            // Errors.unwrap.
            if (cause instanceof QBackupException)
            {
                throw (QBackupException)cause;
            }
            else
            {
                throw Errors.unwrap(cause);
            }
        }
        catch (InterruptedException ex)
        {
            throw Errors.unwrap(ex);
        }
        finally
        {
            // On interrupt this stops the task; if the future is already done, the cancel has no
            // effect.
            future.cancel(true);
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
