/*
 * Holds one static close helper; the private constructor keeps it from being instantiated.
 */
package com.evtavia.tcp;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils
{
    private IoUtils()
    {
    }

    /**
     * 关闭对象，忽略空值和异常
     */
    public static void close(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                // A failed close is printed, not thrown, so callers can close in finally blocks.
                e.printStackTrace();
            }
        }
    }
}
