/*
 * Guards the encrypted list with a password kept in AppPreferences, and sets one up when none is
 * stored. Each text change from the PasswordEditText goes to onPasswordChanged, which checks it
 * against the stored password, or to onSetPasswordInput, which takes a new password twice. Once
 * input passes at the field's full length, check mode (the isCheck extra) returns RESULT_OK to the
 * caller; otherwise EncryptionListActivity is started and this screen finishes. The change link
 * opens ChangePasswordActivity, and the stored password is reloaded when it returns.
 */
package com.iqiyi.amoeba.encryptionlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.iqiyi.amoeba.common.data.DownloadManager;
import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.common.ui.BaseActivity;
import com.iqiyi.wlanplay.R;

import java.util.Timer;
import java.util.TimerTask;

public class ListPasswordActivity extends BaseActivity {
    private PasswordEditText pwdEdit;
    private TextView tipsText;
    private TextView changeText;
    private TextView forgetText;
    private TextView titleText;
    /**
     * Read in onCreate. An empty value routes every entry through the set-password flow.
     */
    private String savedPassword = "";
    /**
     * Null until the first full entry in the set-password flow; the second entry is compared with
     * it.
     */
    private String firstInput;
    /**
     * When true, a correct entry returns RESULT_OK to the caller instead of opening the list.
     */
    boolean checkMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pwd);

        DownloadManager.getInstance();

        // Cleared so that the list screen opened from here is not treated as locked.
        DownloadManager.isPaused = false;

        pwdEdit = (PasswordEditText) findViewById(R.id.pwdEdit);
        titleText = (TextView) findViewById(R.id.text);
        tipsText = (TextView) findViewById(R.id.tips);
        changeText = (TextView) findViewById(R.id.change);
        forgetText = (TextView) findViewById(R.id.forget);

        findViewById(R.id.button_back).setOnClickListener(v -> onBackClick(v));

        savedPassword = AppPreferences.getInstance().getEncryptedPassword();
        checkMode = getIntent().getBooleanExtra("isCheck", false);

        if (TextUtils.isEmpty(savedPassword)) {
            titleText.setText(getString(R.string.encryption_set_pwd));
        } else {
            titleText.setText(getString(R.string.encryption_input_pwd));
            changeText.setVisibility(View.VISIBLE);
            forgetText.setVisibility(View.VISIBLE);
        }

        pwdEdit.setOnTextChangeListener(text -> onPasswordChanged(text));
        pwdEdit.setFocusable(true);
        pwdEdit.requestFocus();

        changeText.setOnClickListener(v -> onChangeClick(v));
        forgetText.setOnClickListener(v -> onForgetClick(v));

        showKeyboardDelayed();

    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onPasswordChanged(String text) {
        // An error shows only when six characters are typed and they are not a prefix of the
        // stored password. For example, with 123456 stored, typing 12 continues, while 123457
        // shows the error and clears the field.
        if (!TextUtils.isEmpty(savedPassword)) {
            if (savedPassword.indexOf(text) != 0 && text.length() == 6) {
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setText(getString(R.string.encryption_pwd_error_tip));
                pwdEdit.clearText();
            } else {

                if (!TextUtils.isEmpty(text)) {
                    tipsText.setVisibility(View.GONE);
                }

                if (text.length() == pwdEdit.getTextLength()) {
                    if (checkMode) {
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        // Saves the entered password again before opening the list.
                        AppPreferences.getInstance().setEncryptedPassword(text);
                        startActivityForResult(new Intent(this, EncryptionListActivity.class), 1);
                        finish();
                    }
                }
            }
        } else {
            onSetPasswordInput(text);
        }
    }

    private void onChangeClick(View v) {
        startActivityForResult(new Intent(this, ChangePasswordActivity.class), 2);
    }

    private void onForgetClick(View v) {
        // The link is shown only when a password is stored, so there is a first and a last
        // character to read for the hint.
        tipsText.setVisibility(View.VISIBLE);
        tipsText.setText(getString(R.string.encryption_pwd_tip,
                savedPassword.charAt(0), savedPassword.charAt(savedPassword.length() - 1)));
    }

    private void showKeyboardDelayed() {
        // Shows the soft keyboard once after 998 milliseconds. The task runs on the Timer's own
        // thread and cancels the timer when done.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) pwdEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(pwdEdit, 0);
                timer.cancel();
            }
        }, 998);
    }

    private void onSetPasswordInput(String text) {
        // After the first full entry, a six-character entry that is not a prefix of firstInput
        // shows the tip and clears the field. Each full entry switches the title to the confirm
        // prompt and clears the field. The second full entry is saved and also becomes
        // savedPassword.
        if (firstInput != null) {
            if (firstInput.indexOf(text) != 0 && text.length() == 6) {
                tipsText.setVisibility(View.VISIBLE);
                pwdEdit.clearText();
                return;
            } else if (!TextUtils.isEmpty(text)) {
                tipsText.setVisibility(View.GONE);
            }
        }

        if (text.length() == pwdEdit.getTextLength()) {
            titleText.setText(getString(R.string.encryption_ensure_pwd));
            if (firstInput == null) {
                firstInput = text;
            } else {
                AppPreferences.getInstance().setEncryptedPassword(text);
                savedPassword = text;

                if (checkMode) {
                    setResult(RESULT_OK);
                    onBackPressed();
                } else {
                    startActivityForResult(new Intent(this, EncryptionListActivity.class), 1);
                    finish();
                }
            }
            pwdEdit.clearText();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 2 comes from ChangePasswordActivity, so the stored password is reloaded and the
        // tip cleared. Any other result finishes this screen.
        switch (requestCode) {
            case 2:
                savedPassword = AppPreferences.getInstance().getEncryptedPassword();
                tipsText.setText("");
                break;
            default:
                finish();
                break;
        }
    }
}
