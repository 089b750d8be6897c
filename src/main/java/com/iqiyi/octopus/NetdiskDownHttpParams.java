/*
 * Java handle for a native structure holding one download request: URLs, cookie, user agent, save
 * location, connection and playback options, position, a config string and a callback. Each getter
 * and setter forwards the stored pointer to OctopusJNI, and INetdiskDown.Open takes the whole
 * object.
 */
package com.iqiyi.octopus;

public class NetdiskDownHttpParams {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected NetdiskDownHttpParams(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(NetdiskDownHttpParams obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@SuppressWarnings("deprecation")
	protected void finalize() {
		delete();
	}

	/**
	 * Objects made by the public constructor own their native memory and free it here; views
	 * returned by getUrls and getCb don't.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				OctopusJNI.delete_NetdiskDownHttpParams(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public void setUrls(StringList value) {
		OctopusJNI.NetdiskDownHttpParams_urls_set(swigCPtr, this, StringList.getCPtr(value), value);
	}

	public StringList getUrls() {
		long cPtr = OctopusJNI.NetdiskDownHttpParams_urls_get(swigCPtr, this);
		// A zero pointer maps to null; otherwise a non-owning StringList view is returned, so
		// deleting it frees nothing.
		return (cPtr == 0) ? null : new StringList(cPtr, false);
	}

	public void setCookie(String value) {
		OctopusJNI.NetdiskDownHttpParams_cookie_set(swigCPtr, this, value);
	}

	public String getCookie() {
		return OctopusJNI.NetdiskDownHttpParams_cookie_get(swigCPtr, this);
	}

	public void setUa(String value) {
		OctopusJNI.NetdiskDownHttpParams_ua_set(swigCPtr, this, value);
	}

	public String getUa() {
		return OctopusJNI.NetdiskDownHttpParams_ua_get(swigCPtr, this);
	}

	public void setSave_path(String value) {
		OctopusJNI.NetdiskDownHttpParams_save_path_set(swigCPtr, this, value);
	}

	public String getSave_path() {
		return OctopusJNI.NetdiskDownHttpParams_save_path_get(swigCPtr, this);
	}

	public void setSave_name(String value) {
		OctopusJNI.NetdiskDownHttpParams_save_name_set(swigCPtr, this, value);
	}

	public String getSave_name() {
		return OctopusJNI.NetdiskDownHttpParams_save_name_get(swigCPtr, this);
	}

	public void setMulti_connection(boolean value) {
		OctopusJNI.NetdiskDownHttpParams_multi_connection_set(swigCPtr, this, value);
	}

	public boolean getMulti_connection() {
		return OctopusJNI.NetdiskDownHttpParams_multi_connection_get(swigCPtr, this);
	}

	public void setOnline_play_opt(boolean value) {
		OctopusJNI.NetdiskDownHttpParams_online_play_opt_set(swigCPtr, this, value);
	}

	public boolean getOnline_play_opt() {
		return OctopusJNI.NetdiskDownHttpParams_online_play_opt_get(swigCPtr, this);
	}

	public void setDownload_pos(long value) {
		OctopusJNI.NetdiskDownHttpParams_download_pos_set(swigCPtr, this, value);
	}

	public long getDownload_pos() {
		return OctopusJNI.NetdiskDownHttpParams_download_pos_get(swigCPtr, this);
	}

	public void setCloudcfg(String value) {
		OctopusJNI.NetdiskDownHttpParams_cloudcfg_set(swigCPtr, this, value);
	}

	public String getCloudcfg() {
		return OctopusJNI.NetdiskDownHttpParams_cloudcfg_get(swigCPtr, this);
	}

	public void setCb(IDownloadCallback value) {
		// Only the callback's pointer is handed on; this class keeps no Java reference, so the
		// caller must keep the callback reachable or its finalizer frees the native object it
		// owns.
		OctopusJNI.NetdiskDownHttpParams_cb_set(swigCPtr, this, IDownloadCallback.getCPtr(value), value);
	}

	public IDownloadCallback getCb() {
		long cPtr = OctopusJNI.NetdiskDownHttpParams_cb_get(swigCPtr, this);
		// The returned wrapper doesn't own the native callback and is a new Java object, not the
		// one passed to setCb, so subclass state isn't carried over.
		return (cPtr == 0) ? null : new IDownloadCallback(cPtr, false);
	}

	public NetdiskDownHttpParams() {
		// Creates the native structure and takes ownership of it.
		this(OctopusJNI.new_NetdiskDownHttpParams(), true);
	}

}
