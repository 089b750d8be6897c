/*
 * Error codes reported by the publishing path. Each code is a category base plus a small index, so
 * 0x40000002 is the network base plus 2 and 0x20000001 the packet/business base plus 1; the
 * category is found by masking, e.g. (code & 0x40000000) != 0.
 */
package com.velreren.qyrecorder;

public interface LiveNetPublish {
    int LIVE_PUBLISH_NETWORK_ERROR_BASE = 0x40000000;

    /**
     * Success is zero, so no category bit is set and every mask test fails for it.
     */
    int LIVENET_RTMP_ERROR_SUCCESS = 0x00000000;

    //推流内部错误代码，分为如下几类：
    /**
     * 信令错误码：		0x80000000
     * 网络连接错误码：		0x40000000
     * 流封包与业务错误：		0x20000000
     */

    //信令错误码
    int LIVE_PUBLISH_SIGNAL_ERROR_BASE = 0x80000000;

    /**
     * 0x80000000 as an int is Integer.MIN_VALUE, so every signal code is negative and a plain
     * greater-than or less-than comparison does not group codes by category.
     */
    int LIVE_PUBLISH_SIGNAL_ERROR_NETSTREAM_PUBLISH_BADSTREAMNAME = 0x80000001;	    //流名字格式错误
    int LIVE_PUBLISH_SIGNAL_ERROR_NETSTREAM_FAILED = 0x80000002;	                    //流失败
    int LIVE_PUBLISH_SIGNAL_ERROR_NETSTREAM_PLAY_FAILED = 0x80000003;	                //播放流失败
    int LIVE_PUBLISH_SIGNAL_ERROR_NETSTREAM_PLAY_STREAM_NOTFOUND = 0x80000004;	    //找不到对应的流
    int LIVE_PUBLISH_SIGNAL_ERROR_NETSTREAM_CONNECT_INVALIDAPP = 0x80000005;	        //无效的appname

    //网络连接错误码
    int LIVE_PUBLISH_NETWORK_ERROR_INVALID_SOCKET = 0x40000001;	                    // SOCKET无效
    int LIVE_PUBLISH_NETWORK_ERROR_CONNECT_SERVER_FAILED = 0x40000002;	            //连接服务器失败
    int LIVE_PUBLISH_NETWORK_ERROR_INVALID_RTMP_HANDSHAKE_FAILED = 0x40000003;	        //RTMP握手失败;
    int LIVE_PUBLISH_NETWORK_ERROR_SEND_CONNECT_PACKET_FAILED = 0x40000004;	        //发送连接包失败;
    int LIVE_PUBLISH_NETWORK_ERROR_CONNECT_STREAM_FAILED = 0x40000005;	                //连接流失败;
    int LIVE_PUBLISH_NETWORK_ERROR_SEND_PACKET_FAILED = 0x40000006;                     //发送流数据失败;
    int LIVE_PUBLISH_NETWORK_ERROR_SEND_PACKET_TIMEOUT = 0x40000007;	                //发送流数据超时;
    int LIVE_PUBLISH_NETWORK_ERROR_ERROR_HEADER_TYPE = 0x40000008;	                    //错误头类型;
    int LIVE_PUBLISH_NETWORK_PARSE_URL_PATH_FAILED = 0x40000009;	                    //解析URL路径失败;

    //业务错误码
    int LIVE_PUBLISH_PACKETANDOTHER_ERROR_BASE = 0x20000000;

    int LIVE_PUBLISH_REG_SVR_FAILED = 0x20000001;	                                    //注册服务失败
}
