package com.iqiyi.amoeba.encryptionlist;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input of the vault's numeric password: digits only, hidden, at most {@link #getTextLength()} of
 * them. Every change is reported with the whole text entered so far.
 */
public class PasswordEditText extends EditText {
    private static final int TEXT_LENGTH = 6;

    private OnTextChangeListener listener;

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    public PasswordEditText(Context context) {
        this(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(TEXT_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onTextChange(s.toString());
                }
            }
        });
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.listener = listener;
    }

    public void clearText() {
        setText("");
    }

    /**
     * The number of digits a complete password has.
     */
    public int getTextLength() {
        return TEXT_LENGTH;
    }
}
