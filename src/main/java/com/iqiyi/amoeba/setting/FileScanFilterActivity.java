/*
 * Edits the file-scan filters, namely a video size limit and a video duration limit, each with its
 * own enable checkbox, and whether hidden files are shown, and lists stored video cards that the
 * user can toggle. onCreate copies the saved values from AppPreferences into fields, and
 * onBackPressed later compares the widgets against these fields to tell whether anything changed.
 * A LoadFilterItemsTask loads the cards from FileDbManager in the background, keeping one per full
 * directory, and hands them to setupHiddenList. Leaving the page writes changed filters back with
 * result 48; when only the card list no longer matches the database, the result is 49.
 */
package com.iqiyi.amoeba.setting;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.data.CardData;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.amoeba.common.ui.NumberRangeFilter;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.CollectionUtils;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.filepicker.browser.FilesBrowser;
import com.iqiyi.wlanplay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FileScanFilterActivity extends BaseActivity {

    private EditText sizeEditText;
    /**
     * Limit as loaded from AppPreferences; onBackPressed compares its string form with the edit
     * text to detect a change.
     */
    private int videoSizeLimit;
    private CheckBox videoFilterCheckBox;
    /**
     * This flag, durationFilterEnabled and displayHidden hold the saved state, not the live widget
     * state, and are the baseline for the comparison on exit.
     */
    private boolean sizeFilterEnabled;

    private EditText durationEditText;
    private int durationLimit;
    private CheckBox durationFilterCheckBox;
    private boolean durationFilterEnabled;

    private CheckBox hiddenFilterCheckBox;
    private boolean displayHidden;

    private View hidedCardView;
    private RecyclerView hidedRecyclerView;
    private HidedCardAdapter hidedAdapter;

    /**
     * Null until LoadFilterItemsTask finishes; afterwards it is the sorted list shared with
     * hidedAdapter, and the positions passed to the toggle methods index into it.
     */
    private List<CardData> hidedItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_scan_filter);
        // The preferences are read before setupViews because the views are initialized from these
        // fields.
        videoSizeLimit = AppPreferences.getInstance().getFileFilterVideoSize();
        sizeFilterEnabled = AppPreferences.getInstance().isFileFilterVideoSizeOn();

        durationLimit = AppPreferences.getInstance().getFileFilterVideoDuration();
        durationFilterEnabled = AppPreferences.getInstance().isFileFilterVideoDurationOn();

        displayHidden = AppPreferences.getInstance().isFileFilterDisplayHiddenFileOn();

        setupViews();
        // Loads the stored cards off the main thread; setupHiddenList runs only once they arrive.
        new LoadFilterItemsTask(new WeakReference<>(FileScanFilterActivity.this)).execute();
    }

    private void setupViews() {
        ((TextView)this.findViewById(R.id.tv_page_title)).setText(this.getString(R.string.setting_file_filter));
        this.findViewById(R.id.button_back).setOnClickListener((v) -> this.onBackButtonClick(v));
        videoFilterCheckBox = (CheckBox) findViewById(R.id.cb_video_filter);
        videoFilterCheckBox.setChecked(sizeFilterEnabled);
        sizeEditText = (EditText) findViewById(R.id.et_size);
        sizeEditText.setHint(getString(R.string.file_scan_video_filter_hint_range, 1, 1024));
        // The field is filled only while the filter is on, so a disabled filter shows an empty
        // field and a disabled checkbox.
        if (AppPreferences.getInstance().isFileFilterVideoSizeOn()) {
            sizeEditText.setText(String.valueOf(videoSizeLimit));
        }
        // The checkbox can be used only while the field holds a value.
        videoFilterCheckBox.setEnabled(sizeEditText.getText().length() > 0);
        // Puts the cursor after any prefilled digits.
        sizeEditText.setSelection(sizeEditText.getText().length());
        // NumberRangeFilter is given the same 1 to 1024 range the hint shows.
        sizeEditText.setFilters(new InputFilter[]{new NumberRangeFilter(1, 1024)});
        sizeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Entering any text checks and enables the checkbox; clearing the field unchecks
                // and disables it.
                videoFilterCheckBox.setChecked(s.length() > 0);
                videoFilterCheckBox.setEnabled(s.length() > 0);
            }
        });

        durationFilterCheckBox = (CheckBox) findViewById(R.id.cb_video_duration_filter);
        durationFilterCheckBox.setChecked(durationFilterEnabled);
        durationEditText = (EditText) findViewById(R.id.et_duration);
        // Duration input uses a 1 to 3600 range, set both in the hint and in the filter below.
        durationEditText.setHint(getString(R.string.file_scan_video_filter_hint_range, 1, 3600));
        if (AppPreferences.getInstance().isFileFilterVideoDurationOn()) {
            durationEditText.setText(String.valueOf(durationLimit));
        }
        durationFilterCheckBox.setEnabled(durationEditText.getText().length() > 0);
        durationEditText.setSelection(durationEditText.getText().length());
        durationEditText.setFilters(new InputFilter[]{new NumberRangeFilter(1, 3600)});
        durationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                durationFilterCheckBox.setChecked(s.length() > 0);
                durationFilterCheckBox.setEnabled(s.length() > 0);
            }
        });

        hiddenFilterCheckBox = (CheckBox)findViewById(R.id.cb_display_hidden_filter);
        hiddenFilterCheckBox.setChecked(displayHidden);
    }

    private void onBackButtonClick(View v) {
        FileScanFilterActivity.this.onBackPressed();
        // Runs after onBackPressed, which may already have set a result and started finishing the
        // activity.
        PrefsHolder.getInstance().setS4(TrackingKeys.btlhtan);
    }

    /**
     * Shows the card list only when cards were loaded; with a null or empty list the card view
     * keeps its layout visibility and no adapter is created.
     */
    private void setupHiddenList() {
        hidedCardView = findViewById(R.id.vg_hided_card);

        if (CollectionUtils.isNotEmpty(hidedItems)) {
            hidedCardView.setVisibility(View.VISIBLE);
            hidedRecyclerView = (RecyclerView) findViewById(R.id.rv_hided_card);
            hidedRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            try {
                // Sorts in place, so the positions the adapter reports match hidedItems; a sort
                // failure is printed and rethrown.
                Collections.sort(hidedItems, new ItemComparator());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            hidedAdapter = new HidedCardAdapter(this, hidedItems);
            // Each item check in the adapter arrives here with its position in hidedItems.
            hidedAdapter.setOnItemCheckListener(this::onHideItemClick);
            hidedRecyclerView.setAdapter(hidedAdapter);
        }
    }

    private void onHideItemClick(int pos) {
        toggleHiddenWithConfirm(pos);
    }

    /**
     * The first toggle ever asks for confirmation; the flag is marked before the dialog shows, so
     * even a cancelled dialog is not shown again and later toggles apply directly.
     */
    private void toggleHiddenWithConfirm(int pos) {
        if(!AppPreferences.getInstance().isShowCardAsked()) {
            AppPreferences.getInstance().markShowCardAsked();
            new AmobaDialog().setMessage(getString(R.string.dialog_msg_unhide_a_card))
                    .setPositiveButton(getString(R.string.confirm_to_remove_ok), () -> unhideItem(pos))
                    .setNegativeButton(getString(R.string.button_cancel), () -> cancelUnhide(pos))
                    .show(getSupportFragmentManager(), "HideOrShowDialog");
        } else {
            toggleItemHidden(pos);
        }
    }

    private void unhideItem(int pos) {
        toggleItemHidden(pos);
    }

    private void cancelUnhide(int pos) {
        // Re-binds the unchanged item so the adapter returns the row to its former state after a
        // cancel.
        hidedAdapter.updateItem(pos, hidedItems.get(pos));
    }

    /**
     * Flips the item's expanded flag and syncs the database. Example: an expanded item becomes
     * unexpanded and its card is deleted by full directory; toggling it again sets it back to
     * expanded and saves the card. Each delete or save changes the stored count that onBackPressed
     * compares with hidedItems.
     */
    private void toggleItemHidden(int pos) {
        CardData item = hidedItems.get(pos);
        boolean hide = item.isExpanded();
        item.setExpanded(!hide);
        hidedAdapter.updateItem(pos, item);
        if (hide) {
            FileDbManager.getInstance().deleteVideoCard(item.getFullDirectory());
        } else {
            FileDbManager.getInstance().saveVideoCard(item);
        }
    }

    @Override
    public String getPageTitle() {
        // Used as the page name in the click events posted from onBackPressed.
        return TrackingKeys.fileScanFilter;
    }

    @Override
    public void onBackPressed() {
        // The two events are posted only when a filter that was saved as off is now checked.
        if (!sizeFilterEnabled && videoFilterCheckBox.isChecked()) {
            QosReporter.getInstance().postItemClick(getPageTitle(), "", getPageTitle(), TrackingKeys.spglFindMp4);
        }

        if (!durationFilterEnabled && durationFilterCheckBox.isChecked()) {
            QosReporter.getInstance().postItemClick(getPageTitle(), "", getPageTitle(), TrackingKeys.spglFindFLV);
        }

        // Nothing is changed
        if (videoFilterCheckBox.isChecked() == sizeFilterEnabled && (!sizeFilterEnabled || StringUtil.isEqual(String.valueOf(videoSizeLimit), sizeEditText.getText().toString()))
                && durationFilterCheckBox.isChecked() == durationFilterEnabled && (!durationFilterEnabled || StringUtil.isEqual(String.valueOf(durationLimit), durationEditText.getText().toString()))
                && hiddenFilterCheckBox.isChecked() == displayHidden) {

            // Nothing in the filters changed, but a differing count of loaded versus stored cards
            // means cards were deleted or saved. Result 49 reports this case only.
            // hidedItems is null until loading finishes, when no card can have changed. Stored
            // cards are counted once per full directory, as when loading.
            if (hidedItems != null) {
                // Example: three cards were loaded and one was toggled, which deleted it, so the
                // database holds two directories; 3 differs from 2 and the result is 49. Toggling
                // it back saves it again and the counts match.
                int showedSize = CollectionUtils.size(hidedItems);
                Set<String> storedDirs = new TreeSet<>();
                List<CardData> storedCards = FileDbManager.getInstance().queryVideoCards();
                // A null query result counts as zero stored directories.
                if (storedCards != null) for (CardData cardData : storedCards) {
                    storedDirs.add(cardData.getFullDirectory());
                }
                int restoredSize = storedDirs.size();
                if (showedSize != restoredSize) {
                    // hidden card list changed
                    setResult(49);
                }
            }

            super.onBackPressed();
            return;
        }

        // Reached only when some filter differs from its saved value; every current filter state
        // is written, not just the changed ones.
        AppPreferences.getInstance().setFileFilterVideoSizeOn(videoFilterCheckBox.isChecked());
        // The limit is written only when the filter is checked and the field holds text;
        // unchecking keeps the previously stored limit.
        if (videoFilterCheckBox.isChecked() && sizeEditText.getText().length() > 0) {
            AppPreferences.getInstance().setFileFilterVideoSize(Integer.valueOf(sizeEditText.getText().toString()));
        }

        AppPreferences.getInstance().setFileFilterVideoDurationOn(durationFilterCheckBox.isChecked());
        if (durationFilterCheckBox.isChecked() && durationEditText.getText().length() > 0) {
            AppPreferences.getInstance().setFileFilterVideoDuration(Integer.valueOf(durationEditText.getText().toString()));
        }

        AppPreferences.getInstance().setFileFilterDisplayHiddenFileOn(hiddenFilterCheckBox.isChecked());
        this.displayHidden = hiddenFilterCheckBox.isChecked();
        // Also updates the static FilesBrowser.showHidden flag so that it matches the new setting.
        FilesBrowser.showHidden = displayHidden;

        // filter settings changed
        setResult(48);
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        QosReporter.getInstance().postPlayerStart(TrackingKeys.spgl, TrackingKeys.spgl, "", "");
        super.onStart();
    }

    @Override
    protected void onPause() {
        PrefsHolder.getInstance().setS2(TrackingKeys.spgl);
        PrefsHolder.getInstance().setS3(TrackingKeys.spgl);
        QosReporter.getInstance().postTimeQos(TrackingKeys.spgl, "");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the stored video cards off the main thread and passes them to the activity, if it
     * still exists.
     */
    static class LoadFilterItemsTask extends AsyncTask<Void, Void, List<CardData>> {
        WeakReference<FileScanFilterActivity> activityRef;

        public LoadFilterItemsTask(WeakReference<FileScanFilterActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<CardData> doInBackground(Void... voids) {
            Set<String> set = new TreeSet<>();
            List<CardData> dataList = new ArrayList<>();
            // Keeps the first card seen for each full directory and drops later ones with the same
            // directory.
            for (CardData cardData : FileDbManager.getInstance().queryVideoCards()) {
                if (!set.contains(cardData.getFullDirectory())) {
                    set.add(cardData.getFullDirectory());
                    dataList.add(cardData);
                }
            }

            return dataList;
        }

        @Override
        protected void onPostExecute(List<CardData> result) {
            showItems(result);
        }

        protected void showItems(List<CardData> result) {
            // AsyncTask's own onPostExecute does nothing, so this call has no effect.
            super.onPostExecute(result);
            FileScanFilterActivity activity = activityRef.get();
            if (activity != null) {
                // The field is set first because setupHiddenList reads hidedItems.
                activity.hidedItems = result;
                activity.setupHiddenList();
            }
        }
    }
}
