package org.velreren.video.module.info;

/**
 * Provide metadata about a Module.
 */
public interface ModuleInfo {
    /**
     * Fetch the Module Name.
     */
    String getName();

    /**
     * Fetch the Module Version.
     */
    String getVersion();
}
