/*
 * Shows a title-less dialog on a transparent window with a tip message and a confirm button that
 * dismisses it. newInstance stores the text in the arguments bundle, onCreate reads it back, and
 * onCreateView sets it on the inflated layout. show commits with state loss allowed, so it can be
 * called after the host has saved its state.
 */
package com.iqiyi.amoeba.common.scanning;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.common.ui.BaseDialogFragment;

public class TipDialogFragment extends BaseDialogFragment {

    /**
     * Stays null when the fragment is created without newInstance, leaving the message empty.
     */
    private String tipText;

    public static TipDialogFragment newInstance(String str) {
        TipDialogFragment dialogFragment = new TipDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("extra_tip_string", str);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            tipText = getArguments().getString("extra_tip_string");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The transparent drawable replaces the default window frame so only the layout's own
        // background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with the window as parent and the window sized to the root, so the layout's width is kept.
        View view = inflater.inflate(R.layout.dialog_splash_ok, (ViewGroup) getDialog().getWindow().getDecorView(), false);
        getDialog().getWindow().setLayout(view.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) view.findViewById(R.id.warnmessage)).setText(tipText);
        TextView tvConfirm = (TextView) view.findViewById(R.id.splash_dialog_button);
        tvConfirm.setText(R.string.confirm_ok);
        tvConfirm.setOnClickListener(this::onConfirmClick);
        return view;
    }

    private void onConfirmClick(View view) {
        getDialog().dismiss();
    }

    @Override
    public String getPageTag() {
        // Returns null; the dialog gives no page tag or name to its base class.
        return null;
    }

    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public void show(FragmentManager fragmentManager, String str) {
        // Adds the fragment by tag in its own transaction, and commitAllowingStateLoss avoids the
        // exception a plain commit throws after onSaveInstanceState, at the cost that the add may
        // be lost if state is restored.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, str);
        ft.commitAllowingStateLoss();
    }
}
