/*
 * Stand-in for the callback interface of the native WebM muxer SDK (libkaku_media_player), which
 * no package registry serves.
 */
package com.dorbenia.webmmuxer;

public interface IKakuWebmMuxerHandler {
    void OnMuxProgress(int done, int total);

    void OnMuxComplete();

    void OnMuxError(int code);
}
