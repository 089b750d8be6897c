/*
 * Maps each recorder role to a concrete class behind the package interfaces: camera recording gets
 * a RadioDisplayRecord, and the createDisplay overloads choose by their arguments, a
 * screen-capture display when a MediaProjection is passed and a radio display when only a Context
 * is.
 */
package com.velreren.qyrecorder;

import android.content.Context;
import android.media.projection.MediaProjection;

import com.velreren.qyrecorder.display.RadioDisplay;
import com.velreren.qyrecorder.display.RadioDisplayRecord;
import com.velreren.qyrecorder.display.ScreenCaptureDisplay;

public class EncoderFactory {
    public static ICameraRecord createCameraEncoder(Context context) {
        return new RadioDisplayRecord(context);
    }
    public static IScreenCaptureDisplay createDisplay(Context context, MediaProjection projection){
        return new ScreenCaptureDisplay(context,projection);
    }
    public static IRadioDisplay createDisplay(Context context){
        return new RadioDisplay(context);
    }

}
