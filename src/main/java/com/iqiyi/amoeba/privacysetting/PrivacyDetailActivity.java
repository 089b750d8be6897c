/*
 * Shows the detail page for one permission. The index passed in the com.wlanplay.privacy.index
 * extra picks the title from privacy_permission_name and is handed to PrivacyDetailFragment, which
 * loads the matching text.
 */
package com.iqiyi.amoeba.privacysetting;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.wlanplay.R;

/**
 * 隐私设置页详情
 */

public class PrivacyDetailActivity extends BaseActivity {
    private PrivacyDetailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_detail);

        findViewById(R.id.button_back).setOnClickListener(button -> onBackClick(button));

        TextView title_view=findViewById(R.id.tv_page_title);
        Resources r = getResources();
        String[] strgg = r.getStringArray(R.array.privacy_permission_name);
        // Defaults to 0 when the extra is absent. The index must fall inside
        // privacy_permission_name, or the array lookup below throws.
        int itemss = getIntent().getIntExtra("com.wlanplay.privacy.index", 0);
        title_view.setText(strgg[itemss]);
        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager restores the earlier fragment with its arguments, so
        // adding it only on a fresh start avoids a second copy. After recreation the fragment
        // field stays null.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            fragment = new PrivacyDetailFragment();
            Bundle args = new Bundle();
            args.putInt("privacy_fragment", itemss);
            fragment.setArguments(args);
            transaction.add(R.id.fragment_privacy, fragment, "privacy");
            transaction.commit();
        }
    }

    private void onBackClick(View button) {
        onBackPressed();
    }
}
