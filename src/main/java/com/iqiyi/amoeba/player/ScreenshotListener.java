/*
 * Receives a captured player frame as a Bitmap, along with its width and height.
 */
package com.iqiyi.amoeba.player;

import android.graphics.Bitmap;

public interface ScreenshotListener {

    void onPlayerScreenshot(Bitmap bitmap, int width, int height);
}
