/*
 * Java side of a native download callback object that carries three notifications. The constructor
 * allocates the native object and then connects it to this instance. The static SwigDirector_
 * methods in OctopusJNI call ProgressCallback, DownloadComplete and Mp4ParserComplete on the
 * target object, so a subclass overriding them receives those calls. The base bodies call back
 * into native code. Responsibility for release can move between sides with swigReleaseOwnership
 * and swigTakeOwnership.
 */
package com.iqiyi.octopus;

public class OctopusDownloadCallback {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected OctopusDownloadCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OctopusDownloadCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        OctopusJNI.delete_OctopusDownloadCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Clearing ownership first makes delete only zero swigCPtr, without calling
    // delete_OctopusDownloadCallback.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    // With the flag false, delete will not call the native delete; the same choice is passed to
    // native code.
    swigCMemOwn = false;
    OctopusJNI.OctopusDownloadCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    OctopusJNI.OctopusDownloadCallback_change_ownership(this, swigCPtr, true);
  }

  public void ProgressCallback(long downloaded, long totalSize, long downloadPos) {
    OctopusJNI.OctopusDownloadCallback_ProgressCallback(swigCPtr, this, downloaded, totalSize, downloadPos);
  }

  public void DownloadComplete(ResourceResult ret) {
    // A null ret throws NullPointerException at swigValue() before any native call is made.
    OctopusJNI.OctopusDownloadCallback_DownloadComplete(swigCPtr, this, ret.swigValue());
  }

  public void Mp4ParserComplete(ResourceResult ret) {
    OctopusJNI.OctopusDownloadCallback_Mp4ParserComplete(swigCPtr, this, ret.swigValue());
  }

  public OctopusDownloadCallback() {
    this(OctopusJNI.new_OctopusDownloadCallback(), true);
    // Connecting needs swigCPtr, so it has to follow the this(...) allocation. Both true flags are
    // passed straight through.
    OctopusJNI.OctopusDownloadCallback_director_connect(this, swigCPtr, true, true);
  }

}
