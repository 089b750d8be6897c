package com.iqiyi.amoeba.help;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.base.SingleFragmentActivity;
import com.iqiyi.wlanplay.R;

/**
 * The user profile page (avatar and nickname): hosts UserProfileFragment, which finishes the page
 * once the profile is saved.
 */
public class UserProfileActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new UserProfileFragment();
    }

    @Override
    protected String getPageTitle2() {
        return getString(R.string.user_profile);
    }
}
