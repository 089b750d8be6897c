/*
 * Accumulates sent and packet byte totals, each access holding the object's lock; reset zeroes
 * both.
 */
package com.velreren.qyrecorder.stream;

public class TrafficStats2 {
    private volatile long packetBytes;
    private volatile long sentBytes;

    public TrafficStats2() {
        reset();
    }

    public synchronized long getSentKbit() {
        // Bytes times 8 gives bits, and shifting by 10 divides by 1024 rounding down: 1000 bytes
        // is 8000 bits, which gives 7.
        return (sentBytes * 8L) >> 10;
    }

    public synchronized long getPacketBytes() {
        return packetBytes;
    }

    public synchronized void reset() {
        packetBytes = 0;
        sentBytes = 0;
    }

    public synchronized void addSentBytes(int size) {
        sentBytes += size;
    }

    public synchronized void addPacketBytes(int size) {
        packetBytes += size;
    }
}
