/*
 * Result codes from the native download layer, numbered from explicit anchors: SUCCESS is 0 and
 * the next four follow as 1 to 4, the file errors start at 0x100 (256 to 262), HTTP is 0x1000 and
 * INTERNAL 0x2000, with EXCEED_MAX_RETRY after it at 0x2001.
 */
package com.iqiyi.octopus;

public enum NetdiskDownloadResult {
	NETDISK_DOWNLOAD_SUCCESS(0),
	NETDISK_DOWNLOAD_USER_CANCEL,
	NETSIDK_DOWNLOAD_USER_NOT_INIT,
	NETSIDK_DOWNLOAD_USER_INVALID_CALL,
	NETSIDK_DOWNLOAD_READ_TIMEOUT,
	NETDISK_DOWNLOAD_ERROR_HEADER_NO_FILENAME(0x100),
	NETDISK_DOWNLOAD_ERROR_FILE_OPEN_FAIL,
	NETDISK_DOWNLOAD_ERROR_FILE_WRITE_FAIL,
	NETDISK_DOWNLOAD_ERROR_RENAME_FILE_EXIST,
	NETDISK_DOWNLOAD_ERROR_RENAME_FAIL,
	NETDISK_DOWNLOAD_ERROR_BDAPI,
	NETDISK_DOWNLOAD_ERROR_QTP_CREATE,
	NETDISK_DOWNLOAD_ERROR_HTTP(0x1000),
	NETDISK_DOWNLOAD_ERROR_INTERNAL(0x2000),
	NETDISK_DOWNLOAD_ERROR_EXCEED_MAX_RETRY;

	public final int swigValue() {
		return swigValue;
	}

	public static NetdiskDownloadResult swigToEnum(int swigValue) {
		NetdiskDownloadResult[] swigValues = NetdiskDownloadResult.class.getEnumConstants();
		// With 15 constants only codes 0 to 4 hit the index fast path; 257, for example, fails the
		// bounds check and is found by the scan.
		if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
			return swigValues[swigValue];
		for (NetdiskDownloadResult swigEnum : swigValues)
			if (swigEnum.swigValue == swigValue)
				return swigEnum;
		throw new IllegalArgumentException("No enum " + String.valueOf(NetdiskDownloadResult.class) + " with value " + swigValue);
	}

	private NetdiskDownloadResult() {
		this.swigValue = SwigNext.next++;
	}

	/**
	 * An explicit value resets the counter, so the constants that follow continue from it.
	 */
	private NetdiskDownloadResult(int swigValue) {
		this.swigValue = swigValue;
		SwigNext.next = swigValue+1;
	}

	private NetdiskDownloadResult(NetdiskDownloadResult swigEnum) {
		this.swigValue = swigEnum.swigValue;
		SwigNext.next = this.swigValue+1;
	}

	private final int swigValue;

	private static class SwigNext {
		private static int next = 0;
	}
}
