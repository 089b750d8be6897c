/*
 * Shows a dialog for entering a bookmark name and URL, prefilled from the "url" and "name"
 * arguments that newInstance stores. Every edit in either field runs validateInput, which shows a
 * tip for the first failing check. The confirm button runs the same check again and passes the two
 * texts to the listener only when it finds no problem. Callbacks arrive only if setListener was
 * called; without a listener, the buttons still report clicks to QosReporter and close the dialog.
 */
package com.iqiyi.amoeba.ui.home.download;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.wlanplay.R;

public class AddWebmarkDialog extends DialogFragment {

  private EditText nameEdit;
  private EditText urlEdit;
  private TextView tipText;
  private Listener listener;

  @SuppressLint("ValidFragment")
  public AddWebmarkDialog() {
  }

  /**
   * Both values are stored in the fragment arguments rather than in fields, so onCreateView reads
   * them again each time it builds the view.
   */
  public static AddWebmarkDialog newInstance(String url, String name) {
    AddWebmarkDialog dialog = new AddWebmarkDialog();
    Bundle args = new Bundle();
    args.putString("url", url);
    args.putString("name", name);
    dialog.setArguments(args);
    return dialog;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    // A fully transparent window background, so only the inflated layout's own drawable is
    // visible.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
    final View view = inflater.inflate(R.layout.dialog_add_webmark, container, false);
    nameEdit = view.findViewById(R.id.name);
    urlEdit = view.findViewById(R.id.url);
    tipText = view.findViewById(R.id.tip_text);

    if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("url"))) {
      urlEdit.setText(getArguments().getString("url"));
    }

    tipText = view.findViewById(R.id.tip_text);

    // These defaulted reads overwrite the earlier url assignment, so a missing or null value
    // becomes an empty field rather than "null".
    if (getArguments() != null) {
      urlEdit.setText(getArguments().getString("url", ""));
      nameEdit.setText(getArguments().getString("name", ""));
    }
    // Focus starts on the name field, and all of its text is selected, so typing replaces a
    // prefilled name.
    nameEdit.requestFocus();
    nameEdit.setSelectAllOnFocus(true);

    // One watcher serves both fields, so the tip updates as soon as either field changes.
    urlEdit.addTextChangedListener(textWatcher);
    nameEdit.addTextChangedListener(textWatcher);

    view.findViewById(R.id.cancel).setOnClickListener(v -> onCancelClick(v));
    view.findViewById(R.id.ensure).setOnClickListener(v -> onEnsureClick(v));

    getDialog().setCanceledOnTouchOutside(true);

    return view;
  }

  private void onCancelClick(View view) {
    if (listener != null) {
      listener.onCancel();
    }
    QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyXz, "", TrackingKeys.xztjsc, TrackingKeys.downloadColloectCancel);
    getDialog().dismiss();
  }

  private void onEnsureClick(View view) {
    // The click is reported before validation, so it is counted even when the input is rejected
    // and the dialog stays open.
    QosReporter.getInstance().postItemClick(TrackingKeys.rpageSyXz, "", TrackingKeys.xztjsc, TrackingKeys.downloadColloectConfirm);
    // validateInput returns true when something is wrong. The early return keeps the dialog open
    // with the tip showing.
    if (validateInput()) {
      return;
    }
    if (listener != null) {
      listener.onConfirm(nameEdit.getText().toString(), urlEdit.getText().toString());
    }
    // dismiss() below also calls listener.onCancel, so a successful confirm is followed by onCancel as
    // well.
    dismiss();
  }


  /**
   * Every path through here notifies onCancel after super.dismiss(), whether the dialog was cancelled or
   * confirmed.
   */
  @Override
  public void dismiss() {
    super.dismiss();
    if (listener != null) {
      listener.onCancel();
    }
  }


  TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      validateInput();
    }
  };

  /**
   * Checks run in this order: name, then URL presence, then URL form. Only the first failure sets
   * the tip, but all three decide the result. Example: name "News" and URL "abc" that
   * StringUtil.isUrl rejects gives nameIsEmpty false, urlIsEmpty false and isUrl true, so the tip
   * shows webmark_url_nok and the method returns true.
   */
  private boolean validateInput() {
    boolean nameIsEmpty = TextUtils.isEmpty(nameEdit.getText().toString());
    boolean urlIsEmpty = TextUtils.isEmpty(urlEdit.getText().toString());
    // isUrl holds the negated result, so it is true when the text is not accepted as a URL.
    boolean isUrl = !StringUtil.isUrl(urlEdit.getText().toString());
    tipText.setVisibility((nameIsEmpty || urlIsEmpty || isUrl) ? View.VISIBLE : View.GONE);
    if (nameIsEmpty) {
      tipText.setText(R.string.webmark_name_not_null);
    } else if (urlIsEmpty) {
      tipText.setText(R.string.webmark_url_not_null);
    } else if (isUrl) {
      tipText.setText(R.string.webmark_url_nok);

    }
    return nameIsEmpty || urlIsEmpty || isUrl;

  }

  /**
   * Adds the fragment with a plain commit and no back stack entry. FragmentTransaction.commit
   * throws if it is called after the host has saved its state.
   */
  @Override
  public void show(FragmentManager manager, String tag) {
    FragmentTransaction transaction = manager.beginTransaction();
    transaction.add(this, tag);

    transaction.commit();
  }

  public interface Listener {
    void onCancel();

    /**
     * The second argument carries the URL text from urlEdit.
     */
    void onConfirm(String name, String path);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }
}
