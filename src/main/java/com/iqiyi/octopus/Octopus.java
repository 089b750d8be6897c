/*
 * Static entry points to the native library through OctopusJNI: start and stop two modules, read
 * their versions, and create or destroy download objects.
 */
package com.iqiyi.octopus;

public class Octopus {
	public static void OctopusDownload_StartModule() {
		OctopusJNI.OctopusDownload_StartModule();
	}

	public static OctopusDownload OctopusDownload_Create() {
		long cPtr = OctopusJNI.OctopusDownload_Create();
		// A zero pointer from the native side becomes null.
		return (cPtr == 0) ? null : new OctopusDownload(cPtr, false);
	}

	public static void OctopusDownload_Destroy(OctopusDownload download) {
		OctopusJNI.OctopusDownload_Destroy(OctopusDownload.getCPtr(download), download);
	}

	public static void OctopusDownload_StopModule() {
		OctopusJNI.OctopusDownload_StopModule();
	}

	public static String OctopusDownload_GetVersion() {
		return OctopusJNI.OctopusDownload_GetVersion();
	}

	public static void Octopus_StartModule() {
		OctopusJNI.Octopus_StartModule();
	}

	public static INetdiskDown Octopus_CreateNetdiskDown() {
		long cPtr = OctopusJNI.Octopus_CreateNetdiskDown();
		// A zero pointer becomes null; the wrapper is created non-owning, so its delete() frees
		// nothing and Octopus_DestroyNetdiskDown is the release call.
		return (cPtr == 0) ? null : new INetdiskDown(cPtr, false);
	}

	public static void Octopus_DestroyNetdiskDown(INetdiskDown download) {
		// A null download passes pointer 0.
		OctopusJNI.Octopus_DestroyNetdiskDown(INetdiskDown.getCPtr(download), download);
	}

	public static void Octopus_StopModule() {
		OctopusJNI.Octopus_StopModule();
	}

	public static String Octopus_GetVersion() {
		return OctopusJNI.Octopus_GetVersion();
	}

}
