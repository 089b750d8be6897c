/*
 * Java side of a native player. The constructor creates a native player object and stores its
 * handle, and most public methods pass their arguments plus that handle to a matching native
 * method. Initialize hands over settings, handler and the Android context. PrepareMovie, Start and
 * the playback controls then act on that handle, and Release destroys the native object and zeros
 * the handle. The render target is tracked as either a Surface or a SurfaceHolder, and both routes
 * deliver a Surface to the same native_SetWindow. Two static methods set up and tear down the
 * native library as a whole, apart from any instance.
 */
package com.dorbenia.player.kakuplayer;

import android.content.Context;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

public  class KakuBaseMediaPlayer implements IKakuPlayer
{
	/**
	 * Handle to the native player, passed first to every instance native call except creation. It
	 * is set by the constructor and reset to 0 by Release.
	 */
	protected long native_media_player = 0;
	/**
	 * Last surface forwarded to native_SetWindow, whether it was given directly or taken from a
	 * holder.
	 */
	private Surface surface;
	/**
	 * Non-null only when the current surface came from SetWindow, because SetSurface clears it.
	 */
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Static flag shared by all instances; the static uninitialize method resets it to false
	 * before the native teardown.
	 */
	private static boolean parsed = false;
	protected static int platform = 0;
	private Object handler_lock = new Object();
	private int codec_type = 0;

	/**
	 * Creates the native object at once, so each instance owns a native player from construction
	 * until Release.
	 */
	public KakuBaseMediaPlayer()
	{
		this.native_media_player = native_CreateQiyiLocalPlayer();
		Log.v("CLog", "KakuBaseMediaPlayer:" + this.native_media_player);
	}

	/**
	 * Library-wide setup from KakuPlayerInitParams (platform, console printing, log file path).
	 * The native result code is returned unchanged.
	 */
	public static int InitializeIQiyiLocalPlayer(KakuPlayerInitParams params)
	{
		return native_InitializeIQiyiLocalPlayer(params);
	}

	public static void UninitializeIQiyiLocalPlayer()
	{
		KakuBaseMediaPlayer.parsed = false;
		native_UninitializeIQiyiLocalPlayer();
	}


	/**
	 * Reads settings and handler from app_info, so a null app_info throws NullPointerException
	 * before any native call. Both native steps always run, and the result is true only if both
	 * return true. KakuPlayer overrides this to put itself in as the handler first.
	 */
	public boolean Initialize(KakuPlayerAppInfo app_info, Context context)
	{
		boolean ret =  native_Initialize(native_media_player, app_info.settings, app_info.handler);
		boolean ret_ctx = native_SetContext(native_media_player, context);
		return ret && ret_ctx;
	}

	public void  Sleep(boolean isSerface) {
		native_Sleep(native_media_player, isSerface);
	}

	public void  Wakeup() {
		native_WakeUp(native_media_player);
	}


	/**
	 * Forwards the surface and drops any earlier holder, so GetWindow returns null afterwards.
	 */
	public void SetSurface(Surface surface) //set render
    {
		surfaceHolder = null;
    	this.surface = surface;
    	native_SetWindow(native_media_player, this.surface);
    }

	public void SetVRFov(float fov) {
		native_SetVRFov(native_media_player, fov);
	}

	public void SetVROffset(float offset) {
		native_SetVROffset(native_media_player, offset);
	}

    /**
     * A null holder is accepted: it clears the stored holder and forwards a null surface.
     */
    public void SetWindow(SurfaceHolder surfaceHolder)
    {
		this.surfaceHolder = surfaceHolder;
    	Surface s = (this.surfaceHolder == null) ? null : this.surfaceHolder.getSurface();
    	this.surface = s;
    	native_SetWindow(native_media_player, this.surface);
    }

    /**
     * Returns the holder from the last SetWindow, or null if none was set or if SetSurface was
     * called after it.
     */
    public SurfaceHolder GetWindow() {
    	if(surfaceHolder != null)
    		return surfaceHolder;
    	return null;
	}

    /**
     * A null movie is ignored and never reaches native code.
     */
    public void PrepareMovie(KakuPlayerMovieParams movie) //targetUrl
	{
		if (movie == null)
			return;
		native_PrepareMovie(native_media_player,movie);
	}

    public int GetDuration()
	{
		return native_GetDuration(native_media_player);
	}

