/*
 * Holds packets in a bounded FIFO whose capacity is fixed at construction. It keeps separate audio
 * and video counts and the highest timestamp seen. put copies the caller's bytes into a new
 * Packet, while offerPacket enqueues the given Packet itself. Both return false when the queue is
 * full, and poll returns null when it is empty.
 */
package com.velreren.qyrecorder.queue;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PacketQueue {

	public PacketQueue(int cacheBufferNum) {
		queue = new LinkedBlockingQueue<>(cacheBufferNum);
		lastTimestamp = -1;
	}

	public Packet poll() {
		if (queue.isEmpty()) {
			return null;
		}
		Packet packet = queue.poll();
		addCount(packet.type, -1);
		return packet;
	}

	public int peekTimestamp() {

		synchronized (lock) {
			// With an empty queue this returns the last timestamp seen if it is positive, else -1;
			// otherwise it returns the head's timestamp and raises lastTimestamp to it.
			if (queue.isEmpty() && lastTimestamp <= 0) {
				return -1;
			}
			Packet packet = queue.peek();
			if (packet != null) {
				if (lastTimestamp < packet.timestamp) {
					lastTimestamp = packet.timestamp;
				}
				return packet.timestamp;

			} else if (lastTimestamp > 0) { // queue is empty, return the last timestamp seen
				return lastTimestamp;
			} else {
				return -1;
			}
		}
	}

	public int remainingCapacity() {
		return queue.remainingCapacity();
	}

	public int size() {
		return queue.size();
	}

	// copy packet to myself's queue
	public boolean put(byte[] data, int offset, int length, int timestamp, int type, int flags) {
		Packet packet = new Packet();
		packet.timestamp = timestamp;
		packet.flags = flags;
		packet.type = type;
		packet.length = length;
		packet.data = new byte[length];
		System.arraycopy(data, offset, packet.data, 0, length);
		// Counted before the offer and rolled back if the queue is full, so getCount can briefly
		// include a packet that was not stored.
		addCount(packet.type, 1);
		boolean success = queue.offer(packet);
		if (!success) {
			addCount(packet.type, -1);
			Log.e("qysdk.BlockingQueue", "packetDequeue().remainingcapacity()=" + remainingCapacity());
		}
		return success;
	}

	public boolean offerPacket(Packet packet) {
		addCount(packet.type, 1);

		// lastTimestamp is raised only when a packet with a non-negative type arrives at an empty
		// queue.
		if (packet.type >= 0 && queue.size() == 0) {
			synchronized (PacketQueue.lock) {
				if (lastTimestamp < packet.timestamp) {
					lastTimestamp = packet.timestamp;
				}
			}

		}
		boolean success = queue.offer(packet);
		if (!success) {
			addCount(packet.type, -1);
			Log.e("qysdk.BlockingQueue", "packetDequeue().remainingcapacity()=" + remainingCapacity());
		}
		return success;
	}

	public int getCount(int type) {
		// Any type other than 0 returns the video count, including negative types, which addCount
		// never counts.
		return type == 0 ? audioCount : videoCount;
	}

	private synchronized void addCount(int type, int delta) {
		if (type > 0) {
			videoCount += delta;
		} else if (type == 0) {
			audioCount += delta;
		}
	}

	private volatile int audioCount = 0;
	private volatile int videoCount = 0;
	private BlockingQueue<Packet> queue;
	private volatile int lastTimestamp = -1;
	/**
	 * Static, so every PacketQueue instance shares this one lock.
	 */
	public static Object lock = new Object();
}
