package com.iqiyi.amoeba.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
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
        // the user reads it a moment (its keyboard comes up 100 ms after it opens)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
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
        LoopbackEngine.tap(dialog.getView().findViewById(R.id.tv_import));
        assertEquals(before, savedUrls().size());

        // the import closed the dialog; opened again, with its text box emptied
        ImportWebsitesDialog again = show("");
        ((EditText) again.getView().findViewById(R.id.et_container)).setText("");
        LoopbackEngine.tap(again.getView().findViewById(R.id.tv_import));
        assertTrue(ShadowToast.showedCustomToast(RuntimeEnvironment.getApplication().getString(R.string.tip_input_valid_website), R.id.toast_text));
    }

    @Test
    public void cancelTappedAsSoonAsTheDialogOpensClosesIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        new ImportWebsitesDialog().show(activity.getSupportFragmentManager(), "ImportWebsitesDialog");
        shadowOf(Looper.getMainLooper()).idle();
        ImportWebsitesDialog dialog = (ImportWebsitesDialog) activity.getSupportFragmentManager().findFragmentByTag("ImportWebsitesDialog");

        // before its keyboard comes up
        LoopbackEngine.tap(dialog.getView().findViewById(R.id.tv_cancel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImportWebsitesDialog"));
    }

    @Test
    public void sharingExportedTextWithoutAWebAddressIsRefused() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        new ExportWebsitesDialog().show(activity.getSupportFragmentManager(), "ExportWebsitesDialog");
        shadowOf(Looper.getMainLooper()).idle();
        ExportWebsitesDialog dialog = (ExportWebsitesDialog) activity.getSupportFragmentManager().findFragmentByTag("ExportWebsitesDialog");

        ((EditText) dialog.getView().findViewById(R.id.et_container)).setText("just words");
        LoopbackEngine.tap(dialog.getView().findViewById(R.id.tv_share));

        assertTrue(ShadowToast.showedCustomToast(RuntimeEnvironment.getApplication().getString(R.string.webmark_url_nok), R.id.toast_text));
    }
}
