/*
 * A confirmation dialog that supplies its own layout and reports whether the user ticked its
 * repeat checkbox.
 */
package com.iqiyi.amoeba.common.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.iqiyi.amoeba.common.R;

public class EncryptDialog extends AmobaDialog {
    CheckBox repeatCheckBox;
    /**
     * Valid only after onCreateView has run; before that the field is null.
     */
    public boolean isRepeatChecked() {
        return repeatCheckBox.isChecked();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The id must exist in the view that the parent returns, or the field stays null.
        repeatCheckBox = view.findViewById(R.id.cb_repeat_tip);
        return view;
    }

    @Override
    int getLayoutRes() {
        return R.layout.layout_ensure_encrypt_dialog;
    }
}
