/*
 * A message dialog configured through chained setters before it is shown. onCreateDialog strips
 * the window title and background, and onCreateView inflates the layout and binds the stored
 * values to whatever views it finds. Clicking a button dismisses the dialog and then runs that
 * button's callback; back or an outside touch runs the cancel callback instead.
 */
package com.iqiyi.amoeba.common.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.iqiyi.wlanplay.R;

/**
 * The app's message dialog: title, message, optional icon, a positive and a negative button and
 * a cancel callback, set builder-style and shown with show(fragmentManager, tag). Subclasses may
 * use another layout (getLayoutRes) holding the same views.
 */
public class AmobaDialog extends DialogFragment {

    /**
     * A single callback type serves the positive button, the negative button and cancel alike;
     * onPositivePressed is simply its one method.
     */
    public interface Callback {
        void onPositivePressed();
    }

    private CharSequence title;
    private CharSequence message;
    private int iconRes;
    private String positiveText;
    private String negativeText;
    private Callback positiveCallback;
    private Callback negativeCallback;
    private Callback cancelCallback;
    /**
     * Kept so that a state set before the view exists is applied when the view is created.
     */
    private boolean positiveEnabled = true;
    /**
     * Held after inflation so setPositiveEnabled can change the live button; null until
     * onCreateView runs.
     */
    private TextView positiveView;

    /**
     * These setters only store values, which onCreateView reads, so calls made after the dialog is
     * shown have no effect on it.
     */
    public AmobaDialog setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public AmobaDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public AmobaDialog setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public AmobaDialog setPositiveButton(String text, Callback callback) {
        this.positiveText = text;
        this.positiveCallback = callback;
        return this;
    }

    public AmobaDialog setNegativeButton(String text, Callback callback) {
        this.negativeText = text;
        this.negativeCallback = callback;
        return this;
    }

    /** Called when the dialog is cancelled by back or a touch outside. */
    public AmobaDialog setCancelListener(Callback callback) {
        this.cancelCallback = callback;
        return this;
    }

    /**
     * The only setter that also updates an already created view.
     */
    public void setPositiveEnabled(boolean enabled) {
        positiveEnabled = enabled;
        if (positiveView != null) {
            positiveView.setEnabled(enabled);
        }
    }

    int getLayoutRes() {
        return R.layout.layout_amoba_dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the platform title bar; the layout draws its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own background and shape show
            // instead of the default frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view below is looked up by id and may be missing from a subclass layout; every use
        // is null-checked, so such a view is simply skipped.
        View view = inflater.inflate(getLayoutRes(), container, false);
        TextView titleView = view.findViewById(R.id.title);
        TextView messageView = view.findViewById(R.id.content);
        ImageView iconView = view.findViewById(R.id.icon);
        positiveView = view.findViewById(R.id.ensure);
        TextView negativeView = view.findViewById(R.id.cancel);

        bindText(titleView, title);
        bindText(messageView, message);
        if (iconView != null) {
            // An iconRes of 0, the default, means no icon and hides the view.
            iconView.setVisibility(iconRes != 0 ? View.VISIBLE : View.GONE);
            if (iconRes != 0) {
                iconView.setImageResource(iconRes);
            }
        }
        if (positiveView != null) {
            bindText(positiveView, positiveText);
            positiveView.setEnabled(positiveEnabled);
            positiveView.setOnClickListener(v -> onButtonClick(positiveCallback));
        }
        if (negativeView != null) {
            bindText(negativeView, negativeText);
            negativeView.setOnClickListener(v -> onButtonClick(negativeCallback));
        }
        return view;
    }

    private static void bindText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        // Null or empty text hides the view, so an unset title, message or button label takes no
        // space.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setText(text);
    }

    private void onButtonClick(Callback callback) {
        // Dismisses first, allowing state loss so a click after the host saved its state does not
        // throw, then runs the callback.
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onPositivePressed();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Reached only on back or an outside touch; the button clicks dismiss rather than cancel,
        // so they never trigger the cancel callback.
        super.onCancel(dialog);
        if (cancelCallback != null) {
            cancelCallback.onPositivePressed();
        }
    }
}
