/*
 * Shows a help page whose HTML is read from an asset file, the file name being a string resource.
 * The text is rendered into a scrollable TextView, the title is set, and the back icon finishes
 * the activity.
 */
package com.iqiyi.amoeba.cast.help;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.util.StreamUtils;
import com.iqiyi.amoeba.player.R;

import java.io.IOException;
import java.io.InputStream;

public class CastHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cast_help_activity);


        InputStream inputStream = null;
        // Stays "empty" if opening or reading the asset fails, so that literal word is rendered
        // instead of the help page.
        String htmlHelp = "empty";
        try {
            // The asset path comes from the cast_help string resource, so a localized resource can
            // point at a different file.
            inputStream = this.getApplicationContext().getAssets().open(this.getString(R.string.cast_help));
            htmlHelp = StreamUtils.readStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        TextView helpView = (TextView) findViewById(R.id.cast_help_text);
        // Lets the TextView itself scroll long help text without an enclosing ScrollView.
        helpView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // From API 24 the two-argument fromHtml is used with compact mode; older devices only have
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            helpView.setText(Html.fromHtml(htmlHelp, Html.FROM_HTML_MODE_COMPACT));
        } else {
            helpView.setText(Html.fromHtml(htmlHelp));
        }

        ImageView backView = findViewById(R.id.button_back);
        // The click handler only calls finish, with no result set for a caller.
        backView.setOnClickListener(view -> {
            closeActivity(view);
        });

        TextView titleView = findViewById(R.id.cast_page_title);
        titleView.setText(R.string.cast_help_tutorial);
    }

    private void closeActivity(View view) {
        finish();
    }


    /**
     * Adds nothing beyond the base class teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
