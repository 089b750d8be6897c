/*
 * Declares one callback that delivers a path name once it is ready.
 */
package com.iqiyi.amoeba.lifecycle;

public interface PathCallback {
    void onPathReady(String pathName);
}
