/*
 * Java handle for a native download callback object, exposing progress, completion and
 * MP4-parse-completion calls that forward to OctopusJNI. It keeps the native pointer and a flag
 * saying whether this object frees it.
 */
package com.iqiyi.octopus;

public class IDownloadCallback {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected IDownloadCallback(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(IDownloadCallback obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@SuppressWarnings("deprecation")
	protected void finalize() {
		delete();
	}

	/**
	 * Frees the native object only when owned, then zeroes the pointer so repeated calls and the
	 * later finalize do nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				OctopusJNI.delete_IDownloadCallback(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}

	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		OctopusJNI.IDownloadCallback_change_ownership(this, swigCPtr, false);
	}

	public void swigTakeOwnership() {
		swigCMemOwn = true;
		OctopusJNI.IDownloadCallback_change_ownership(this, swigCPtr, true);
	}

	public void ProgressCallback(long downloaded, long total, long download_speed, String current_url) {
		OctopusJNI.IDownloadCallback_ProgressCallback(swigCPtr, this, downloaded, total, download_speed, current_url);
	}

	public void DownloadComplete(int result) {
		OctopusJNI.IDownloadCallback_DownloadComplete(swigCPtr, this, result);
	}

	public void Mp4ParserComplete(int result) {
		OctopusJNI.IDownloadCallback_Mp4ParserComplete(swigCPtr, this, result);
	}

	public IDownloadCallback() {
		this(OctopusJNI.new_IDownloadCallback(), true);
		// Links this Java object to its native counterpart so that native calls to these callbacks
		// can reach overridden methods in a subclass.
		OctopusJNI.IDownloadCallback_director_connect(this, swigCPtr, true, true);
	}

}
