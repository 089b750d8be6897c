/*
 * Screen that changes the stored encryption password in up to three steps: confirm the old
 * password, enter a new one, then re-enter it. PasswordEditText reports every text change to
 * onPasswordChanged. While inNewPasswordStep is false, that method checks the input against
 * oldPassword; otherwise it hands the input to handleNewPassword. firstPassword holds the first
 * new entry until the second one matches it. When no password is stored, the old-password step is
 * skipped, and the confirmed password is saved to AppPreferences before the screen closes.
 */
package com.iqiyi.amoeba.encryptionlist;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.wlanplay.R;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePasswordActivity extends BaseActivity {

    private PasswordEditText passwordEdit;
    private TextView titleText;
    private TextView tipsText;
    private TextView promptText;
    /**
     * Null until the first complete new entry; afterwards each entry is checked against it.
     */
    private String firstPassword;
    private TextView bottomText;
    /**
     * Read from AppPreferences in onCreate; an empty value means no password is set yet.
     */
    private String oldPassword = "";
    /**
     * Becomes true once the old password has been typed in full and matched.
     */
    private boolean inNewPasswordStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pwd);
        inNewPasswordStep = false;

        passwordEdit = (PasswordEditText) findViewById(R.id.pwdEdit);
        promptText = (TextView) findViewById(R.id.text);
        tipsText = (TextView) findViewById(R.id.tips);
        bottomText = (TextView) findViewById(R.id.bottomText);

        findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);
        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getString(R.string.encryption_chanage_pwd));
        promptText.setText(getString(R.string.encryption_input_old_pwd));
        bottomText.setVisibility(View.VISIBLE);
        bottomText.setText(getString(R.string.encryption_forget_pwd));
        oldPassword = AppPreferences.getInstance().getEncryptedPassword();

        // The listener receives the current partial text on every change, not only a finished
        // entry.
        passwordEdit.setOnTextChangeListener(this::onPasswordChanged);

        passwordEdit.setFocusable(true);
        passwordEdit.requestFocus();
        bottomText.setOnClickListener(this::onForgotClicked);
        showKeyboardDelayed();
    }

    private void onBackClicked(View v){
        onBackPressed();
    }

    private void onPasswordChanged(String pwd) {
        //不是初次设置密码
        if (!TextUtils.isEmpty(oldPassword)) {
            if (!inNewPasswordStep) { //输入老密码
                // The check is a prefix check and only rejects at six characters. Example: with an
                // old password of "123456", the entry "12" passes because the old password starts
                // with it, while "123457" fails, shows the error and clears the field.
                if (oldPassword.indexOf(pwd) != 0 && pwd.length() == 6) {
                    tipsText.setVisibility(View.VISIBLE);
                    tipsText.setText(getString(R.string.encryption_pwd_error_tip));
                    if ((getString(R.string.encryption_ensure_pwd)).equals(promptText.getText())) {
                        tipsText.setText(getString(R.string.encryption_not_same));
                    }
                    passwordEdit.clearText();
                    return;
                }
                if (!TextUtils.isEmpty(pwd)) {
                    tipsText.setVisibility(View.GONE);
                }
                // Reaching this length means every prefix check above passed, so the old password
                // counts as matched and the prompt moves to the new-password step.
                if (pwd.length() == passwordEdit.getTextLength()) {

                    promptText.setText(getString(R.string.encryption_input_new_pwd));
                    passwordEdit.clearText();
                    inNewPasswordStep = true;
                }
                return;
            }
        }
        handleNewPassword(pwd);
    }

    private void onForgotClicked(View view) {
        tipsText.setVisibility(View.VISIBLE);
        // Re-read on each tap; with nothing stored, the tip is made visible but keeps whatever
        // text it already had.
        oldPassword = AppPreferences.getInstance().getEncryptedPassword();
        if (TextUtils.isEmpty(oldPassword)) {
            return;
        }
        // The hint shows only the first and last characters of the stored password.
        tipsText.setText(getString(R.string.encryption_pwd_tip, oldPassword.charAt(0), oldPassword
                .charAt(oldPassword.length() - 1)));
    }

    /**
     * 延迟弹出软键盘
     */
    private void showKeyboardDelayed() {
        // The task runs once after 998 ms; cancelling inside run ends the timer's thread after
        // that single run.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager) passwordEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(passwordEdit, 0);
                timer.cancel();
            }
        };
        timer.schedule(task, 998L);
    }

    private void handleNewPassword(String pwd) {
        // 密码验证
        if (firstPassword != null) {
            // Same six-character prefix rule as the old-password check, this time applied to the
            // confirmation entry against the first entry.
            if (firstPassword.indexOf(pwd) != 0 && pwd.length() == 6) {
                if ((getString(R.string.encryption_ensure_pwd)).equals(promptText.getText())) {
                    tipsText.setText(getString(R.string.encryption_not_same));
                }
                tipsText.setVisibility(View.VISIBLE);
                passwordEdit.clearText();
                return;
            }
            if (!TextUtils.isEmpty(pwd)) {
                tipsText.setVisibility(View.GONE);
            }
        }
        if (pwd.length() == passwordEdit.getTextLength()) {

            promptText.setText(getString(R.string.encryption_ensure_pwd));

            if (firstPassword == null) {
                firstPassword = pwd;
            } else {
                // 密码确认成功
                AppPreferences.getInstance().setEncryptedPassword(pwd);
                // Keeps oldPassword in step with the saved value for the rest of this activity's
                // life.
                oldPassword = pwd;
                finish();
            }
            passwordEdit.clearText();
        }
    }
}
