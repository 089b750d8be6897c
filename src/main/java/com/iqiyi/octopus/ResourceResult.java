/*
 * Maps the integer result codes of the native calls to named constants and back. Each constant
 * takes its code from the SwigNext counter at construction. Because every constant uses the
 * no-argument constructor, the codes run from 0 to 10 in declaration order. swigToEnum does the
 * reverse lookup for OctopusDownload.Open and for the callback forwarders.
 */
package com.iqiyi.octopus;

public enum ResourceResult {
    RESOURCE_RESULT_SUCCESS,
    RESOURCE_RESULT_USER_REJECT,
    RESOURCE_RESULT_TRASMIT_REJECT,
    RESOURCE_RESULT_USER_CANCEL,
    RESOURCE_RESULT_FAIL_FREE_SPACE,
    RESOURCE_RESULT_FAIL_FILE,
    RESOURCE_RESULT_FAIL_NETWORK,
    RESOURCE_RESULT_MESSAGE_SENT,
    RESOURCE_RESULT_WEB_CANCEL,
    RESOURCE_RESULT_FAIL_WEBUPLOAD,
    RESOURCE_RESULT_FAIL_INNER;

    public final int swigValue() {
        return swigValue;
    }

    public static ResourceResult swigToEnum(int swigValue) {
        ResourceResult[] swigValues = ResourceResult.class.getEnumConstants();
        // Fast path when the code equals its array position; for example, 6 gives
        // RESOURCE_RESULT_FAIL_NETWORK. Other codes fall to a linear scan, and 11 or -1 reach the
        // exception.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (ResourceResult swigEnum : swigValues)
            if (swigEnum.swigValue == swigValue)
                return swigEnum;
        throw new IllegalArgumentException("No enum " + ResourceResult.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private ResourceResult() {
        // The counter lives in a nested class because an enum constructor may not read the enum's
        // own non-constant static fields.
        this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private ResourceResult(int swigValue) {
        this.swigValue = swigValue;
        // Constants declared after an explicit value continue numbering from that value plus one.
        SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private ResourceResult(ResourceResult swigEnum) {
        this.swigValue = swigEnum.swigValue;
        SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
        private static int next = 0;
    }
}
