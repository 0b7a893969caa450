/*
 * Finds a MAC address by scanning the network interfaces.
 */
package com.evtavia.tcp;

import java.net.NetworkInterface;
import java.util.Collections;

public final class NetUtils
{
    private NetUtils()
    {
    }

    /**
     * @return 第一个非回环网卡的 MAC 地址（如 "AA:BB:CC:DD:EE:FF"），读不到时为 null
     */
    public static String getMacAddress()
    {
        try
        {
            // Loopback interfaces and ones without a hardware address are skipped, and the first
            // remaining interface's address is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                byte[] mac = ni.getHardwareAddress();
                if (ni.isLoopback() || mac == null || mac.length == 0)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                {
                    if (sb.length() > 0)
                        sb.append(':');
                    // On a negative byte, %02X prints its unsigned value, so -1 gives FF rather
                    // than a sign.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a SocketException, ends the scan with null.
            e.printStackTrace();
        }
        return null;
    }
}
