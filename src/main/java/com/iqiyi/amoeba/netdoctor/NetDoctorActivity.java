/*
 * Hosts a NetDoctorFragment as its single fragment under the net doctor page title, and hides the
 * soft keyboard when a touch reaches the activity itself.
 */
package com.iqiyi.amoeba.netdoctor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.base.SingleFragmentActivity;
import com.iqiyi.wlanplay.R;

public class NetDoctorActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return NetDoctorFragment.newInstance();
    }

    @Override
    protected String getPageTitle2() {
        return getString(R.string.netdoctor);
    }

    /**
     * The activity gets only touches that no view consumed. When a view has focus, the event goes
     * to hiding the keyboard instead of to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return super.onTouchEvent(event);
    }

}
