/*
 * Shared mutable state for the access classes. The fields are package-private and volatile;
 * subclass constructors set them directly, and subclass getValue and toString read them, while the
 * setters and getters here expose them to callers.
 */
package com.velreren.baselib.privacy.visit;

public abstract class BasePrivacyAccess implements PrivacyAccess {
    volatile int intervalLevel;
    volatile int valueStrategy;
    volatile String visitTag;
    volatile boolean readWithPermission;
    volatile String permission;
    volatile int callNumber;
    volatile long timeStamp = 0;
    volatile boolean hasInputParams;

    @Override
    public int getIntervalLevel() {
        return intervalLevel;
    }

    @Override
    public boolean isReadWithPermission() {
        return readWithPermission;
    }


    public void setReadWithPermission(boolean readWithPermission) {
        this.readWithPermission = readWithPermission;
    }

    @Override
    public String getPermission() {
        return permission;
    }

    /**
     * Synchronized because ++ on a volatile field is a separate read and write, and two
     * unsynchronized callers could lose a count.
     */
    public synchronized void incrementCallNumber() {
        callNumber++;
    }

    public int getCallNumber() {
        return callNumber;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setValueStrategy(int valueStrategy) {
        this.valueStrategy = valueStrategy;
    }

    public String getVisitTag() {
        return visitTag;
    }
}
