/*
 * Player state codes: Idle is 0 and each other state is a distinct single bit from 1 to 128, so a
 * state can be tested with a bitwise AND.
 */
package com.dorbenia.player.kakuplayer;

public class KakuMediaPlayerState {
    public static final int MPS_Idle = 0;
    public static final int MPS_Initialized = 1;
    public static final int MPS_Preparing = 2;
    public static final int MPS_Prepared= 4;
    public static final int MPS_Playing= 8;
    public static final int MPS_Paused= 16;
    public static final int MPS_PlayEnd=32;
    public static final int MPS_Stop=64;
    public static final int  MPS_Error=128;

}
