package org.velreren.basecore.job;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The groups that have a taken, unfinished job.
 */
public class TagRegistry {
    private final Set<String> groups = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public Collection<String> getGroups() {
        return groups;
    }

    public void addGroup(String groupId) {
        groups.add(groupId);
    }

    public void removeGroup(String groupId) {
        groups.remove(groupId);
    }
}
