/*
 * Binds permission rows with SimpleAdapter and adds two click targets to each row: the status text
 * opens a system settings screen for a result, and the detail text opens PrivacyDetailActivity for
 * that row. Settings screens are started with request code 162.
 * PrivacySettingsActivity.onActivityResult watches for that code and reloads the rows when the
 * user comes back.
 */
package com.iqiyi.amoeba.privacysetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.wlanplay.R;

import java.util.List;
import java.util.Map;

public class PermissionAdapter extends SimpleAdapter {
    /**
     * Kept apart from the context because startActivityForResult needs an Activity, and the result
     * is delivered back to that activity.
     */
    private Activity activity;
    public PermissionAdapter(Activity activity, Context context, List<? extends Map<String, ?>> data, @LayoutRes int resource, String[] from, @IdRes int[] to) {
        super(context, data, resource, from, to);
        this.activity = activity;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView title = (TextView)view.findViewById(R.id.permission_status);
        TextView detailView = (TextView)view.findViewById(R.id.privacy_detail);
        // Listeners are set again on every call, recycled views included, so each click reports
        // the position the row shows now.
        title.setOnClickListener((view1) -> onStatusClick(position, view1));
        detailView.setOnClickListener((view1) -> onDetailClick(position, view1));
        return view;
    }

    /**
     * Position 2 opens the location source settings. Position 10 opens the app details screen of a
     * fixed other package. Every other position opens this app's own details screen. All three use
     * request code 162.
     */
    private void onStatusClick(int position, View view) {
        AlogLogger.debug("AMB_SET_PrivacySimpleAdapter", "status " + position);
        if (position==2){
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, 162); //此为设置完成后返回到获取界面
        } else if (position==10){
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", "com.huawei.hwid", null);
            intent.setData(uri);
            activity.startActivityForResult(intent, 162);//此为设置完成后返回到获取界面
        }else{
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, 162);//此为设置完成后返回到获取界面
        }
    }

    private void onDetailClick(int position, View view) {
        AlogLogger.debug("AMB_SET_PrivacySimpleAdapter", "detail " + position);
        Intent intent = new Intent(activity, PrivacyDetailActivity.class);
        // PrivacyDetailActivity reads this index, with 0 as its default, to pick the title and the
        // detail asset.
        intent.putExtra("com.wlanplay.privacy.index", position);
        activity.startActivity(intent);
    }
}
