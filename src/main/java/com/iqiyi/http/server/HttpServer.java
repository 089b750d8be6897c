/*
 * Wraps one listening ServerSocket bound to a single address and runs an accept loop on its own
 * thread. open() must succeed before startServer(), which reads the socket's local address for the
 * thread name. run() then accepts connections and hands each one to a new DeviceTypeDetector
 * thread until accept fails or stopServer() clears the thread field. Request and status listeners
 * are kept in lists that postRequest and notifyStatus walk in insertion order, and synchronized
 * methods maintain a list of distinct host strings.
 */
package com.iqiyi.http.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Vector;

import com.iqiyi.dlna.callback.BooleanCallback;
import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPRequestListener;
import org.cybergarage.util.Debug;
import org.cybergarage.util.ListenerList;

public class HttpServer implements Runnable{
	private static final String TAG = "b";
	public Vector<String> hosts = null;

	private ServerSocket serverSocket = null;
	private InetAddress bindAddress = null;
	private int port = 0;
	protected int timeout = 60000;

	private ListenerList requestListeners = new ListenerList();
	private ListenerList statusListeners  = new ListenerList();
	/**
	 * Volatile so that run() on the server thread sees the null written by stopServer() and leaves
	 * its loop.
	 */
	private volatile Thread thread = null;

	public HttpServer() {
		serverSocket = null;
		hosts = new Vector<String>();
	}

