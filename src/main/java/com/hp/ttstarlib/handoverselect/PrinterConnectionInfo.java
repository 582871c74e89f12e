/*
 * Holds a printer's IPv4 address, IPv6 address and host name, set once by the constructor and read
 * back through getters, with no setters.
 */
package com.hp.ttstarlib.handoverselect;

import java.net.InetAddress;

public class PrinterConnectionInfo {
	private InetAddress mIpv4Address;
	private InetAddress mIpv6Address;
	private String mHostname;
	
	public PrinterConnectionInfo(InetAddress ipv4Address, InetAddress ipv6Address, String hostname) {
		mIpv4Address = ipv4Address;
		mIpv6Address = ipv6Address;
		mHostname = hostname;
	}
	
	public InetAddress getIpv4Address() {
		return mIpv4Address;
	}
	
	public InetAddress getIpv6Address() {
		return mIpv6Address;
	}
	
	public String getHostname() {
		return mHostname;
	}
	
}
