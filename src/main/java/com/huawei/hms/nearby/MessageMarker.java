/*
 * Empty interface that declares no methods.
 */
package com.huawei.hms.nearby;

public interface MessageMarker {
}
