package com.iqiyi.amoeba.player.octopus;

/**
 * Whether the Octopus downloader libraries are loaded in this process.
 */
public class OctopusState {
    public static volatile boolean OCTOPUS_LIBRARY_LOADED = false;
}
