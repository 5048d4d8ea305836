package com.melnolia.crickets.cricketssounds.insectssounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is on a network, without a Context: some network interface other than
 * the loopback is up.
 */
public class ConnectivityChecker {

  public static boolean isConnected() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while(interfaces != null && interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        if(networkInterface.isUp() && !networkInterface.isLoopback()) return true;
      }
    } catch(SocketException e) {
      // No interface could be read, which counts as no connection.
    }
    return false;
  }
}
