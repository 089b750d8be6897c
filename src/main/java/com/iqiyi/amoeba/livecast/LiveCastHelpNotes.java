/*
 * Shows the live-cast help notes page, with a toolbar titled from R.string.live_cast_help and a
 * back button that acts like the system back key.
 */
package com.iqiyi.amoeba.livecast;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.common.ui.BaseActivity;

public class LiveCastHelpNotes extends BaseActivity {

    TextView titleText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_help_notes);

        findViewById(R.id.button_back).setOnClickListener(this::onBackClicked); //返回按钮
        titleText = findViewById(R.id.toolbar_title);
        titleText.setText(getString(R.string.live_cast_help));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }
}
