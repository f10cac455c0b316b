package com.ixtetra.qbackup.concurrent;

import com.ixtetra.qbackup.QBackupException;

/**
 * Task for BoundedTaskRunner; call runs on a pool thread and the callbacks run on the thread that
 * collects the result.
 */
public interface Task<V>
{
    /**
     * Runs on a pool thread; a QBackupException thrown here reaches onError rather than the caller
     * of submit.
     */
    V call() throws QBackupException;
    
    /**
     * Callback for result when running task with {@link BoundedTaskRunner#submit}.
     * 
     * @param value
     */
    default void onResult(V value){}
    
    /**
     * Callback for error when running task with {@link BoundedTaskRunner#submit}.
     * 
     * @param ex
     */
    default void onError(Throwable ex){}
}
