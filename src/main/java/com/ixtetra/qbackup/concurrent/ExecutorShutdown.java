package com.ixtetra.qbackup.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to shut down an {@link ExecutorService} and wait for its termination.
 */
class ExecutorShutdown
{
    private static final Logger log = LoggerFactory.getLogger(ExecutorShutdown.class);

    /**
     * Used for both pools in this package. It waits up to 60 seconds and returns even if the
     * threads have not ended.
     */
    static void shutdownAndAwait(ExecutorService executorService)
    {
        log.debug("");
        
        // Cancel all tasks
        executorService.shutdownNow();

        // Clear the interrupted status of the calling thread so awaitTermination can wait;
        // it is restored below
        boolean interrupted = Thread.interrupted();
        
        log.debug("isInterrupted {}", interrupted);

        try
        {
            // Wait for the threads to completely exit
            // awaitTermination throws an exception if the calling thread is interrupted
            boolean terminated = executorService.awaitTermination(60, TimeUnit.SECONDS);
            
            // false means threads were still running after 60 seconds; the method returns anyway.
            log.debug("awaitTermination {}", terminated);
        }
        catch (InterruptedException ex)
        {
            log.debug("awaitTermination interrupted");
            
            interrupted = true;
        }
        finally
        {
            if (interrupted)
            {
                // Make sure the caller sees the interrupted state of his thread exactly as he left it!
                log.debug("restore interrupted status");
                Thread.currentThread().interrupt();
            }
        }
    }
}
