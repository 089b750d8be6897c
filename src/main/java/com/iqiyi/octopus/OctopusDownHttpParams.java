/*
 * Wraps a native parameter record for one HTTP download as a Java object. Every getter and setter
 * forwards to a matching OctopusJNI accessor, passing the stored handle and the wrapper itself, so
 * no field value is kept on the Java side. The public constructor allocates the record and takes
 * ownership of it. delete, which finalize also calls, hands the record to
 * delete_OctopusDownHttpParams at most once. OctopusDownload.Open receives the record as a handle
 * obtained through getCPtr.
 */
package com.iqiyi.octopus;

public class OctopusDownHttpParams {
  /**
   * Native address of the record, set to 0 by delete. The accessors do not check it, so they are
   * meant to be called only before delete.
   */
  private transient long swigCPtr;
  /**
   * When false, delete only clears swigCPtr and leaves the native record alone.
   */
  protected transient boolean swigCMemOwn;

  protected OctopusDownHttpParams(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Turns a possibly null wrapper into the handle the native calls expect, mapping null to 0.
   */
  protected static long getCPtr(OctopusDownHttpParams obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent. Ownership is cleared before the native delete and swigCPtr is
   * zeroed afterwards, so a second call, from user code or from finalize, finds 0 and does
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        OctopusJNI.delete_OctopusDownHttpParams(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setUrl(String value) {
    // Passing this alongside the handle keeps the wrapper reachable for the length of the native
    // call.
    OctopusJNI.OctopusDownHttpParams_url_set(swigCPtr, this, value);
  }

  public String getUrl() {
    return OctopusJNI.OctopusDownHttpParams_url_get(swigCPtr, this);
  }

  public void setCookie(String value) {
    OctopusJNI.OctopusDownHttpParams_cookie_set(swigCPtr, this, value);
  }

  public String getCookie() {
    return OctopusJNI.OctopusDownHttpParams_cookie_get(swigCPtr, this);
  }

  public void setUa(String value) {
    OctopusJNI.OctopusDownHttpParams_ua_set(swigCPtr, this, value);
  }

  public String getUa() {
    return OctopusJNI.OctopusDownHttpParams_ua_get(swigCPtr, this);
  }

  public void setPathname(String value) {
    OctopusJNI.OctopusDownHttpParams_pathname_set(swigCPtr, this, value);
  }

  public String getPathname() {
    return OctopusJNI.OctopusDownHttpParams_pathname_get(swigCPtr, this);
  }

  public void setHttp_header(String value) {
    OctopusJNI.OctopusDownHttpParams_http_header_set(swigCPtr, this, value);
  }

  public String getHttp_header() {
    return OctopusJNI.OctopusDownHttpParams_http_header_get(swigCPtr, this);
  }

  public void setMulti_connection(boolean value) {
    OctopusJNI.OctopusDownHttpParams_multi_connection_set(swigCPtr, this, value);
  }

  public boolean getMulti_connection() {
    return OctopusJNI.OctopusDownHttpParams_multi_connection_get(swigCPtr, this);
  }

  public void setNeed_Mp4Parse(boolean value) {
    OctopusJNI.OctopusDownHttpParams_need_Mp4Parse_set(swigCPtr, this, value);
  }

  public boolean getNeed_Mp4Parse() {
    return OctopusJNI.OctopusDownHttpParams_need_Mp4Parse_get(swigCPtr, this);
  }

  public void setMax_connection(int value) {
    OctopusJNI.OctopusDownHttpParams_max_connection_set(swigCPtr, this, value);
  }

  public int getMax_connection() {
    return OctopusJNI.OctopusDownHttpParams_max_connection_get(swigCPtr, this);
  }

  public void setBlock_size(int value) {
    OctopusJNI.OctopusDownHttpParams_block_size_set(swigCPtr, this, value);
  }

  public int getBlock_size() {
    return OctopusJNI.OctopusDownHttpParams_block_size_get(swigCPtr, this);
  }

  public void setSize(long value) {
    OctopusJNI.OctopusDownHttpParams_size_set(swigCPtr, this, value);
  }

  public long getSize() {
    return OctopusJNI.OctopusDownHttpParams_size_get(swigCPtr, this);
  }

  public void setDownload_pos(long value) {
    OctopusJNI.OctopusDownHttpParams_download_pos_set(swigCPtr, this, value);
  }

  public long getDownload_pos() {
    return OctopusJNI.OctopusDownHttpParams_download_pos_get(swigCPtr, this);
  }

  public void setProxy(String value) {
    OctopusJNI.OctopusDownHttpParams_proxy_set(swigCPtr, this, value);
  }

  public String getProxy() {
    return OctopusJNI.OctopusDownHttpParams_proxy_get(swigCPtr, this);
  }

  public void setCb(OctopusDownloadCallback value) {
    // getCPtr sends a null callback as handle 0, and the callback object itself is passed as well.
    OctopusJNI.OctopusDownHttpParams_cb_set(swigCPtr, this, OctopusDownloadCallback.getCPtr(value), value);
  }

  public OctopusDownloadCallback getCb() {
    // Each call builds a new wrapper with ownership false around the stored pointer. It is
    // therefore not the instance given to setCb, and deleting it never reaches
    // delete_OctopusDownloadCallback. A 0 pointer yields null.
    long cPtr = OctopusJNI.OctopusDownHttpParams_cb_get(swigCPtr, this);
    return (cPtr == 0) ? null : new OctopusDownloadCallback(cPtr, false);
  }

  public OctopusDownHttpParams() {
    // Allocates the native record and marks it owned, so delete or finalize will pass it to
    // delete_OctopusDownHttpParams.
    this(OctopusJNI.new_OctopusDownHttpParams(), true);
  }

}
