/*
 * Base activity that shows exactly one fragment, taken from the subclass's createFragment, inside
 * a fixed container layout.
 */
package com.iqiyi.amoeba.livecast.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.livecast.R;

public abstract class SingleFragmentActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment_1);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment, so a
        // new one is created only when the container is empty.
        if (fragmentManager.findFragmentById(R.id.id_fragment_container) == null) {
            Fragment fragment = createFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.id_fragment_container, fragment)
                    .commit();
        }
    }

    protected abstract Fragment createFragment();
}
