/*
 * Recorder version as four constants: major, minor, release and build.
 */
package com.velreren.qyrecorder;

public interface Version {
    public final int VERSION_MAJOR = 1;
    public final int VERSION_MINOR = 0;
    public final int VERSION_RELEASE = 2;
    public final int VERSION_BUILD = 79;
}
