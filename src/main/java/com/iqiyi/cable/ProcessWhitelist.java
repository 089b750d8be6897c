package com.iqiyi.cable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes that always count as running (for example the host process).
 */
public class ProcessWhitelist {
    private static final Set<String> processes = new CopyOnWriteArraySet<>();

    public static void add(String processName) {
        if (processName != null) {
            processes.add(processName);
        }
    }

    public static boolean isWhitelisted(String processName) {
        return processName != null && processes.contains(processName);
    }
}
