/*
 * A Vector of HttpServer instances, one per bound IPv4 address, that applies listener
 * registration, closing, starting and stopping to each member. bindAll builds an address list from
 * the given addresses, or from HostInterface when none were given. It then opens a server on the
 * shared port for each address and stores the ones that open. Listener calls reach only servers
 * already in the group, so they take effect after bindAll.
 */
package com.iqiyi.http.server;

import java.net.InetAddress;
import java.util.Vector;

import com.iqiyi.dlna.callback.BooleanCallback;
import org.cybergarage.http.HTTPRequestListener;
import org.cybergarage.net.HostInterface;

public class HttpServerGroup extends Vector {
	private InetAddress[] bindAddresses = null;
	/**
	 * Used when the no-argument constructor leaves the port unset.
	 */
	private int port = 4004;
	
	public HttpServerGroup() {
	}
	
	public HttpServerGroup(InetAddress[] addrs, int port) {
		bindAddresses = addrs;
		this.port = port;
	}
	
	//////////////////////////////////////////////
	//	addRequestListener
	//////////////////////////////////////////////
	
	public void addRequestListener(HTTPRequestListener listener) {
		int nServers = size();
		for (int n=0; n<nServers; n++) {
			HttpServer httpServer = getServer(n);
			httpServer.addRequestListener(listener);
		}
	}
	
	public void addStatusListener(BooleanCallback listener) {
		int nServers = this.size();
		for (int index = 0; index < nServers; index++) {
			HttpServer httpServer = getServer(index);
			httpServer.addStatusListener(listener);
		}
	}
	//////////////////////////////////////////////
	//	Socket
	//////////////////////////////////////////////
	
	public HttpServer getServer(int index) {
		return (HttpServer)get(index);
	}

	public void closeAll() {
		int nServers = this.size();
		for (int n=0; n<nServers; n++) {
			HttpServer httpServer = getServer(n);
			httpServer.close();
		}
	}
	
	/**
	 * One failed open closes and drops every server bound so far and resets the count, but later
	 * addresses are still tried. Example: with addresses A, B and C where B fails, the result is 1
	 * and only C remains. IPv6 addresses are skipped without affecting the count.
	 */
	public int bindAll() {
		String addrList[] = null;
		
		if (bindAddresses != null) {
			addrList = new String[bindAddresses.length];
			
			for (int i=0; i<bindAddresses.length; i++)
				addrList[i] = bindAddresses[i].getHostAddress();
		}
		else {
			int nAddrs = HostInterface.getNHostAddresses();
			addrList = new String[nAddrs];
			for (int i=0; i<nAddrs; i++)
				addrList[i] = HostInterface.getHostAddress(i);
		}
		int nBoundedHosts = 0;
		for (int n=0; n<addrList.length; n++) {
			String bindAddr = addrList[n];
			
			if (HostInterface.isIPv6Address(bindAddr) == true)
				continue;
			
			HttpServer httpServer = new HttpServer();
			// A null entry is handled like a failed open and resets the group.
			if (bindAddr != null && httpServer.open(bindAddr, port) == true) {
				add(httpServer);
				nBoundedHosts++;
			} else {
				closeAll();
				clear();
				nBoundedHosts = 0;
			}
		}
		return nBoundedHosts;
	}
	
	/**
	 * Drops the current servers before binding on the new port. Listeners registered on the old
	 * servers are not carried over. Returns true when at least one address bound.
	 */
	public boolean rebindPort(int port) {
		this.port = port;
		closeAll();
		clear();
		return bindAll() != 0;
	}
	
	//////////////////////////////////////////////
	//	Start/Stop
	//////////////////////////////////////////////
	
	public void startAll() {
		int nServers = size();
		for (int n=0; n<nServers; n++) {
			HttpServer httpServer = getServer(n);
			httpServer.startServer();
		}
	}
	
	public void stopAll() {
		int nServers = size();
		for (int n=0; n<nServers; n++) {
			HttpServer httpServer = getServer(n);
			httpServer.stopServer();
		}
	}
}
