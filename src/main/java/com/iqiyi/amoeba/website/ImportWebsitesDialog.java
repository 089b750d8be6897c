/*
 * Turns pasted or typed text into saved web marks. onCreateView sizes the dialog to the screen,
 * binds the views, requests focus and shows the keyboard after a short delay, then prefills the
 * box from the "website_content" argument if present. Pressing import splits the text in hasLines,
 * then importLines parses each "name:url" line, saves those whose URL passes StringUtil.isUrl and
 * is not already pending in FileDbManager, and counts them. When at least one was saved, the host
 * HomeActivity's web tab is refreshed and a toast shows the count.
 */
package com.iqiyi.amoeba.website;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.iqiyi.amoeba.common.data.ItemInfo;
import com.iqiyi.amoeba.common.database.greendao.db.FileDbManager;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.util.ClipboardUtil;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.amoeba.ui.home.HomeActivity;
import com.iqiyi.amoeba.ui.home.download.DownloadTabFragment;
import com.iqiyi.wlanplay.R;

public class ImportWebsitesDialog extends DialogFragment {

    private AppCompatEditText contentEdit;
    private AppCompatTextView cancelView;
    private AppCompatTextView importView;
    private AppCompatTextView pasteView;
    private ProgressBar progressBar;
    /**
     * Filled by hasLines and read by importLines, so hasLines must run first; holds the last split
     * of the edit box.
     */
    private String[] lines;
    /**
     * Reset to zero at the start of each import and incremented once per saved line.
     */
    private short importedCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Has to come before the dialog receives its content view, which DialogFragment sets after
        // onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = ScreenUtil.getScreenWidth(getContext());
        windowParams.height = ScreenUtil.getScreenHeight(getContext());
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.layout_import_websites_dialog, container, false);

        bindViews(view);
        prefillContent();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    private void bindViews(View view) {
        contentEdit = (AppCompatEditText) view.findViewById(R.id.et_container);
        cancelView = (AppCompatTextView) view.findViewById(R.id.tv_cancel);
        importView = (AppCompatTextView) view.findViewById(R.id.tv_import);
        pasteView = (AppCompatTextView) view.findViewById(R.id.tv_paste);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEdit.setEnabled(false);
                dismiss();
            }
        });

        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (hasFocus) {
                        imm.showSoftInput(contentEdit, 0);
                    } else {
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView()
                                .getWindowToken(), 0);
                    }
                }
            }
        });

        // The immediate focus may arrive before the window is shown, so focusInputDelayed asks for
        // the keyboard again 100 ms later.
        contentEdit.requestFocus();
        focusInputDelayed();

        pasteView.setOnClickListener(this::pasteFromClipboard);
        importView.setOnClickListener(this::importSites);
    }

    private void pasteFromClipboard(View view) {
        String clipboardContent = ClipboardUtil.getClipboardText(getContext());
        if (!TextUtils.isEmpty(clipboardContent)) {
            // Replaces, rather than appends to, whatever is already in the box.
            contentEdit.setText(clipboardContent);
        } else {
            ToastUtil.showShortToast(getContext(), getString(R.string.tip_clipboard_is_empty));
        }
    }

    private void importSites(View view) {
        // Besides the check, hasLines stores the split lines that importLines reads next.
        if (hasLines()) {
            progressBar.setVisibility(View.VISIBLE);
            // Import runs synchronously on the main thread; the dialog is dismissed right after,
            // whether or not any line was saved.
            importLines();
            QosReporter.getInstance().postSiteImportExport("import");
            progressBar.setVisibility(View.GONE);
            dismiss();
        } else {
            ToastUtil.showShortToast(getContext(), getString(R.string.tip_input_valid_website));
        }
    }

    private void prefillContent() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String content = arguments.getString("website_content");
            // An absent or empty argument leaves the box as it is.
            if (!TextUtils.isEmpty(content)) {
                contentEdit.setText(content);
            }
        }
    }

    private void focusInputDelayed() {
        new Handler().postDelayed(() -> {
            // Skips the keyboard if the fragment was detached during the 100 ms delay.
            if (getActivity() != null) {
                showKeyboard();
            }
        }, 100);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(contentEdit, 0);
    }

    private boolean hasLines() {
        String content = contentEdit.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            // Carriage returns become newlines so "\r" and "\n" endings split alike; "\r\n" yields
            // an extra empty line, which importLine skips.
            String clipboardFilter = content.replace("\r", "\n");
            lines = clipboardFilter.split("\n");
            // split drops trailing empty strings, so text made only of line breaks gives a
            // zero-length array and counts as no input.
            if (lines != null && lines.length > 0) {
                return true;
            }
        }

        return false;
    }

    private void importLines() {
        if (lines != null) {
            int lineCount = lines.length;
            importedCount = 0;
            for (int i = 0; i < lineCount; i++) {
                importLine(lines[i]);
            }

            // Nothing is refreshed or announced when no line was saved, for example when every URL
            // already exists.
            if (importedCount > 0) {
                refreshHomeList();
                ToastUtil.showShortToast(getContext(), getContext().getString(R.string.tip_import_more_sites_success, "" + importedCount));
            }
        }
    }

    // Each line is "name:url"; a full-width colon is accepted as separator too
    private void importLine(String line) {
        if (!TextUtils.isEmpty(line)) {
            String filter = line.replace("：", ":");
            int colon = filter.indexOf(":");
            if (-1 != colon) {
                String title = filter.substring(0, colon);
                String url = filter.substring(colon + 1);
                // Both parts are trimmed, so spaces around the colon do not reach the saved mark.
                if (!TextUtils.isEmpty(title)) {
                    title = title.trim();
                }
                if (!TextUtils.isEmpty(url)) {
                    url = url.trim();
                }

                AlogLogger.error("ImportWebsitesDialog", "saveSingleSite name: " + title
                        + "; path: " + url);
                // Lines whose URL fails the check, or which FileDbManager already reports as
                // pending, are dropped without notice.
                if (StringUtil.isUrl(url)
                        && !FileDbManager.getInstance().hasPendingWebMark(url)) {
                    ItemInfo itemInfo = new ItemInfo(title, url, 100, "", R.drawable.ic_webmark_default);
                    FileDbManager.getInstance().saveWebMark(itemInfo);
                    importedCount++;
                }
            }
        }
    }

    private void refreshHomeList() {
        // Requires the dialog to be hosted by HomeActivity, otherwise the cast throws; a null
        // activity after detaching is skipped.
        HomeActivity homeActivity = (HomeActivity) getActivity();
        if (homeActivity != null) {
            DownloadTabFragment downloadFragment = homeActivity.getDownloadFragment();
            // Either fragment may be absent, in which case the marks are saved but no list is
            // refreshed.
            if (downloadFragment != null && downloadFragment.webTabFragment != null) {
                downloadFragment.webTabFragment.refreshWebmarks();
            }
        }
    }
}
