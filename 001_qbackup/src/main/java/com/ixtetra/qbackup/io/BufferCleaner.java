package com.ixtetra.qbackup.io;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to release the memory of a direct buffer.
 * <p>
 * Direct memory is stored outside the heap. Release it as soon as possible.
 */
public class BufferCleaner
{
    private static final Logger log = LoggerFactory.getLogger(BufferCleaner.class);
    
    /**
     * Clean a buffer if it is direct, otherwise it does nothing.
     * @param buffer
     */
    public static void clean(ByteBuffer buffer)
    {
        if (!buffer.isDirect())
        {
            return;
        }

        try
        {
            // DirectByteBuffer has a method yield a cleaner.
            Method cleanerMethod = buffer.getClass().getMethod("cleaner");
            // setAccessible is needed because the buffer's class is not public.
            cleanerMethod.setAccessible(true);
            Object cleaner = cleanerMethod.invoke(buffer);
            // With the cleaner instance you can trigger the clean method.
            Method cleanMethod = cleaner.getClass().getMethod("clean");
            cleanMethod.setAccessible(true);
            cleanMethod.invoke(cleaner);

            log.debug("cleaned");
        }
        catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
        {
            log.error("", ex);
        }
    }
}
