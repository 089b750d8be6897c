/*
 * Shows the feedback form: a content box with a live length counter, a contact field and a submit
 * button, with both fields prefilled from the draft kept in app preferences. Submitting logs a
 * click and rejects blank content. It then posts the form as JSON over HTTP on a new thread. The
 * result and the entered text go to the listener the host set, and a success or failure toast is
 * posted back to the main thread.
 */
package com.iqiyi.amoeba.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.stats.QosReporter;
import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.ui.BaseFragment;
import com.iqiyi.amoeba.common.util.DeviceUtils;
import com.iqiyi.amoeba.common.util.FileUtils3;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.common.util.ToastUtil;
import com.iqiyi.wlanplay.R;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {

    /**
     * Set by the host through setListener; read once per submission on the worker thread.
     */
    private FeedbackListener listener;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    public void setListener(FeedbackListener listener) {
        this.listener = listener;
    }

    @Override
    public String getPageName(Activity activity) {
        return TrackingKeys.rpageZcdFank;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView qqGroup = (TextView) view.findViewById(R.id.feedback_qq_group);
        EditText contentEditText = (EditText) view.findViewById(R.id.feedback_content);
        TextView inputCounter = (TextView) view.findViewById(R.id.input_counter);
        TextView inputMaxNum = (TextView) view.findViewById(R.id.input_max_num);
        EditText contactInfoEt = (EditText) view.findViewById(R.id.feedback_contact_info);
        Button submitButton = (Button) view.findViewById(R.id.submit_button);

        String contentCache = AppPreferences.getInstance().getFeedbackContent();
        contactInfoEt.setText(AppPreferences.getInstance().getFeedbackContact());

        // The draft is restored before the watcher is attached, so this setText does not fire the
        // watcher and the counter must be shown and filled here. Whitespace-only drafts are not
        // restored.
        if (!StringUtil.isBlank(contentCache)) {
            contentEditText.setText(contentCache);
            inputCounter.setVisibility(View.VISIBLE);
            inputCounter.setText(String.valueOf(contentCache.length()));
            inputMaxNum.setVisibility(View.VISIBLE);
        }
        SpannableString content = new SpannableString(getString(R.string.feedback_qq_group));
        String targetStr = "123456789";
        // Colors the digits 123456789 inside the resource text blue; for a text like "Group
        // 123456789", start is 6 and end is 15, one past the last digit.
        int start = content.toString().indexOf(targetStr);
        int end = start + targetStr.length();
        content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_blue)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        qqGroup.setText(content);

        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    inputCounter.setVisibility(View.VISIBLE);
                    inputMaxNum.setVisibility(View.VISIBLE);
                    inputCounter.setText(String.valueOf(s.length()));
                    // The toast repeats on every edit while the length is 1000 or more; for
                    // example, a 999-character text shows none and a 1000-character text shows it.
                    if (s.length() >= 1000) {
                        ToastUtil.showLongToast(getContext(), getString(R.string.feedback_toast_max_num));
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the space the two labels take in the
                    // layout.
                    inputCounter.setVisibility(View.INVISIBLE);
                    inputMaxNum.setVisibility(View.INVISIBLE);
                }
            }
        });

        submitButton.setOnClickListener(v -> onSubmitClicked(contentEditText, contactInfoEt, v));
    }

    private void onSubmitClicked(EditText feedbackContent, EditText contactInfo, View v) {
        // The click is reported before validation, so blank submissions are counted too.
        QosReporter.getInstance().postItemClick(TrackingKeys.rpageZcdFank, "", TrackingKeys.rpageZcdFank,
                TrackingKeys.feedbackSubmit);

        if (StringUtil.isBlank(feedbackContent.getText().toString())) {
            ToastUtil.showLongToast(getContext(), getString(R.string.feedback_toast_empty_content));
            return;
        }
        // The request runs on a new thread because Android does not allow network calls on the
        // main thread.
        new Thread(() -> submitFeedback(feedbackContent, contactInfo)).start();
    }

    private void submitFeedback(EditText feedbackContent, EditText contactInfo) {
        boolean success = sendFeedback(feedbackContent.getText().toString(), contactInfo.getText().toString());
        // A local copy keeps the null check and the call on the same reference.
        FeedbackListener feedbackListener = listener;
        if (feedbackListener != null) {
            // Content goes to the listener as typed and the contact goes trimmed; this callback
            // runs on the worker thread.
            feedbackListener.onFeedbackResult(success, feedbackContent.getText().toString(), contactInfo.getText().toString().trim());
        }
        // The toast is shown on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            // The toast is skipped when getContext() returns null.
            if (getContext() != null) {
                ToastUtil.showLongToast(getContext(), getString(success ? R.string.feedback_toast_success : R.string.feedback_toast_failed));
            }
        });
    }

    private boolean sendFeedback(String content, String contactInfo) {
        // Decides below whether the contact is sent under the "email" key or the "phone" key.
        boolean isEmail = StringUtil.isEmail(contactInfo);
        // Builds one semicolon-separated string such as "AppName: X; osVersion: Y; Language: Z;
        // Brand: B; Model: M".
        String deviceInfo = "AppName: " + FileUtils3.getAppLabel(getContext()) + "; " +
                "osVersion: " + DeviceUtils.getOsVersion() + "; " +
                "Language: " + DeviceUtils.getLanguage() + "; " +
                "Brand: " + DeviceUtils.getBrand() + "; " +
                "Model: " + DeviceUtils.getModel();
        try {
            // The endpoint can be replaced through a JVM system property; the built-in default is
            // used when the property is unset.
            URL url = new URL(System.getProperty("wlanplay.feedback.url", "https://api-feedback.example/feedbacks"));

            JSONArray problems = new JSONArray();
            // The problems array holds one object, parsed by org.json from a literal with a single
            // "type" key.
            problems.put(new JSONObject("{'type':用户反馈}"));

            JSONObject body = new JSONObject();
            body.put("entranceId", "YOUR_ENTRANCE_ID");
            body.put("problems", problems);
            body.put("productVersion", FileUtils3.getVersionName(getContext()));
            body.put("authCookie", "");
            if (isEmail) {
                body.put("email", contactInfo);
            } else {
                body.put("phone", contactInfo);
            }
            body.put("content", content);
            body.put("deviceInfo", deviceInfo);

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            OkHttpClient client = new OkHttpClient();

            RequestBody requestBody = RequestBody.create(mediaType, body.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // Success means only that the call returned without an exception: the response is
            // closed unread and its status code is not checked.
            client.newCall(request).execute().close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Receives the result of a feedback submission together with the entered text.
     */
    public interface FeedbackListener {
        /**
         * content is the text as typed; contactInfo arrives trimmed from submitFeedback.
         */
        void onFeedbackResult(boolean success, String content, String contactInfo);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feedback;
    }
}
