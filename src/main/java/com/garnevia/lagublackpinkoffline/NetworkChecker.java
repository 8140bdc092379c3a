package com.garnevia.lagublackpinkoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether this device has a network to reach the internet through.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when a network interface other than loopback is up: loopback alone reaches only this
     * device.
     */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // This checks only that a non-loopback link is up. It does not show that any host
                // is reachable.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // If the interfaces cannot be listed or queried, the device counts as offline.
            return false;
        }
        return false;
    }
}
