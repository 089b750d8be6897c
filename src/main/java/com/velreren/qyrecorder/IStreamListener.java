package com.velreren.qyrecorder;

/**
 * Codes passed as "what". Errors use 0x6e to 0x7e, info uses 0x82 to 0x99, and stream events start
 * at 0xa0. 0x71 and 0x7a to 0x7d are unassigned here.
 */
public interface IStreamListener {

	/**********************************************
	 * live record error message
	 *********************************************/
	/**
	 * 推流错误通知
	 */
	int LIVE_MSG_ERROR = 0x6e;

	/**
	 * 服务器连接失败
	 */
	int LIVE_MSG_ERROR_STREAM_CONNECT = 0x6f;

	/**
	 * 推流失败
	 */
	int LIVE_MSG_ERROR_STREAM_RUN = 0x70;

	/**
	 * 音频采集错误
	 */
	int LIVE_MSG_ERROR_AUDIO = 0x72;

	/**
	 * 写sdcard错误
	 */
	int LIVE_MSG_ERROR_WRITE_STORAGE = 0x73;

	/**
	 * 服务端推流通知
	 */
	int LIVE_MSG_ERROR_LIVE_PUBLISH = 0x74;

	/**
	 * 推流时间间隔提醒
	 */
	int LIVE_MSG_ERROR_RECORD_INTERVAL = 0x75;

	/**
	 * 推流启动错误
	 */
	int LIVE_MSG_ERROR_RECORD_START = 0x76;

	/**
	 * 渲染失败通知
	 */
	int LIVE_MSG_ERROR_RENDER = 0x77;

	/**
	 * 编码器失败，退出直播通知
	 */
	int LIVE_MSG_ERROR_ENCODING = 0x78;

	/**
	 * 推流启动失败通知
	 */
	int LIVE_MSG_ERROR_STREAM_START = 0x79;

	/**
	 * 录屏错误
	 */
	int LIVE_MSG_ERROR_SCREEN_CAPTURE = 0x7e;

	/**********************************************
	 *  live record message
	 *********************************************/

	/**
	 * 推流信息通知
	 */
	int LIVE_MSG_INFO = 0x82;

	/**
	 * 成功建立连接
	 */
	int LIVE_MSG_INFO_CONNECTED = 0x83;

	/**
	 * 连接断开
	 */
	int LIVE_MSG_INFO_DISCONNECTED = 0x84;

	/**
	 * 直播视频停发信息通知
	 */
	int LIVE_MSG_INFO_STREAM_UNPUBLISH = 0x85;

	/**
	 * QoS 弱网2G
	 */
	int LIVE_MSG_INFO_NET_POOR2G = 0x96;

	/**
	 * QoS 弱网3G
	 */
	int LIVE_MSG_INFO_NET_POOR3G = 0x97;

	/**
	 * 直播视频发第一帧
	 */
	int LIVE_MSG_INFO_SEND_1FRAME = 0x8e;

	/**
	 * QoS 弱网
	 */
	int LIVE_MSG_INFO_QOS_POOR = 0x98;

	/**
	 * 直播视频恢复发送信息通知
	 */
	int LIVE_MSG_INFO_NET_RECOVER = 0x99;

	int LIVE_MSG_TRANSFER = 0xa0;

	/**********************************************
	 *  message 
	 *********************************************/
	/**
	 * 成功建立连接
	 */
	int LIVE_MSG_onStreamConnected = 0xaa;

	/**
	 *成功推流
	 */
	int LIVE_MSG_onStreamPublished = 0xab;
	
	public interface OnInfoListener{
		/**
		 * @param what 流相关状态
		 * @param extra 附加信息
		 * @param message status string
		 */
		boolean onInfo(int what, int extra, String message);
	}

	/**
	 * extra holds a LiveNetPublish code, and its high bit gives the category. Test the category
	 * with a mask rather than comparing ranges.
	 */
	public interface OnErrorListener{
		/**
		 * @param what 流相关状态
		 * @param status 流类型（audio/video）
		 * @param extra 流错误码 {@link LiveNetPublish}
		 * @param message 描述信息
		 */
		boolean onError(int what, int status, int extra, String message);
	}
}
