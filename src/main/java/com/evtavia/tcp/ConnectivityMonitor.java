/*
 * Reports the device's LAN IPv4 address, or null when there is no network, to a single listener.
 * start() pushes the current value at once and then registers for connectivity broadcasts, and
 * each broadcast recomputes the address and pushes it again. stop() unregisters the receiver, so
 * it must only follow start() on the same context.
 */
package com.evtavia.tcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 监控网络连接，报告本机的局域网 IPv4 地址（无网络时为 null）
 */
public class ConnectivityMonitor extends BroadcastReceiver
{
    public interface ConnectivityListener
    {
        void setAddress(String address);
    }

    private ConnectivityListener listener;

    public void setListener(ConnectivityListener l)
    {
        listener = l;
    }

    public void start(Context context)
    {
        // Calls onReceive with a null intent so the listener gets the current address before any
        // broadcast arrives; onReceive never reads the intent.
        onReceive(context, null);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop(Context context)
    {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String address = NetworkUtils.isNetworkAvailable(context) ? getLocalAddress() : null;
        if (listener != null)
            listener.setAddress(address);
    }

    private static String getLocalAddress()
    {
        try
        {
            // Interfaces are tried in enumeration order, and the first IPv4 address on an
            // interface that is up and not loopback wins; IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (ni.isLoopback() || !ni.isUp())
                    continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress())
                        return a.getHostAddress();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
