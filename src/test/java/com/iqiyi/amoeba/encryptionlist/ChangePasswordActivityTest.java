/*
 * Walks the PIN change flow. The vault's PIN page starts ChangePasswordActivity for a result, and
 * that activity reacts to each complete PIN typed into its field. The old PIN must match the saved
 * one before a new PIN is asked for. The new PIN is saved and the page finishes only once it is
 * entered twice alike; a mismatch leaves the saved PIN as it was. setUp saves 123456 before each
 * test.
 */
package com.iqiyi.amoeba.encryptionlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
        AppPreferences.getInstance().setEncryptedPassword("123456");
    }

    @Test
    public void oldPinThenNewPinTwiceChangesTheVaultPin() {
        // the vault's PIN page offers "Change password"
        ListPasswordActivity vaultPin = Robolectric.buildActivity(ListPasswordActivity.class).setup().get();
        LoopbackEngine.tap(vaultPin.findViewById(R.id.change));
        // The intent started for a result is reused to build the change page, so it runs with
        // whatever extras the PIN page put in it.
        Intent change = shadowOf(vaultPin).getNextStartedActivityForResult().intent;
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        PasswordEditText pin = activity.findViewById(R.id.pwdEdit);
        TextView prompt = activity.findViewById(R.id.text);
        TextView tips = activity.findViewById(R.id.tips);

        // Each six-digit setText is handled at once: the tips and prompt are checked right after
        // it, without idling the looper.
        pin.setText("000000");
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(activity.getString(R.string.encryption_pwd_error_tip), tips.getText().toString());
        assertEquals(activity.getString(R.string.encryption_input_old_pwd), prompt.getText().toString());

        // With the right old PIN entered, the prompt moves on to asking for the new PIN.
        pin.setText("123456");
        assertEquals(activity.getString(R.string.encryption_input_new_pwd), prompt.getText().toString());

        pin.setText("222333");
        assertEquals(activity.getString(R.string.encryption_ensure_pwd), prompt.getText().toString());
        // A confirmation that differs, 444555 against 222333, shows the not-same tip, keeps 123456
        // saved and leaves the page open.
        pin.setText("444555");
        assertEquals(activity.getString(R.string.encryption_not_same), tips.getText().toString());
        assertEquals("123456", AppPreferences.getInstance().getEncryptedPassword());
        assertFalse(activity.isFinishing());

        // Typing 222333 again matches the first new PIN, which is still remembered after the
        // mismatch, so it is saved and the page finishes.
        pin.setText("222333");
        assertEquals("222333", AppPreferences.getInstance().getEncryptedPassword());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgottenPinShowsItsFirstAndLastDigit() {
        // Built without the change intent from the PIN page.
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TextView tips = activity.findViewById(R.id.tips);
        // The bottom text fills a format string with the saved PIN's first and last characters:
        // for 123456 those are '1' and '6'.
        LoopbackEngine.tap(activity.findViewById(R.id.bottomText));
        assertEquals(activity.getString(R.string.encryption_pwd_tip, '1', '6'), tips.getText().toString());
    }
}
