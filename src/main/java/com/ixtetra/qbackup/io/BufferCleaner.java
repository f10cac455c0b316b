package com.ixtetra.qbackup.io;

import java.lang.reflect.Field;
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
            // Java 9+ hides DirectByteBuffer.cleaner(); the jdk.unsupported Unsafe frees the buffer instead.
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            unsafe.getClass().getMethod("invokeCleaner", ByteBuffer.class).invoke(unsafe, buffer);

            log.debug("cleaned");
        }
        catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
        {
            log.error("", ex);
        }
    }
}