    public int GetTime()
	{
		return native_GetCurrentPlayerTime(native_media_player);
	}

    /**
     * Scale stays on the Java side: GetVideoScale returns 0 and SetVideoScale ignores its
     * argument, and neither calls native code.
     */
    public int GetVideoScale() { return 0; }
    public void SetVideoScale(int nmode) { }

    public void Start(int seekTime)
	{
		native_Start(native_media_player,seekTime);
	}

    public void Pause()
	{
		native_Pause(native_media_player);
	}

    public void Resume()
	{
		native_Resume(native_media_player);
	}

    public void Stop()
	{
		native_Stop(native_media_player);
	}

    public void SetMute(boolean mute)
	{
		native_SetMute(native_media_player,mute);
	}

    public void SetVolume(int leftVolume, int rightVolume)
	{
		native_SetVolume(native_media_player,leftVolume,rightVolume);
	}

    /**
     * The parameters are named x, y, w, h here but left, top, right, bottom in IKakuPlayer. They
     * are forwarded in the same order without conversion, so a caller passing (0, 0, 1920, 1080)
     * sends exactly those four numbers.
     */
    public void SetVideoRect(int x, int y, int w, int h)
    {
    	native_SetVideoRect(native_media_player, x, y, w, h);
    }

    public void SetRotateFlip(int Rotate, int Flip, int enable_vr)
	{
		native_SetRotateFlip(native_media_player, Rotate, Flip, enable_vr);
	}

    public void SetSpeed(float speed)
	{
		native_SetSpeed(native_media_player,speed);
	}

    public void SetLogLevel(int loglevel)
	{
		native_SetLogLevel(native_media_player,loglevel);
	}

	public void SetDapOn(boolean dapOn) {
		native_SetDapOn(native_media_player, dapOn);
	}

	public void LoadSubtitle(String path, String filename) {
		native_LoadSubtitle(native_media_player, path, filename);
	}

	public void AppendAudioStream(String path) {
		native_AppendAudioStream(native_media_player, path);
	}

	public void SetSubtitleProperty(KakuPlayerSubtitleParam param) {
		native_SetSubtitleProperty(native_media_player, param);
	}

	public void Zoom(int magnif)
	{
		native_Zoom(native_media_player,magnif);
	}

	/**
	 * Order matters: native_Release gets the handle while the object still exists, then the object
	 * is destroyed, then the field is zeroed so GetNativePlayerID reports 0. A second Release
	 * passes 0 to both native calls.
	 */
	public void Release()
	{
		native_Release(native_media_player);
		native_DestoryQiyiLocalPlayer(native_media_player);
		native_media_player = 0;
	}

	public long GetNativePlayerID(){
		return this.native_media_player;
	}


	public void SelectStream(int streamType, boolean u8 , int i32) {
		native_SelectStream(native_media_player, streamType, u8, i32);
	}
	public KakuPlayerStreamInfo GetStreamInfo(int i32, boolean type) {
		return native_GetStreamInfo(native_media_player, i32, type);
	}
	public KakuPlayerStreamIndex GetCurrentStreamIndex(boolean type) {
		return native_GetCurrentStreamIndex(native_media_player, type);
	}
	public String GetVersion(){
		return native_GetVersion(native_media_player);
	}
	public int GetStreamCount(boolean u8){
		return native_GetStreamCount(native_media_player, u8);
	}
	public void EnableStream(boolean u8, int nFlag){
		native_EnableStream(native_media_player, u8, nFlag);
	}

	public void SetVROn(boolean vr){
		native_SetVROn(native_media_player, vr);
	}

	public void EnableVRHeadView(boolean u8){
		native_EnableVRHeadView(native_media_player, u8);
	}

	public void SeekTo(int msec, boolean update_play_state){
		native_SeekTo(native_media_player, msec, update_play_state);
	}

	public void SetDecoderType(int type){
		native_SetDecoderType(native_media_player, type);
	}
	public void SetCacheTimeout(int timeout) {
		native_SetCacheTimeout(native_media_player, timeout);
	}

	public String InvokePlayerCommand(int command_type, String param) {
		return native_InvokePlayerCommand(native_media_player, command_type, param);
	}

	public void SetDemuxType(int type, boolean enabled) {
		native_SetDemuxType(native_media_player, type, enabled);
	}

