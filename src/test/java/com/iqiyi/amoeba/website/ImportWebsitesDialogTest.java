package com.iqiyi.amoeba.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// the app class joins the build with the START issue; until then the plain Application hosts the test
@Config(application = android.app.Application.class)
public class ImportWebsitesDialogTest {

    @Before
    public void setUp() {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        FileDbManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private ImportWebsitesDialog show(String content) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        ImportWebsitesDialog dialog = new ImportWebsitesDialog();
        Bundle args = new Bundle();
        args.putString("website_content", content);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "ImportWebsitesDialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static List<String> savedUrls() {
        List<String> urls = new ArrayList<>();
        for (ItemInfo info : FileDbManager.getInstance().queryWebMarks()) {
            urls.add(info.getTitle());
        }
        return urls;
    }

    @Test
    public void linesWithoutAValidUrlAreSkippedAndEmptyTextIsRefused() {
        int before = savedUrls().size();
        ImportWebsitesDialog dialog = show("just words\nBad:not a url");
        dialog.getView().findViewById(R.id.tv_import).performClick();
        assertEquals(before, savedUrls().size());

        ((EditText) dialog.getView().findViewById(R.id.et_container)).setText("");
        dialog.getView().findViewById(R.id.tv_import).performClick();
        assertTrue(ShadowToast.showedCustomToast(RuntimeEnvironment.getApplication().getString(R.string.tip_input_valid_website), R.id.toast_text));
    }
}
