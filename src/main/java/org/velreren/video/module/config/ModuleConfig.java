/*
 * Keeps one lazily created ModuleConfig per process, built by the holder class on the first
 * getInstance call, and stores a single ConfigListener that each setListener call replaces.
 */
package org.velreren.video.module.config;

public class ModuleConfig {

    public static ModuleConfig getInstance() {
        return ConfigHolder.INSTANCE;
    }

    private static class ConfigHolder {
        private static ModuleConfig INSTANCE = new ModuleConfig();
    }

    private ModuleConfig() {

    }

    public interface ConfigListener {

    }

    private ConfigListener listener;

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

}
