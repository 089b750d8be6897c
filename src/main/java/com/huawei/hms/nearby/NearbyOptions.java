package com.huawei.hms.nearby;

/**
 * Nearby Options definition
 */
public class NearbyOptions {
    /**
     * Transmission strategy
     */
    public int strategy;

    /**
     * Nearby mode
     */
    public int mode;

    /**
     * Transmission range
     */
    public int range;

    /**
     * Transmission duration
     */
    public int duration;

    /**
     * Discovery scanning interval
     */
    public int interval;

    /**
     * Priority setting
     */
    public int priority;
    /**
     * All fields are public and can be set directly. Unset int fields stay 0 and autoConnect stays
     * false.
     */
    public boolean autoConnect;

    /**
     * Set whether to connect automatically
     *
     * @param autoConnect
     */
    public void setAutoConnect(boolean autoConnect) {
        // Setters store values as given, with no range or validity check.
        this.autoConnect = autoConnect;
    }

    /**
     * Set the nearby transmission strategy option
     *
     * @param strategy transmission strategy
     */
    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    /**
     * Set the nearby transmission range option
     *
     * @param range transmission range
     */
    public void setRange(int range) {
        this.range = range;
    }

    /**
     * Set the nearby transmission duration option
     *
     * @param duration transmission duration
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Set the nearby discovery scanning interval option
     *
     * @param interval scanning interval
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Set the nearby mode option
     *
     * @param mode nearby mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Whether to connect automatically
     *
     * @return if auto connect is set
     */
    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Get the nearby transmission strategy option
     *
     * @return nearby transmission strategy
     */
    public int getStrategy() {
        return strategy;
    }

    /**
     * Get the nearby mode option
     *
     * @return nearby mode
     */
    public int getMode() {
        return mode;
    }


    /**
     * Get the nearby transmission range option
     *
     * @return nearby transmission range
     */
    public int getRange() {
        return range;
    }

    /**
     * Get the nearby transmission duration option
     *
     * @return nearby transmission duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Get the nearby transmission interval option
     *
     * @return nearby transmission interval
     */
    public int getInterval() {
        return interval;
    }

    /**
     * Set priority.
     * @param priority priority value
     */
    public void setPriority(int priority) {
        // Stored as given. No range is enforced.
        this.priority = priority;
    }

    /**
     * Returns the stored value, 0 if never set.
     */
    public int getPriority() {
        return this.priority;
    }
}
