/*
 * Maps the two download methods to ints for the native side: PUSH is 0 and PULL is 1, numbered by
 * the shared counter.
 */
package com.iqiyi.octopus;

public enum NetdiskDownloadMethod {
	NETDISK_DOWNLOAD_PUSH,
	NETDISK_DOWNLOAD_PULL;

	public final int swigValue() {
		return swigValue;
	}

	public static NetdiskDownloadMethod swigToEnum(int swigValue) {
		NetdiskDownloadMethod[] swigValues = NetdiskDownloadMethod.class.getEnumConstants();
		// Fast path indexes by ordinal when the value matches; otherwise a linear scan runs, and
		// an unknown value throws IllegalArgumentException.
		if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
			return swigValues[swigValue];
		for (NetdiskDownloadMethod swigEnum : swigValues)
			if (swigEnum.swigValue == swigValue)
				return swigEnum;
		throw new IllegalArgumentException("No enum " + String.valueOf(NetdiskDownloadMethod.class) + " with value " + swigValue);
	}

	private NetdiskDownloadMethod() {
		this.swigValue = SwigNext.next++;
	}

	private NetdiskDownloadMethod(int swigValue) {
		this.swigValue = swigValue;
		SwigNext.next = swigValue+1;
	}

	private NetdiskDownloadMethod(NetdiskDownloadMethod swigEnum) {
		this.swigValue = swigEnum.swigValue;
		SwigNext.next = this.swigValue+1;
	}

	private final int swigValue;

	/**
	 * Holding the counter in a nested class lets it initialize before the enum constants'
	 * constructors use it.
	 */
	private static class SwigNext {
		private static int next = 0;
	}
}
