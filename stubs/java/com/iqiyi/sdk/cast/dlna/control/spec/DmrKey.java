/*
 * Stand-in for the DLNA cast SDK's command keys: the argument names of a DLNA command (see DmrFunction).
 */
package com.iqiyi.sdk.cast.dlna.control.spec;

public enum DmrKey {
    Path, Title, MediaType, PositionInSecond, Percentage
}
