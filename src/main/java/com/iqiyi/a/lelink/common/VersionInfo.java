/*
 * Exposes a fixed build identifier string through a static getter.
 */
package com.iqiyi.a.lelink.common;

public class VersionInfo {

	private static String version = "2019-09-26-01"; 
	
	public static String getVersion() {
		return version;
	}
}
