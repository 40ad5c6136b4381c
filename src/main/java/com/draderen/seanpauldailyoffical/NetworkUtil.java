/*
 * Lists the device's network interfaces through java.net and reports whether any non-loopback one
 * is up; it does not check that a remote host can be reached.
 */
package com.draderen.seanpauldailyoffical;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether the device has a network up.
 */
public final class NetworkUtil {
	private NetworkUtil() {
	}

	/** True when an interface other than the loopback is up. */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when there are none, hence the null check.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces to list
		}
		// Also reached when listing the interfaces fails.
		return false;
	}
}
