/*
 * Hosts the feedback form as a single-fragment screen and keeps an unsent draft in app
 * preferences. createFragment wires the fragment's result callback to this activity. A failed
 * submission saves the typed content and contact, which the fragment restores the next time it
 * opens. A successful one clears both and leaves the screen.
 */
package com.iqiyi.amoeba.feedback;

import android.content.Context;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.base.SingleFragmentActivity;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.wlanplay.R;

public class FeedbackActivity extends SingleFragmentActivity implements FeedbackFragment.FeedbackListener {

    @Override
    protected Fragment createFragment() {
        FeedbackFragment feedbackFragment = FeedbackFragment.newInstance();
        feedbackFragment.setListener(this);
        return feedbackFragment;
    }


    @Override
    protected String getPageTitle2() {
        return getString(R.string.feedback);
    }

    @Override
    public void onFeedbackResult(boolean success, String content, String contact) {
        if (success) {
            AppPreferences.getInstance().setFeedbackContent(null);
            AppPreferences.getInstance().setFeedbackContact(null);
            // The fragment reports results from its worker thread, so leaving the screen is posted
            // to the UI thread.
            runOnUiThread(this::onBackPressed);
        } else {
            AppPreferences.getInstance().setFeedbackContent(content);
            AppPreferences.getInstance().setFeedbackContact(contact);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            // When a view has focus, a touch hides the keyboard and returns whether it was hidden,
            // without calling super.
            return ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }
}
