package org.velreren.basecore.storage;

/**
 * Shared storage is not usable (not mounted, or not reachable by path).
 */
public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
