/*
 * Lets the user copy or share the saved web marks as plain text. onCreateView sizes the dialog to
 * the screen, binds the views and calls loadWebsites, which reads all web marks from FileDbManager
 * and fills the editable box with one name:value line per mark. The user may edit that text before
 * acting. Copy puts whatever is in the box on the clipboard, while share first checks that the box
 * holds at least one URL-like substring and then builds a chooser of plain-text send targets. Both
 * actions read the current box contents, not the list loaded from the database.
 */
package com.iqiyi.amoeba.website;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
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
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.wlanplay.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class ExportWebsitesDialog extends DialogFragment {

    private AppCompatTextView titleView;
    private AppCompatEditText contentEdit;
    private AppCompatTextView cancelView;
    private AppCompatTextView copyView;
    private AppCompatTextView shareView;
    private ProgressBar progressBar;

    /**
     * Kept from loadWebsites; copy and share read the edit box instead of this list.
     */
    private List<ItemInfo> websites;
    /**
     * Accumulated text of all marks; stays null when the database returns no marks.
     */
    private String content;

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
        // Must run before the dialog window receives its content, which DialogFragment sets after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Full screen width and height with a transparent window background, so only the inflated
        // layout's own background shows.
        windowParams.width = ScreenUtil.getScreenWidth(getContext());
        windowParams.height = ScreenUtil.getScreenHeight(getContext());
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.layout_export_websites_dialog, container, false);

        bindViews(view);
        // Needs bindViews first, because it writes into contentEdit and progressBar.
        loadWebsites();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    private void bindViews(View view) {
        titleView = (AppCompatTextView) view.findViewById(R.id.tv_title);
        contentEdit = (AppCompatEditText) view.findViewById(R.id.et_container);
        cancelView = (AppCompatTextView) view.findViewById(R.id.tv_cancel);
        copyView = (AppCompatTextView) view.findViewById(R.id.tv_copy);
        shareView = (AppCompatTextView) view.findViewById(R.id.tv_share);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEdit.setEnabled(false);
                dismiss();
            }
        });

        // Shows the soft keyboard when the box gains focus and hides it, using the activity's
        // decor-view token, when focus leaves.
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

        // Method references keep the click handling in copyWebsites and shareWebsites; the View
        // argument is ignored.
        copyView.setOnClickListener(this::copyWebsites);
        shareView.setOnClickListener(this::shareWebsites);
    }

    private void copyWebsites(View view) {
        // The event is posted even when the box is empty and nothing gets copied.
        QosReporter.getInstance().postSiteImportExport("copy");
        copyToClipboard();
    }

    private void copyToClipboard() {
        if (contentEdit != null) {
            String content = contentEdit.getText().toString();
            // Empty text is skipped silently, with no toast.
            if (!TextUtils.isEmpty(content)) {
                ClipboardUtil.copyText(getContext(), content);
                ToastUtil.showShortToast(getContext(), getString(R.string.tip_copy_sites_to_clipboard_success));
            }
        }
    }

    private void shareWebsites(View view) {
        // A failed check only shows a toast and keeps the dialog open so the user can edit the
        // text.
        if (hasValidUrl()) {
            QosReporter.getInstance().postSiteImportExport("share");
            contentEdit.setEnabled(false);
            PackageManager pm = getActivity().getPackageManager();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // Lists every activity that accepts an ACTION_SEND of text/plain; the StoragePaths
            // result replaces it only when non-null and non-empty, so an empty filter result falls
            // back to all targets.
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(share, 0);
            List<LabeledIntent> viewInfoList = new ArrayList<>();

            // The same prompt-plus-text string serves as both the shared EXTRA_TEXT and the
            // chooser title.
            String title = getString(R.string.tip_copy_and_share_websites) + contentEdit.getText().toString();

            List<ResolveInfo> shareFilterList = StoragePaths.filterShareTargets(resolveInfos);

            if (shareFilterList != null && shareFilterList.size() > 0) {
                resolveInfos = shareFilterList;
            }

            if (!resolveInfos.isEmpty()) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    // Each target gets its own explicit intent, so the chooser shows exactly the
                    // kept entries with their own labels and icons.
                    Intent targetIntent = new Intent(Intent.ACTION_SEND);
                    targetIntent.setComponent(new ComponentName(activityInfo.packageName,
                            resolveInfo.activityInfo.name));
                    targetIntent.setType("text/plain");
                    AlogLogger.error("ExportWebsitesDialog","packageName: " + activityInfo.packageName);
                    // Skip this app itself and bluetooth targets
                    if (!activityInfo.packageName.toLowerCase().contains("amoeba") && !activityInfo.name.toLowerCase().contains("amoeba") &&
                            !activityInfo.packageName.contains("bluetooth") && !activityInfo.name.contains("bluetooth")) {
                        // Reached only when neither name contains "amoeba" in any letter case nor
                        // "bluetooth" in lower case.
                        targetIntent.putExtra(Intent.EXTRA_TEXT, title);
                        targetIntent.setPackage(activityInfo.packageName);
                        viewInfoList.add(new LabeledIntent(targetIntent, activityInfo.packageName,
                                resolveInfo.loadLabel(pm), resolveInfo.icon));
                    }
                }

                if (viewInfoList.size() != 0) {
                    // The first labeled intent becomes the chooser's main target and the rest go
                    // in EXTRA_INITIAL_INTENTS; with targets A, B and C the chooser wraps A and
                    // adds B and C as extra entries.
                    Intent chooserIntent = Intent.createChooser(viewInfoList.remove(0), title);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, viewInfoList.toArray(new LabeledIntent[viewInfoList.size()]));
                    startActivity(chooserIntent);
                }
            }

            // Runs after a passed check even when no target survived the filter and no chooser was
            // started.
            dismiss();
        } else {
            ToastUtil.showShortToast(getContext(), getString(R.string.webmark_url_nok));
        }
    }

    private void loadWebsites() {
        progressBar.setVisibility(View.VISIBLE);
        websites = FileDbManager.getInstance().queryWebMarks();
        if (websites != null && websites.size() > 0) {
            content = "";
            // Null entries are skipped; each other mark adds "displayName:title" plus a newline,
            // so two marks give two lines, each ending in a newline.
            for (int i = 0; i < websites.size(); i++) {
                ItemInfo itemInfo = websites.get(i);
                if (itemInfo != null) {
                    String siteItem = itemInfo.getDisplayName() + ":"
                            + itemInfo.getTitle() + "\n";

                    content += siteItem;
                }
            }
        }
        contentEdit.setText(content);

        progressBar.setVisibility(View.GONE);
    }

    private boolean hasValidUrl(){

        String content = contentEdit.getText().toString();
        if(TextUtils.isEmpty(content)) {
            return false;
        }else {
            // find returns the first URL-like substring anywhere in the text, so one matching line
            // among several non-matching ones is enough to pass.
            Matcher m = Patterns.WEB_URL.matcher(content);
            String urlStr = null;
            if (m.find()) {
                urlStr = m.group(0);
            }else {
                urlStr = null;
            }

            return !TextUtils.isEmpty(urlStr);
        }
    }
}
