/*
 * Shows a dialog where the user types or pastes a network media URL, checks it, and hands it to a
 * Callback2 listener for playback. onCreateView binds the views, loads up to five saved URLs into
 * history, wires the listeners and fills the input with the URL given to newInstance. The text
 * watcher replaces a URL found in pasted text with its Base64 form, and onEnsureClick decodes such
 * input before validating it. A valid URL is reported, pushed to the front of history, saved as a
 * "&&&"-joined string and passed to onPlay. The history list is shared by the drop-down popup, the
 * clear-history prompt and serialization.
 */
package com.iqiyi.amoeba.player.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.util.AmobaDialog;
import com.iqiyi.amoeba.common.util.ClipboardUtil;
import com.iqiyi.amoeba.common.util.EncryptUtil;
import com.iqiyi.amoeba.common.util.InputUtils;
import com.iqiyi.amoeba.player.R;
import com.iqiyi.amoeba.player.a.WebsiteAdapter;
import com.iqiyi.amoeba.player.text.TextHolder;
import com.iqiyi.amoeba.player.util.PlayerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ValidFragment")
public class HttpPlayDialog extends DialogFragment {

    /**
     * onPlay receives the URL only after the network and format checks pass; onClose is called
     * only from the cancel button, not from other ways the dialog closes.
     */
    public interface Callback2 {
        void onPlay(String url);
        void onClose();
    }

    private ImageView clearButton;
    private CheckBox dropDownCheck;
    private EditText urlInput;//输入框
    private TextView tipText;
    /**
     * Lets the first afterTextChanged call, normally caused by filling in originalUrl during
     * setup, skip the tip and clear-button updates.
     */
    boolean firstTextChange = true;
    /**
     * Starting URL from the arguments; the clear button stays hidden while the input still equals
     * it.
     */
    private String originalUrl;

    private Callback2 callback;
    /**
     * Past URLs, newest first and capped at five: loadHistory fills it, onEnsureClick adds to it,
     * clearHistory empties it and serializeHistory writes it out.
     */
    private List<TextHolder> history;


    public HttpPlayDialog() {
    }

