/*
 * Plain int constants naming decoder choices. The values 0, 2, 4 and 7 are not contiguous, so they
 * cannot be used as sequential indexes.
 */
package com.dorbenia.player.kakuplayer;

public class KakuPlayerCodecType {//codec
    public static final int Software = 0;					//全部都是软件解码
    public static final int ACC_By_SDK = 2;					//使用硬件加速解码时，采用SDK中的硬件解码
    public static final int ACC_By_MediaCodec = 4;			//使用硬件加速解码时，采用MediaCodec中的硬件解码
    public static final int ACC_By_MediaCodecEGL = 7;
}
