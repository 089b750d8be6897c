/*
 * Pairs a Runnable with a name and an int priority that starts at 0 and can be changed later with
 * setPriority.
 */
package com.huawei.hms.nearby;

public class PendingTask {
    public String name;

    public Runnable task;

    public int priority;

    public PendingTask(String name, Runnable task) {
        this.name = name;
        this.task = task;
        this.priority = 0;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getName() {
        return this.name;
    }

    public int getPriority() {
        return priority;
    }

    public Runnable getTask() {
        return this.task;
    }

}
