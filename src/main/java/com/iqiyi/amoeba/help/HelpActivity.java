/*
 * Supplies the help centre's fragment and title to SingleFragmentActivity, which hosts them.
 */
package com.iqiyi.amoeba.help;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.base.SingleFragmentActivity;
import com.iqiyi.wlanplay.R;

/**
 * The help centre page: hosts HelpFragment.
 */
public class HelpActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        // A new fragment from the factory each time the host asks for one.
        return HelpFragment.newInstance();
    }

    @Override
    protected String getPageTitle2() {
        return getString(R.string.help_center);
    }
}
