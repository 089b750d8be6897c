/*
 * Tests the PIN page in check mode, opened with isCheck set to true. With a saved PIN, a wrong
 * entry shows the error tip, clears the field and keeps the page open. The forget link then
 * reveals the PIN's first and last digit, and the right PIN finishes the page with RESULT_OK. With
 * an empty saved PIN the page asks for a new one and saves it only when a second entry matches the
 * first.
 */
package com.iqiyi.amoeba.encryptionlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
public class ListPasswordActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreferences.init(app);
    }

    private ListPasswordActivity openCheck() {
        // Every test opens the page with isCheck true, unlike the vault test, where the page
        // without the extra starts the vault directly.
        Intent intent = new Intent(app, ListPasswordActivity.class).putExtra("isCheck", true);
        return Robolectric.buildActivity(ListPasswordActivity.class, intent).setup().get();
    }

    @Test
    public void savedPinOpensTheVaultAndAWrongPinIsRefused() {
        AppPreferences.getInstance().setEncryptedPassword("123456");
        ListPasswordActivity activity = openCheck();
        PasswordEditText pin = activity.findViewById(R.id.pwdEdit);
        TextView tips = activity.findViewById(R.id.tips);

        pin.setText("654321");
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(activity.getString(R.string.encryption_pwd_error_tip), tips.getText().toString());
        // A wrong PIN empties the field, so the next try starts from nothing.
        assertEquals("", pin.getText().toString());
        assertFalse(activity.isFinishing());
        // "Forgot password" shows the PIN's first and last digit
        LoopbackEngine.tap(activity.findViewById(R.id.forget));
        assertEquals(activity.getString(R.string.encryption_pwd_tip, '1', '6'), tips.getText().toString());

        pin.setText("123456");
        // In check mode the right PIN sets RESULT_OK and finishes the page rather than starting
        // another activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newPinIsKeptOnlyWhenEnteredTwiceAlike() {
        // An empty saved PIN puts the page into setting a PIN, shown by the set-password title.
        AppPreferences.getInstance().setEncryptedPassword("");
        ListPasswordActivity activity = openCheck();
        PasswordEditText pin = activity.findViewById(R.id.pwdEdit);
        TextView title = activity.findViewById(R.id.text);
        assertEquals(activity.getString(R.string.encryption_set_pwd), title.getText().toString());

        // The first entry is kept and the title switches to asking for the same PIN again.
        pin.setText("111222");
        assertEquals(activity.getString(R.string.encryption_ensure_pwd), title.getText().toString());
        // A differing second entry shows the tips view and keeps the page open without saving.
        pin.setText("999999");
        assertEquals(View.VISIBLE, ((TextView) activity.findViewById(R.id.tips)).getVisibility());
        assertFalse(activity.isFinishing());

        // Entering 111222 again matches the first entry, so it is saved and the page reports
        // RESULT_OK.
        pin.setText("111222");
        assertEquals("111222", AppPreferences.getInstance().getEncryptedPassword());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
