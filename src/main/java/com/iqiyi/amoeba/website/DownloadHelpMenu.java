/*
 * Shows a small drop-down menu with a guide entry, site import and export entries and a download
 * settings entry, all routed through one click handler. The constructor inflates the layout, wires
 * each entry to this popup's onClick and hides the import/export row unless ConfigUtil reports
 * that feature as open. showBelow anchors the popup under a given view, and onClick runs the
 * chosen action and then dismisses the menu. The context must be an AppCompatActivity for the
 * import and export entries, because their dialogs are shown on its support fragment manager.
 */
package com.iqiyi.amoeba.website;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.stats.PrefsHolder;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.ScreenUtil;
import com.iqiyi.amoeba.setting.DownloadSettingActivity;
import com.iqiyi.wlanplay.R;

public class DownloadHelpMenu extends PopupWindow implements View.OnClickListener {

    private Context context;
    private View guideView;
    private View importSitesView;
    private View exportSitesView;
    private View settingView;
    private View importExportLayout;
    /**
     * Caller-supplied handler that receives only the guide entry's click; the other entries are
     * handled inside this popup.
     */
    View.OnClickListener clickListener;

    public DownloadHelpMenu(Context context, View.OnClickListener clickListener) {
        super(context);

        this.context = context;
        this.clickListener = clickListener;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_popup_download_help_menu, null);

        int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        int w = ViewGroup.LayoutParams.WRAP_CONTENT;

        setHeight(h);
        setWidth(w);

        // Focusable plus outside-touchable lets a tap outside the menu or the back key close it
        // instead of reaching the screen below.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        setBackgroundDrawable(context.getResources().getDrawable(R.color.home_bg));
        setContentView(view);

        guideView = view.findViewById(R.id.newman_guide);
        guideView.setOnClickListener(this);
        importSitesView = view.findViewById(R.id.tv_import_sites);
        importSitesView.setOnClickListener(this);
        exportSitesView = view.findViewById(R.id.tv_export_sites);
        exportSitesView.setOnClickListener(this);
        settingView = view.findViewById(R.id.tv_download_setting);
        settingView.setOnClickListener(this);
        importExportLayout = view.findViewById(R.id.ll_import_or_export_site);
        // The row is removed with GONE rather than INVISIBLE, so the menu shrinks when the feature
        // is off.
        if (ConfigUtil.isSiteImportExportOpen()) {
            importExportLayout.setVisibility(View.VISIBLE);
        } else {
            importExportLayout.setVisibility(View.GONE);
        }
    }

    public void showBelow(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Negative offsets move the menu left and up from the anchor's bottom-left corner; at a
        // density of 2, 64dp and 8dp become 128px left and 16px up.
        int offsetX = -ScreenUtil.dipToPx(context, 64);
        int offsetY = -ScreenUtil.dipToPx(context, 8);

        showAsDropDown(v,offsetX,offsetY);
    }

    @Override
    public void onClick(View v) {
        if (v == guideView) {
            clickListener.onClick(v);
            PrefsHolder.getInstance().setS2(TrackingKeys.rpageSyXz);
            QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyXz,"",TrackingKeys.rpageSyXz,TrackingKeys.clickDownloadMenuHelp);
        } else if (v == importSitesView) {
            ImportWebsitesDialog dialog = new ImportWebsitesDialog();
            // The cast throws ClassCastException unless the popup was built with an
            // AppCompatActivity context.
            dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "ExportWebsitesDialog");
        } else if (v == exportSitesView) {
            ExportWebsitesDialog dialog = new ExportWebsitesDialog();
            dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "ExportWebsitesDialog");
        } else if(v == settingView) {
            Intent intent = new Intent(context, DownloadSettingActivity.class);
            context.startActivity(intent);
        }

        // Runs after every branch, including a view that matches none, so the menu closes after
        // any tap.
        dismiss();
    }
}
