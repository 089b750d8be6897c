/*
 * Extends the ZXing embedded CaptureManager so that a decoded barcode is both set as the activity
 * result and passed to an optional ResultCallback2, which lets the host activity act on it
 * directly. If the launching intent carries BARCODE_IMAGE_ENABLED, returnResult first writes the
 * scanned frame as a JPEG into the cache directory and adds its path to the result. cancelScan
 * makes the base class's closeAndFinish callable from the activity.
 */
package com.iqiyi.amoeba.common.scanning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AmoebaCaptureManager extends CaptureManager {
    private Activity activity;
    /**
     * False by default and set only by initializeFromIntent, so that call must come before the
     * first result.
     */
    private boolean barcodeImageEnabled = false;
    private ResultCallback2 callback;

    public AmoebaCaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
        this.activity = activity;
    }

    public void setResultCallback(ResultCallback2 callback) {
        this.callback = callback;
    }

    /**
     * The result is set on the activity and also passed to the callback with request code
     * IntentIntegrator.REQUEST_CODE and RESULT_OK.
     */
    @Override
    protected void returnResult(BarcodeResult rawResult) {
        // Null when image saving is off or the file could not be written.
        String barcodeImagePath = saveBitmapToFile(rawResult);
        Intent intent = resultIntent(rawResult, barcodeImagePath);
        activity.setResult(Activity.RESULT_OK, intent);
        if (callback != null) {
            callback.callBack(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, intent);
        }
    }

    private String saveBitmapToFile(BarcodeResult rawResult) {
        if (barcodeImageEnabled) {
            Bitmap bitmap = rawResult.getBitmap();
            try {
                // createTempFile gives each frame a unique name in the app cache directory, so
                // earlier images are not overwritten.
                File barcodeImage = File.createTempFile("barcodeimage", ".jpg", activity.getCacheDir());
                FileOutputStream stream = new FileOutputStream(barcodeImage);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();
                return barcodeImage.getAbsolutePath();
            } catch (IOException e) {
                AlogLogger.warn("AMB_UTIL_AmoebaCaptureManager", "Unable to create temporary file and store bitmap! " + e);
            }
        }
        return null;
    }

    @Override
    public void initializeFromIntent(Intent intent, Bundle bundle) {
        super.initializeFromIntent(intent, bundle);
        if (intent.getBooleanExtra("BARCODE_IMAGE_ENABLED", false)) {
            barcodeImageEnabled = true;
        }
    }

    /**
     * Finishes the activity through the base class; the result code is whatever the caller set
     * before.
     */
    public void cancelScan() {
        closeAndFinish();
    }

    public interface ResultCallback2 {
        void callBack(int requestCode, int resultCode, Intent intent);
    }

}
