/*
 * Holds a session id, a last-access time and a flag byte. Only the last-access time can be read or
 * changed after construction, and the no-argument constructor sets all three to null or zero.
 */
package com.iqiyi.http.server;

public class Session {
	private String sessionId = null;
	private long lastAccess = 0;
	private byte flags = 0;

	public Session () {
		sessionId = null;
		lastAccess = 0;
		flags = 0;
	}

	public Session (String sessionId, long lastAccess, byte flags) {
		this.sessionId = sessionId;
		this.lastAccess = lastAccess;
		this.flags = flags;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

}
