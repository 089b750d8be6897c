/*
 * Holds the static native entry points behind every wrapper in this package, plus static
 * forwarding methods that hand calls to Java callback objects. Instance entry points take the raw
 * long handle followed by the Java wrapper that holds it. new_ functions return a fresh handle,
 * and delete_ functions take one back with no wrapper.
 */
package com.iqiyi.octopus;

import java.nio.ByteBuffer;

public class OctopusJNI {
    /**
     * Module-level calls that take no handle, apart from the NetdiskDown pair.
     * Octopus_CreateNetdiskDown returns a bare long, and Octopus_DestroyNetdiskDown takes that
     * long back together with an INetdiskDown object.
     */
    public final static native long Octopus_CreateNetdiskDown();
    public final static native void Octopus_DestroyNetdiskDown(long jarg1, INetdiskDown jarg1_);
    public final static native String Octopus_GetVersion();
    public final static native void Octopus_StartModule();
    public final static native void Octopus_StopModule();
    /**
     * The same start, stop and version pattern for OctopusDownload, none of which takes a handle.
     */
    public final static native void OctopusDownload_StartModule();
    public final static native void OctopusDownload_StopModule();
    /**
     * No new_OctopusDownload is declared, so this is the only OctopusDownload handle source here.
     * Wrapping it needs OctopusDownload's protected constructor, called from this package or a
     * subclass. The ownership flag passed there decides whether delete later calls
     * delete_OctopusDownload.
     */
    public final static native long OctopusDownload_Create();
    /**
     * Destroy takes both handle and wrapper, like an instance call, unlike delete_OctopusDownload,
     * which takes only the handle.
     */
    public final static native void OctopusDownload_Destroy(long jarg1, OctopusDownload jarg1_);
    public final static native String OctopusDownload_GetVersion();
    /**
     * Returns a raw int that OctopusDownload.Open converts with ResourceResult.swigToEnum. jarg2
     * is the parameter handle, which is 0 for a null OctopusDownHttpParams.
     */
    public final static native int OctopusDownload_Open(long jarg1, OctopusDownload jarg1_, long jarg2, OctopusDownHttpParams jarg2_);
    /**
     * Takes, in order, the handle, the wrapper, the caller's ByteBuffer, an int array, a long
     * offset and an int size, all passed unchanged from OctopusDownload.Read.
     */
    public final static native int OctopusDownload_Read(long jarg1, OctopusDownload jarg1_, ByteBuffer jarg2, int[] jarg3, long jarg4, int jarg5);
    public final static native int OctopusDownload_Pause(long jarg1, OctopusDownload jarg1_);
    public final static native int OctopusDownload_Resume(long jarg1, OctopusDownload jarg1_);
    public final static native int OctopusDownload_SetPosition(long jarg1, OctopusDownload jarg1_, long jarg2);
    public final static native int OctopusDownload_Close(long jarg1, OctopusDownload jarg1_);
    /**
     * Three StringList constructors told apart by suffix: one with no arguments, one copying from
     * another list's handle and wrapper, and one taking an int with a String.
     */
    public final static native long new_StringList__SWIG_0();
    public final static native long new_StringList__SWIG_1(long jarg1, StringList jarg1_);
    public final static native long new_StringList__SWIG_2(int jarg1, String jarg2);
    public final static native void delete_StringList(long jarg1);
    /**
     * Sizes and indexes cross the boundary as int, while capacity and reserve use long.
     */
    public final static native int StringList_doSize(long jarg1, StringList jarg1_);
    public final static native boolean StringList_isEmpty(long jarg1, StringList jarg1_);
    public final static native void StringList_clear(long jarg1, StringList jarg1_);
    /**
     * doAdd has an append form and an insert-at-index form. doRemove and doSet both return a
     * String.
     */
    public final static native void StringList_doAdd__SWIG_0(long jarg1, StringList jarg1_, String jarg2);
    public final static native void StringList_doAdd__SWIG_1(long jarg1, StringList jarg1_, int jarg2, String jarg3);
    public final static native String StringList_doRemove(long jarg1, StringList jarg1_, int jarg2);
    public final static native void StringList_doRemoveRange(long jarg1, StringList jarg1_, int jarg2, int jarg3);
    public final static native String StringList_doSet(long jarg1, StringList jarg1_, int jarg2, String jarg3);
    public final static native long StringList_capacity(long jarg1, StringList jarg1_);
    public final static native void StringList_reserve(long jarg1, StringList jarg1_, long jarg2);
    public final static native String StringList_doGet(long jarg1, StringList jarg1_, int jarg2);
    /**
     * Ownership and connect calls put the Java object first and the handle second, the reverse of
     * the instance calls.
     */
    public final static native void IDownloadCallback_change_ownership(IDownloadCallback jarg1, long jarg2, boolean jarg3);
    public final static native void IDownloadCallback_director_connect(IDownloadCallback jarg1, long jarg2, boolean jarg3, boolean jarg4);
    public final static native long new_IDownloadCallback();
    public final static native void delete_IDownloadCallback(long jarg1);
    /**
     * Unlike the OctopusDownloadCallback version, this ProgressCallback carries a fourth String
     * argument. The completion calls take the result as a plain int, with no enum conversion.
     */
    public final static native void IDownloadCallback_ProgressCallback(long jarg1, IDownloadCallback jarg1_, long jarg2, long jarg3, long jarg4, String jarg5);
    public final static native void IDownloadCallback_DownloadComplete(long jarg1, IDownloadCallback jarg1_, int jarg2);
    public final static native void IDownloadCallback_Mp4ParserComplete(long jarg1, IDownloadCallback jarg1_, int jarg2);
    /**
     * urls_get returns a bare StringList handle, and urls_set takes a handle plus its wrapper. The
     * remaining fields follow the set and get pattern with Strings, booleans and a long position.
     */
    public final static native long NetdiskDownHttpParams_urls_get(long jarg1, NetdiskDownHttpParams jarg1_);
    public final static native void NetdiskDownHttpParams_urls_set(long jarg1, NetdiskDownHttpParams jarg1_, long jarg2, StringList jarg2_);
    public final static native void NetdiskDownHttpParams_cookie_set(long jarg1, NetdiskDownHttpParams jarg1_, String jarg2);
    public final static native String NetdiskDownHttpParams_cookie_get(long jarg1, NetdiskDownHttpParams jarg1_);
    public final static native void NetdiskDownHttpParams_ua_set(long jarg1, NetdiskDownHttpParams jarg1_, String jarg2);
    public final static native String NetdiskDownHttpParams_ua_get(long jarg1, NetdiskDownHttpParams jarg1_);
    public final static native void NetdiskDownHttpParams_save_path_set(long jarg1, NetdiskDownHttpParams jarg1_, String jarg2);
    public final static native String NetdiskDownHttpParams_save_path_get(long jarg1, NetdiskDownHttpParams jarg1_);
    public final static native void NetdiskDownHttpParams_save_name_set(long jarg1, NetdiskDownHttpParams jarg1_, String jarg2);
    public final static native String NetdiskDownHttpParams_save_name_get(long jarg1, NetdiskDownHttpParams jarg1_);
    public final static native void NetdiskDownHttpParams_multi_connection_set(long jarg1, NetdiskDownHttpParams jarg1_, boolean jarg2);
    public final static native boolean NetdiskDownHttpParams_multi_connection_get(long jarg1, NetdiskDownHttpParams jarg1_);
    public final static native void NetdiskDownHttpParams_online_play_opt_set(long jarg1, NetdiskDownHttpParams jarg1_, boolean jarg2);
    public final static native boolean NetdiskDownHttpParams_online_play_opt_get(long jarg1, NetdiskDownHttpParams jarg1_);
    public final static native void NetdiskDownHttpParams_cloudcfg_set(long jarg1, NetdiskDownHttpParams jarg1_, String jarg2);
    public final static native String NetdiskDownHttpParams_cloudcfg_get(long jarg1, NetdiskDownHttpParams jarg1_);
    public final static native void NetdiskDownHttpParams_download_pos_set(long jarg1, NetdiskDownHttpParams jarg1_, long jarg2);
    public final static native long NetdiskDownHttpParams_download_pos_get(long jarg1, NetdiskDownHttpParams jarg1_);
    /**
     * cb_set takes the callback handle and the IDownloadCallback object, while cb_get returns only
     * a long.
     */
    public final static native void NetdiskDownHttpParams_cb_set(long jarg1, NetdiskDownHttpParams jarg1_, long jarg2, IDownloadCallback jarg2_);
    public final static native long NetdiskDownHttpParams_cb_get(long jarg1, NetdiskDownHttpParams jarg1_);
    public final static native long new_NetdiskDownHttpParams();
    public final static native void delete_NetdiskDownHttpParams(long jarg1);
    public final static native int INetdiskDown_Read(long jarg1, INetdiskDown jarg1_, ByteBuffer jarg2, int[] jarg3, long jarg4, int jarg5);
    public final static native int INetdiskDown_SetPosition(long jarg1, INetdiskDown jarg1_, long jarg2);
    /**
     * This Open takes one more int after the parameters than OctopusDownload_Open does. Read here
     * has the same argument list as OctopusDownload_Read.
     */
    public final static native int INetdiskDown_Open(long jarg1, INetdiskDown jarg1_, long jarg2, NetdiskDownHttpParams jarg2_, int jarg3);
    public final static native int INetdiskDown_Pause(long jarg1, INetdiskDown jarg1_);
    public final static native int INetdiskDown_Resume(long jarg1, INetdiskDown jarg1_);
    public final static native int INetdiskDown_Close(long jarg1, INetdiskDown jarg1_);
    /**
     * No new_INetdiskDown is declared, so these handles come from Octopus_CreateNetdiskDown.
     */
    public final static native void delete_INetdiskDown(long jarg1);
    /**
     * The OctopusDownloadCallback constructor calls new_ first and then director_connect with the
     * new handle and two true flags.
     */
    public final static native void OctopusDownloadCallback_change_ownership(OctopusDownloadCallback jarg1, long jarg2, boolean jarg3);
    public final static native void OctopusDownloadCallback_director_connect(OctopusDownloadCallback jarg1, long jarg2, boolean jarg3, boolean jarg4);
    public final static native long new_OctopusDownloadCallback();
    public final static native void delete_OctopusDownloadCallback(long jarg1);
    /**
     * These three are the bodies of the base-class callback methods, so a subclass that calls
     * super reaches native code through them.
     */
    public final static native void OctopusDownloadCallback_ProgressCallback(long jarg1, OctopusDownloadCallback jarg1_, long jarg2, long jarg3, long jarg4);
    public final static native void OctopusDownloadCallback_DownloadComplete(long jarg1, OctopusDownloadCallback jarg1_, int jarg2);
    public final static native void OctopusDownloadCallback_Mp4ParserComplete(long jarg1, OctopusDownloadCallback jarg1_, int jarg2);
    /**
     * One set and get pair per OctopusDownHttpParams field, each called by the accessor of the
     * same name in that class. size and download_pos use long, while max_connection and block_size
     * use int.
     */
    public final static native void OctopusDownHttpParams_url_set(long jarg1, OctopusDownHttpParams jarg1_, String jarg2);
    public final static native String OctopusDownHttpParams_url_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_cookie_set(long jarg1, OctopusDownHttpParams jarg1_, String jarg2);
    public final static native String OctopusDownHttpParams_cookie_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_ua_set(long jarg1, OctopusDownHttpParams jarg1_, String jarg2);
    public final static native String OctopusDownHttpParams_ua_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_pathname_set(long jarg1, OctopusDownHttpParams jarg1_, String jarg2);
    public final static native String OctopusDownHttpParams_pathname_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_http_header_set(long jarg1, OctopusDownHttpParams jarg1_, String jarg2);
    public final static native String OctopusDownHttpParams_http_header_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_multi_connection_set(long jarg1, OctopusDownHttpParams jarg1_, boolean jarg2);
    public final static native boolean OctopusDownHttpParams_multi_connection_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_need_Mp4Parse_set(long jarg1, OctopusDownHttpParams jarg1_, boolean jarg2);
    public final static native boolean OctopusDownHttpParams_need_Mp4Parse_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_max_connection_set(long jarg1, OctopusDownHttpParams jarg1_, int jarg2);
    public final static native int OctopusDownHttpParams_max_connection_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_block_size_set(long jarg1, OctopusDownHttpParams jarg1_, int jarg2);
    public final static native int OctopusDownHttpParams_block_size_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_size_set(long jarg1, OctopusDownHttpParams jarg1_, long jarg2);
    public final static native long OctopusDownHttpParams_size_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_download_pos_set(long jarg1, OctopusDownHttpParams jarg1_, long jarg2);
    public final static native long OctopusDownHttpParams_download_pos_get(long jarg1, OctopusDownHttpParams jarg1_);
    public final static native void OctopusDownHttpParams_proxy_set(long jarg1, OctopusDownHttpParams jarg1_, String jarg2);
    public final static native String OctopusDownHttpParams_proxy_get(long jarg1, OctopusDownHttpParams jarg1_);
    /**
     * set takes the callback handle plus the object, while get returns only the handle, which
     * OctopusDownHttpParams.getCb wraps with ownership false.
     */
    public final static native void OctopusDownHttpParams_cb_set(long jarg1, OctopusDownHttpParams jarg1_, long jarg2, OctopusDownloadCallback jarg2_);
    public final static native long OctopusDownHttpParams_cb_get(long jarg1, OctopusDownHttpParams jarg1_);
    /**
     * new_ and delete_ bracket each record's life. The public OctopusDownHttpParams constructor
     * calls new_, and its delete calls delete_ only while the wrapper still owns the record.
     */
    public final static native long new_OctopusDownHttpParams();
    public final static native void delete_OctopusDownHttpParams(long jarg1);
    public final static native void delete_OctopusDownload(long jarg1);
    /**
     * Static forwarders that take the target object first and call its instance method, so
     * dispatch reaches any subclass override.
     */
    public static void SwigDirector_IDownloadCallback_ProgressCallback(IDownloadCallback self, long downloaded, long totalSize, long downloadPos, String contentType) {
        self.ProgressCallback(downloaded, totalSize, downloadPos, contentType);
    }
    /**
     * ret reaches IDownloadCallback as the raw int.
     */
    public static void SwigDirector_IDownloadCallback_DownloadComplete(IDownloadCallback self, int ret) {
        self.DownloadComplete(ret);
    }
    public static void SwigDirector_IDownloadCallback_Mp4ParserComplete(IDownloadCallback self, int ret) {
        self.Mp4ParserComplete(ret);
    }
    public static void SwigDirector_OctopusDownloadCallback_ProgressCallback(OctopusDownloadCallback self, long downloaded, long totalSize, long downloadPos) {
        self.ProgressCallback(downloaded, totalSize, downloadPos);
    }
    /**
     * ret is converted by ResourceResult.swigToEnum, which throws IllegalArgumentException for any
     * code outside 0 to 10 before the override runs.
     */
    public static void SwigDirector_OctopusDownloadCallback_DownloadComplete(OctopusDownloadCallback self, int ret) {
        self.DownloadComplete(ResourceResult.swigToEnum(ret));
    }
    public static void SwigDirector_OctopusDownloadCallback_Mp4ParserComplete(OctopusDownloadCallback self, int ret) {
        self.Mp4ParserComplete(ResourceResult.swigToEnum(ret));
    }
    /**
     * Runs when the class is initialized. The native library defining these methods therefore has
     * to be loaded before OctopusJNI is first used, or the JVM throws UnsatisfiedLinkError.
     */
    private static final native void swig_module_init();
    static {
        swig_module_init();
    }
}
