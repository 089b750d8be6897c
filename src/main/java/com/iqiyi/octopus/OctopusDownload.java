/*
 * Fronts a native download session: Open takes an OctopusDownHttpParams and reports a
 * ResourceResult, while Read, Pause, Resume, SetPosition and Close each forward the handle to
 * OctopusJNI and return the native int unchanged.
 */
package com.iqiyi.octopus;

import java.nio.ByteBuffer;

public class OctopusDownload {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected OctopusDownload(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OctopusDownload obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        OctopusJNI.delete_OctopusDownload(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public ResourceResult Open(OctopusDownHttpParams param) {
    // The native int goes through ResourceResult.swigToEnum, so any code outside 0 to 10 throws
    // IllegalArgumentException. A null param is sent as handle 0.
    return ResourceResult.swigToEnum(OctopusJNI.OctopusDownload_Open(swigCPtr, this, OctopusDownHttpParams.getCPtr(param), param));
  }

  public int Read(ByteBuffer bytebuffer, int[] status, long offset, int size) {
    return OctopusJNI.OctopusDownload_Read(swigCPtr, this, bytebuffer, status, offset, size);
  }

  public int Pause() {
    return OctopusJNI.OctopusDownload_Pause(swigCPtr, this);
  }

  public int Resume() {
    return OctopusJNI.OctopusDownload_Resume(swigCPtr, this);
  }

  public int SetPosition(long pos) {
    return OctopusJNI.OctopusDownload_SetPosition(swigCPtr, this, pos);
  }

  /**
   * Close leaves swigCPtr and ownership as they are; only delete clears them.
   */
  public int Close() {
    return OctopusJNI.OctopusDownload_Close(swigCPtr, this);
  }

}