	public synchronized void addHost(String host) {
		try {
			if (host == null || host.length() < 7) return; // ignore missing or too short host
			for (int i = 0; i < hosts.size(); i++) {
				if (host.equals(hosts.get(i))) return; // don't add duplicate host
			}
			hosts.add(host);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void removeHost(String host) {
		// A null host throws NullPointerException on equals, which the catch below only prints.
		try {
		for (int i = 0; i < hosts.size(); i++) {
			if (host.equals(hosts.get(i)))
				hosts.remove(i);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a copy, so callers can iterate it without holding this lock and without seeing later
	 * changes.
	 */
	public synchronized Vector<String> getHosts() {
		Vector<String> hostList = new Vector<String>();
		for (int i = 0; i < hosts.size(); i++)
			hostList.add(hosts.get(i));
		return hostList;
	}

	/**
	 * Returns true without rebinding if a socket is already open, even when bindAddr or port
	 * differ. A failed lookup or bind returns false and leaves serverSocket null. A backlog of 0
	 * lets ServerSocket use its default.
	 */
	public boolean open(String bindAddr, int port) {
	    if(this.serverSocket != null)
	        return true;
		try {
			this.bindAddress = InetAddress.getByName(bindAddr);
			this.port = port;
			serverSocket = new ServerSocket(this.port, 0, this.bindAddress);
			// Ranks latency highest, then connection time, then bandwidth; the platform may ignore
			// this hint.
			serverSocket.setPerformancePreferences(2, 3, 1);
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Resets the fields so that a later open() can bind again. Closing also makes an accept()
	 * blocked in run() throw, so the loop exits. If close throws, serverSocket stays set and
	 * isOpen() still reports true.
	 */
	public boolean close() {
		if (serverSocket == null) {
			Debug.w(TAG, " close ", " serverSock is null");
			return true;
		}
		
		try {
			serverSocket.close();
			serverSocket = null;
			bindAddress = null;
			port = 0;
			return true;
		}
		catch (Exception e) {
			Debug.error(TAG, " close ", e);
		}
		return false;
	}

	/**
	 * Blocks until a client connects. Returns null when the server is not open or on any failure,
	 * and closes a socket whose option setup threw.
	 */
	public Socket accept() {
		if (serverSocket == null)
			return null;

		Socket socket = null;
		try {
			socket = serverSocket.accept();
			socket.setOOBInline(false);
			socket.setTrafficClass(16); // IPTOS_LOWDELAY
			socket.setTcpNoDelay(true);
			socket.setPerformancePreferences(2, 3, 1);
			socket.setKeepAlive(true);
			return socket;
		}
		catch (Exception e) {
			Debug.error(TAG, " accept ", e);
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ce) {
					Debug.error(TAG, " accept ", ce);
				}
			}
		}
		return null;
	}

	public boolean isOpen() {
		return (serverSocket != null);
	}

	//////////////////////////////////////////////
	//	Listeners
	//////////////////////////////////////////////

	public void addRequestListener(HTTPRequestListener listener) {
		requestListeners.add(listener);
	}

	/**
	 * Dispatches synchronously on the caller's thread in registration order, so a listener that
	 * throws stops the ones after it.
	 */
	public void postRequest(HTTPRequest httpRequest) {

        int listnerSize = requestListeners.size();
        for (int i = 0; i < listnerSize; i++) {
            HTTPRequestListener requestlistner = (HTTPRequestListener) requestListeners.get(i);
            requestlistner.httpRequestRecieved(httpRequest);
        }
    }
	
	/**
	 * httpserver状态监听
	 */
	public void addStatusListener(BooleanCallback listener) {
		statusListeners.add(listener);
	}
	
	/**
	 * 通知所有httpserver状态监听
	 */
	 public void notifyStatus(boolean state) {
        int listnerSize = statusListeners.size();
        for (int i = 0; i < listnerSize; i++) {
        	BooleanCallback listener = (BooleanCallback) statusListeners.get(i);
            if (listener != null) {
            	listener.onResult(state); 
            }
        }
    }

	//////////////////////////////////////////////
	//	Thread
	//////////////////////////////////////////////

	public Thread getThread() {
		return thread;
	}

	@Override
	public void run()  {
		
		if (isOpen() == false) {
			Debug.w(TAG, " run ", "[Error] Thread exit...[httpSock.open() == false]");
			return;
		}		
		SocketAddress serverAddr = serverSocket.getLocalSocketAddress();
		Debug.d(TAG, " run ", "Thread start...ServerAddr=" + serverAddr);
		// Collects every accepted socket so they can be closed when the loop ends; it only grows
		// while the server runs.
		Vector<Socket> clientSockList = new Vector<Socket>();
		
		Thread current = Thread.currentThread();
		// Ends when stopServer() sets thread to null or startServer() replaces it. A thread
		// blocked in accept() only notices after the next connection or after close().
		while (thread == current) {
			Thread.yield();
			
			Socket sock;
			try {
				Debug.d(TAG, " run ", "Wait for connecting...HTTPServer=" + serverAddr);
				sock = accept();
				if (sock == null) {
					Debug.w(TAG, " run ", "[Error] Accept() failure...[sock == null]");
					break;
				}
				Debug.d(TAG, " run ", " Remote client connected...ClientAddr=" + sock.getRemoteSocketAddress());
				clientSockList.add(sock);
			}
			catch (Exception e) {
				Debug.error(TAG, " run ", e);
				break;
			}
			
			Debug.d(TAG, " run ", "Create thread to handle connection...ClientAddr=" + sock.getRemoteSocketAddress());
			
			// each connection is handled on its own thread
			DeviceTypeDetector mDetector = new DeviceTypeDetector(this, sock);
			mDetector.start();
		}
		
		// Closes every accepted socket, including ones whose detector threads may still be using
		// them.
		for (Socket socket : clientSockList)
			try {
				socket.close();
			} catch (IOException e) {
				Debug.error(TAG, " run ", e);
			}
		
		Debug.d(TAG, " run ", "Thread exit...ServerAddr=" + serverAddr);
	}

	/**
	 * Requires a prior successful open(): serverSocket is dereferenced for the thread name, so
	 * calling this while closed throws NullPointerException. A second call starts another thread,
	 * and the first one exits after its next accept.
	 */
	public boolean startServer() {
		StringBuffer threadName = new StringBuffer("iqiyi.QuicklyHTTPServer/");
		threadName.append(serverSocket.getLocalSocketAddress());
		thread = new Thread(this, threadName.toString());
		thread.start();
		return true;
	}
	
	/**
	 * Leaves the socket open, so a run() blocked in accept() keeps waiting until a client connects
	 * or close() is called.
	 */
	public boolean stopServer() {
		if (hosts != null)
			hosts.clear();
		
		// run() leaves its accept loop once thread no longer refers to it
		thread = null;
		return true;
	}
	
}
