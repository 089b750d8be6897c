/*
 * Shows one permission's description. The index from the privacy_fragment argument picks an asset
 * path from privacy_permission_detail. That asset is read, parsed as HTML and put into the
 * privacy_content text view, with PrivacyLinkMovementMethod handling taps on links.
 */
package com.iqiyi.amoeba.privacysetting;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.StreamUtils;
import com.iqiyi.amoeba.privacy.PrivacyLinkMovementMethod;
import com.iqiyi.wlanplay.R;

import java.io.IOException;
import java.io.InputStream;

public class PrivacyDetailFragment extends BaseFragment {
    private int privacyIndex;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments privacyIndex stays 0, so the first entry is shown.
            privacyIndex =args.getInt("privacy_fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=super.onCreateView(inflater,container,savedInstanceState);
        TextView privacyInstruction = (TextView) view.findViewById(R.id.privacy_content);
        String[] privacyList;
        // With no attached activity there are no resources or assets to read, so the view is
        // returned without text.
        if (getActivity() != null) {
            privacyList = getActivity().getResources().
                    getStringArray(R.array.privacy_permission_detail);
        }else{
            return view;
        }
        try {
            // Each entry of privacy_permission_detail is an asset path. An index past its end
            // throws ArrayIndexOutOfBoundsException, which the IOException catch below does not
            // handle.
            InputStream asset = getActivity().getAssets().open(privacyList[privacyIndex]);
            String privacyText = StreamUtils.readStream(asset);
            // From API 24 the flag-taking fromHtml is used; older releases only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                privacyInstruction.setText(Html.fromHtml(privacyText, Html.FROM_HTML_MODE_COMPACT));
            } else {
                privacyInstruction.setText(Html.fromHtml(privacyText));
            }
            privacyInstruction.setMovementMethod(PrivacyLinkMovementMethod.create(getActivity()));
        } catch (IOException e) {
            // A missing or unreadable asset leaves the text view as the layout set it.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_privacy_detail;
    }
}
