package com.dalvaza.com;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker
{
    /**
     * No instances; the class only offers the static check.
     */
    private NetworkChecker()
    {
    }

    // True when a network interface other than loopback is up.
    static boolean isNetworkAvailable()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces() may return null when the machine has no interfaces, which
            // counts as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface could be read: no network.
        }
        return false;
    }
}