    /**
     * Keeps the starting URL in the arguments Bundle under "website" so it survives fragment
     * recreation; onCreateView reads it back with the same key.
     */
    public static HttpPlayDialog newInstance(String originalUrl) {
        HttpPlayDialog fragment = new HttpPlayDialog();
        Bundle args = new Bundle();
        args.putString("website", originalUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Transparent window background and no title, so only the inflated layout is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.layout_http_play, container, false);
        bindViews(v);

        //加载History
        loadHistory();

        // Emptying the input runs the text watcher, which then hides this button again.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText("");
            }
        });

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable inputString) {
                // When extractUrl finds a web URL inside the text, the whole input is replaced
                // with that URL's Base64 form; setText runs this watcher again with the new text,
                // and onEnsureClick decodes it back before playing.
                String extracedUrl = extractUrl(inputString.toString());
                if (!TextUtils.isEmpty(extracedUrl)) {
                    String deCode = EncryptUtil.encodeBase64(extracedUrl);
                    urlInput.setText(deCode);
                }

                if (!firstTextChange) {
                    String strInput = urlInput.getText().toString();
                    // The tip, which opens the clear-history prompt, is visible only while history
                    // has entries.
                    if (history != null && history.size() > 0) {
                        tipText.setText(getString(R.string.clear_histroy_http));
                        tipText.setVisibility(View.VISIBLE);
                    } else {
                        tipText.setVisibility(View.INVISIBLE);
                    }

                    // The clear button hides when there is nothing typed by the user: empty input
                    // or the untouched starting URL.
                    if (strInput.equals(originalUrl) || TextUtils.isEmpty(strInput)) {
                        clearButton.setVisibility(View.INVISIBLE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }

                firstTextChange = false;
            }
        });

        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Applies the watcher's tip and clear-button rules when focus arrives, which
                // covers the case where no edit has happened yet.
                if (hasFocus) {
                    String strInput = urlInput.getText().toString();
                    if (history != null && history.size() > 0) {
                        tipText.setText(getString(R.string.clear_histroy_http));
                        tipText.setVisibility(View.VISIBLE);
                    } else {
                        tipText.setVisibility(View.INVISIBLE);
                    }

                    if (strInput.equals(originalUrl) || TextUtils.isEmpty(strInput)) {
                        clearButton.setVisibility(View.INVISIBLE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        tipText.setOnClickListener((clickView) -> {
            showClearHistoryDialog(clickView);
        });

        dropDownCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking opens the popup; the popup's dismiss listener unchecks the box so
                // the next tap opens it again.
                if (isChecked) {
                    showDropDown();
                }
            }
        });

        // Set after the listeners are attached, so this setText is the first change the watcher
        // sees; selectAll lets one paste overwrite it.
        originalUrl = getArguments().getCharSequence("website").toString();
        urlInput.setText(originalUrl);
        urlInput.selectAll();
        urlInput.setFocusable(true);
        urlInput.setFocusableInTouchMode(true);
        urlInput.requestFocus();

        //doing Popup Input Method
        Timer timer = new Timer();
        // Toggles the keyboard 300 ms later on the Timer's own thread; getContext returns null if
        // the fragment has detached in the meantime, and cancel ends the timer thread after this
        // single run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Context context = getContext();
                if (context != null) {
                    InputMethodManager inputManager =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                timer.cancel();
            }
        }, 300);

        v.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        v.findViewById(R.id.ensure).setOnClickListener(this::onEnsureClick);
        // Touches outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);
        // Every close path empties the clipboard: the onDismiss override, onCancelClick and the
        // dismiss() override.
        return v;
    }

    /**
     * Asks for confirmation through an AmobaDialog shown on the host activity's fragment manager;
     * only the positive button clears history.
     */
    private void showClearHistoryDialog(View clickView) {
        AmobaDialog d = new AmobaDialog();
        d.setMessage(getString(R.string.clear_histroy_http_ask))
                .setPositiveButton(getString(R.string.ensure), () -> {
                    clearHistory();
                }).setNegativeButton(getString(R.string.cancel), null).show(HttpPlayDialog.this.getActivity().getSupportFragmentManager(), "ClearHttpHistoryDialog");
    }

    /**
     * Empties only the in-memory list and shows a toast; storage changes when saveHttpHistory next
     * runs in onCancelClick or onEnsureClick. With no entries it returns without a toast.
     */
    private void clearHistory() {
        if (history != null && history.size() > 0) {
            history.clear();
        } else {
            return;
        }
        Toast toast = Toast.makeText(getContext(), getString(R.string.clear_histroy_done), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Notifies onClose, clears the clipboard and closes the dialog, then saves history so that a
     * clear done through the tip is persisted.
     */
    private void onCancelClick(View v) {
        if (callback != null) {
            callback.onClose();
        }
        //清空剪切板
        ClipboardUtil.copyText(getContext(), "");
        getDialog().dismiss();
        PlayerUtils.saveHttpHistory(serializeHistory(),getContext());
        //dismiss自身
        dismissAllowingStateLoss();
    }

    /**
     * Input that is not already a valid URL is treated as possible Base64 from the text watcher
     * and decoded, keeping the original text when decoding gives nothing. The network is checked
     * before the format, so offline input of any kind gets the no-network toast.
     */
    private void onEnsureClick(View v) {

        String url = urlInput.getText().toString();
        if (!isValidUrl(url)) {
            //可能解码
            String deCode = EncryptUtil.decodeBase64(url);
            if (!TextUtils.isEmpty(deCode)) {
                url = deCode;
            }
        }

        if (!isNetworkConnected()) {
            Toast toast = Toast.makeText(getContext(), getString(R.string.no_lan_tips), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        if (!isValidUrl(url)) {
            Toast toast = Toast.makeText(getContext(), getString(R.string.website_correct), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Reports the play with the final, possibly decoded URL.
        QosReporter.getInstance().postOnlinePlayShare("play", url);

        //添加到history
        if (history != null && !containsUrl(url)) {
            if (history.size() < 5) {
                history.add(0, new TextHolder(url));
            } else {
                history.add(0, new TextHolder(url));
                history = history.subList(0, 5);
            }
            //再次保存
            PlayerUtils.saveHttpHistory(serializeHistory(),getContext());
        }

        if (callback != null) {
            callback.onPlay(url);
        }
        // Goes through the dismiss override, so the clipboard is cleared on play as well.
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        //清空剪切板
        ClipboardUtil.copyText(getContext(), "");
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        //清空剪切板
        ClipboardUtil.copyText(getContext(), "");
        super.onDismiss(dialogInterface);
    }

    /**
     * Looks up the four views whose listeners onCreateView wires; called right after inflation.
     */
    private void bindViews(View v) {

        if (v == null) {
            return;
        }

        tipText = v.findViewById(R.id.tip_text);
        urlInput = v.findViewById(R.id.et_input_website);
        clearButton = (ImageView) v.findViewById(R.id.iv_clear_website);
        dropDownCheck = (CheckBox) v.findViewById(R.id.cb_website_drop_down);
    }

    /**
     * 加载存储的历史
     */
    private void loadHistory() {
        // Stored form is each entry followed by "&&&", as serializeHistory writes it. Example:
        // "a&&&b&&&" splits into "a" and "b" because String.split drops trailing empty pieces;
        // empty pieces are skipped and at most five entries are kept.
        history = new ArrayList<>();
        String storedHistory = PlayerUtils.loadHttpHistory(getContext());
        if (storedHistory != null && !TextUtils.isEmpty(storedHistory)) {
            String[] entries = storedHistory.split("&&&");
            int count = 0;
            for (String entry : entries) {
                if (entry != null && !TextUtils.isEmpty(entry)) {
                    entry = entry.replace("&&&", "");
                    history.add(new TextHolder(entry));
                    count++;
                    if (count >= 5) {
                        break;
                    }
                }
            }
        }
        AlogLogger.debug("AMB_PLAY_HttpPlayDialog", storedHistory);
    }

    /**
     * 序列化保存history
     */
    private String serializeHistory() {
        // Writes each non-empty entry followed by "&&&", up to five, in list order so the newest
        // stays first; a null or empty list gives an empty string. Example: [x, y] becomes
        // "x&&&y&&&".
        String serialized = "";
        if (history == null || history.size() <= 0) {
            return serialized;
        }
        int count = 0;
        for (TextHolder item : history) {
            if (item != null) {
                if (item.getText() != null && !TextUtils.isEmpty(item.getText())) {
                    serialized += item.getText() + "&&&";
                    count++;
                    if (count >= 5) {
                        break;
                    }
                }
            }
        }

        return serialized;
    }

    /**
     * Exact, case-sensitive match against the stored texts, so a repeated URL is not added to
     * history twice.
     */
    private boolean containsUrl(String inputUrl) {
        if (history == null || history.size() <= 0) {
            return false;
        }
        for (TextHolder item : history) {
            if (item != null) {
                if (item.getText() != null && !TextUtils.isEmpty(item.getText())) {
                    if (inputUrl.equals(item.getText())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 显示下拉清单
     */
    private void showDropDown() {
        // Builds a new popup on each check, listing history through WebsiteAdapter, or showing a
        // placeholder view when history is empty.
        PopupWindow popup = new PopupWindow(getContext());
        WebsiteAdapter adapter = new WebsiteAdapter(getContext());
        adapter.setItems(history);
        ListView lv = (ListView) View.inflate(getContext(), R.layout.window_website_drop_down, null);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Choosing an entry puts it in the input, which runs the text watcher, and closes
                // the popup.
                dropDownCheck.setChecked(false);
                TextHolder entry = adapter.getItemAt(position);
                urlInput.setText(entry.getText());
                popup.dismiss();
            }
        });

        TextView nullContent = (TextView) View.inflate(getContext(), R.layout.window_website_null, null);

        if (history != null && history.size() > 0) {
            popup.setContentView(lv);
        } else {
            popup.setContentView(nullContent);
        }

        popup.setAnimationStyle(0);
        // Width spans the input plus the clear button plus 100 pixels and height is a fixed 280
        // pixels, both taken when the popup opens.
        popup.setWidth(urlInput.getWidth() + clearButton.getWidth() + 100);
        popup.setHeight(280);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(urlInput);
        // Unchecking on every dismissal, including outside touches, keeps the checkbox in step
        // with the popup.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dropDownCheck.setChecked(false);
            }
        });
    }

    /**
     * 判断是否已连接网络
     */
    private boolean isNetworkConnected() {
        // True if any of Wi-Fi, mobile or Ethernet reports a connection.
        Context context = getContext();
        return com.iqiyi.amoeba.player.network.NetworkMonitor.isWifiConnected(context)
                || com.iqiyi.amoeba.player.network.NetworkMonitor.isMobileConnected(context)
                || com.iqiyi.amoeba.player.network.NetworkMonitor.isEthernetConnected(context);
    }

    /**
     * 判断url是否有效
     */
    private boolean isValidUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String compactUrl = url.toLowerCase();
        StringBuilder builder = new StringBuilder();
        int length = compactUrl.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isSpaceChar(compactUrl.charAt(i))) {
                builder.append(compactUrl.charAt(i));
            }
        }
        compactUrl = builder.toString();

        return compactUrl.matches("^((https|http|rtsp|mms|rtmp)?://)[^\\s]+");
    }

    /**
     * 正则表达式提取网址
     */
    private String extractUrl(String input) {
        // Returns null when InputUtils finds no content, when Patterns.WEB_URL has no match, or
        // when any exception is thrown; otherwise it returns the first match.
        String url = null;
        try {
            String content = InputUtils.extractWpencContent(input);
            if (content == null) {
                return url;
            }

            final Pattern URL_PATTERN = Patterns.WEB_URL;
            Matcher m = URL_PATTERN.matcher(content);
            if (m.find()) {
                url = m.group(0);
            }
        } catch (Exception e) {
        }
        return url;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits with commitAllowingStateLoss, so showing after the host has saved its state does
        // not throw as a plain commit would.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * With no callback set, the buttons still close the dialog but report nothing.
     */
    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

}
