/*
 * Answers from java.net's list of interfaces alone, so an interface that is up counts even when no
 * host can be reached; a SocketException while listing counts as no network.
 */
package com.caldedex.koplojaranan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when it finds no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
