/*
 * Hosts LiveCastInterfaceFragment as its single fragment and handles the activity-level parts
 * around it. A touch while a view has focus hides the soft keyboard, activity results are passed
 * on to the fragment, and a camera permission granted under its request code starts the camera
 * scan through CastPrefs, while a denial shows a tip dialog.
 */
package com.iqiyi.amoeba.livecast;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.iqiyi.amoeba.common.scanning.TipDialogFragment;
import com.iqiyi.amoeba.livecast.fragment.SingleFragmentActivity;

public class LiveCastInterfaceActivity extends SingleFragmentActivity {
    /**
     * Only permission results that carry this code are acted on.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 111;

    @Override
    protected androidx.fragment.app.Fragment createFragment() {
        return LiveCastInterfaceFragment.newInstance();
    }

    /**
     * 点击屏幕时隐藏软键盘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When a view holds focus, the event's result is whether hiding the keyboard succeeded,
        // and super is not called.
        View v = this.getCurrentFocus();

        if (v != null) {
            InputMethodManager manager = (InputMethodManager)getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
            return manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards each result to the fragment in the container, after the activity's own
        // handling.
        getSupportFragmentManager().findFragmentById(R.id.id_fragment_container).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted = allGranted(grantResults);

        if(requestCode == REQUEST_CAMERA_PERMISSION) {
            if (isGranted) {
                CastPrefs.startCameraScan(this);
            } else {
                TipDialogFragment.newInstance(getString(R.string.camera_permission_tips)).show(getSupportFragmentManager(), "liveCastCamera");
            }
        }
    }

    /**
     * 权限检测工具
     */
    private boolean allGranted(int[] grantResults) {
        // An empty result, as from an interrupted request, counts as denied.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
}