	/**
	 * length is passed separately rather than taken from data.length; isSeek is forwarded exactly
	 * as given.
	 */
	public void SetDownloadPlayData(byte[] data, int length, boolean isSeek)
	{
		native_SetDownloadPlayData(native_media_player, data, length, isSeek);
	}

	public void SnapShot()
	{
		native_SnapShot(native_media_player);
	}

	/**
	 * Native entry points. Apart from creation and the two static methods, each takes the player
	 * handle first. native_SetContext receives the player handle even though its parameter is
	 * named native_context.
	 */
	private native long     native_CreateQiyiLocalPlayer();
	private native void     native_DestoryQiyiLocalPlayer(long player_pointer);


	private native boolean     native_Initialize(long native_media_player, KakuPlayerSettings settings, IKakuPlayerHandler handler);
	private native boolean  native_SetContext(long native_context, Context context);
	private native void native_Sleep(long native_media_player, boolean isSerface);
	private native void native_WakeUp(long native_media_player);
	private native void native_PrepareMovie(long native_media_player, KakuPlayerMovieParams movie);

	private native int      native_GetDuration(long native_media_player);
	private native int      native_GetCurrentPlayerTime (long native_media_player);

	private native void native_SetWindow(long native_media_player, Surface surface);
	private native void 	native_Start(long native_media_player,int NextPlayTime);
	
	private native void    native_Pause(long native_media_player);
	private native void    native_Resume(long native_media_player);
	private native void    native_Stop(long native_media_player);
	private native void    native_Release(long native_media_player);
	
	private native void    native_SetVolume(long native_media_player, int left, int right);
	private native void    native_SetMute(long native_media_player, boolean mute);
	private native void    native_SetVideoRect(long native_media_player, int x, int y, int w, int h);
	private native void    native_SetLogLevel(long native_media_player, int Level);
	private native void    native_SetRotateFlip(long native_media_player, int Rotate, int Flip, int enable_vr);
	private native void    native_SetSpeed(long native_media_player, float speed);

	private native void native_SetDapOn(long native_media_player, boolean dapOn);
	private native void native_Zoom(long native_media_player, int magnif);

	private native void native_SelectStream(long native_media_player, int nStreamType, boolean u8, int i32);
	private native void native_LoadSubtitle(long native_media_player, String path, String filename);
	private native void native_AppendAudioStream(long native_media_player,  String path);
	private native void native_SetSubtitleProperty(long native_media_player, KakuPlayerSubtitleParam param);


	private native KakuPlayerStreamInfo  native_GetStreamInfo(long native_media_player,int i32, boolean type);
	private native KakuPlayerStreamIndex  native_GetCurrentStreamIndex(long native_media_player,boolean type);
	private native String  native_GetVersion(long native_media_player);
	private native int native_GetStreamCount(long native_media_player, boolean u8);
	private native void native_EnableStream(long native_media_player, boolean u8, int nFlag);

	private native void native_SetVROn(long native_media_player, boolean vr);
	private native void native_EnableVRHeadView(long native_media_player, boolean u8);
	private native void native_SetVRFov(long native_media_player, float fov);
	private native void native_SetVROffset(long native_media_player, float offset);

	private native void native_SeekTo(long native_media_player, int msec, boolean update_play_state);
	private native void native_SetDecoderType(long native_media_player, int type);

	private native void native_SetContrast(long native_media_player, int contrast);
	private native void native_SetBrightness(long native_media_player, int brightness);
	private native void native_SetSaturation(long native_media_player, int saturation);
	private native void native_SetHue(long native_media_player, int hue);
	private native boolean native_SelectRender(long native_media_player);
	private native void native_SetCacheTimeout(long native_media_player, int timeout);
	private native String native_InvokePlayerCommand(long native_media_player, int command_type, String param);

	private native void native_SetDemuxType(long native_media_player, int type, boolean enabled);
	private native void native_SetDownloadPlayData(long native_media_player, byte[] data, int length, boolean isSeek);

	/**
	 * These two are static and act on the native library as a whole rather than on one player
	 * handle.
	 */
	private static native int native_InitializeIQiyiLocalPlayer(KakuPlayerInitParams params);
	private static native void native_UninitializeIQiyiLocalPlayer();
	private native void native_SnapShot(long native_media_player);
}
