/*
 * Java handle for a native downloader that opens a request, reads, pauses, resumes, seeks and
 * closes, each call forwarding the stored pointer to OctopusJNI and returning its int status.
 */
package com.iqiyi.octopus;

import java.nio.ByteBuffer;

public class INetdiskDown {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected INetdiskDown(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(INetdiskDown obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@SuppressWarnings("deprecation")
	protected void finalize() {
		delete();
	}

	/**
	 * Instances made by Octopus_CreateNetdiskDown don't own their pointer, so for them this only
	 * clears it.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				OctopusJNI.delete_INetdiskDown(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	/**
	 * The params object is passed along with its pointer so it stays reachable during the call; a
	 * null method throws NullPointerException at swigValue().
	 */
	public int Open(NetdiskDownHttpParams params, NetdiskDownloadMethod method) {
		return OctopusJNI.INetdiskDown_Open(swigCPtr, this, NetdiskDownHttpParams.getCPtr(params), params, method.swigValue());
	}

	public int Read(ByteBuffer byte_array, int[] byte_array_offset_size, long position, int len) {
		return OctopusJNI.INetdiskDown_Read(swigCPtr, this, byte_array, byte_array_offset_size, position, len);
	}

	public int Pause() {
		return OctopusJNI.INetdiskDown_Pause(swigCPtr, this);
	}

	public int Resume() {
		return OctopusJNI.INetdiskDown_Resume(swigCPtr, this);
	}

	public int SetPosition(long position) {
		return OctopusJNI.INetdiskDown_SetPosition(swigCPtr, this, position);
	}

	public int Close() {
		return OctopusJNI.INetdiskDown_Close(swigCPtr, this);
	}

}
