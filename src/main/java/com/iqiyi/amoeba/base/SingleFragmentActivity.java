/*
 * Hosts one fragment, supplied by a subclass, inside a fixed layout with a title bar and a back
 * button; subclasses implement createFragment and getPageTitle2.
 */
package com.iqiyi.amoeba.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.wlanplay.R;

public abstract class SingleFragmentActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a recreation such as rotation, the fragment manager has already restored the
		// fragment, so a new one is added only when the container is empty, which avoids stacking
		// duplicates.
		if (fragmentManager.findFragmentById(R.id.id_fragment_container) == null) {
			Fragment fragment = createFragment();
			fragmentManager.beginTransaction().add(R.id.id_fragment_container, fragment).commit();
		}
		((TextView) findViewById(R.id.tv_page_title)).setText(getPageTitle2());
		findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);
	}

	private void onBackClicked(View view) {
		onBackPressed();
	}



	protected abstract Fragment createFragment();

	protected abstract String getPageTitle2();
}
