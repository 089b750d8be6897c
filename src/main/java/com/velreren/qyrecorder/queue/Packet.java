/*
 * Mutable holder for one queued buffer with its timestamp, type and flags.
 */
package com.velreren.qyrecorder.queue;

public class Packet {
	public int timestamp = 0;
	public int type = -1;  // -1 initial value
	public int length = 0;
	public int flags = 0; 
	public byte[] data = null;
	
}
