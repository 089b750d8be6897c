/*
 * Shows the incoming-transfer alert in a bare FragmentActivity with two files and a recording
 * callback, then taps its buttons. Each test builds its own dialog through showAlert, and the
 * callback appends one word to answers, so the final string shows which callback ran and that it
 * ran once.
 */
package com.iqiyi.amoeba.transmitalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The incoming-transfer alert: it names the sender and the files, and its buttons
 * hand the user's answer to the callback the receive manager passes in.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitAlertDialogTest {
    /**
     * Each test gets a new test instance, so this starts empty, and an exact match would catch a
     * callback firing twice.
     */
    private final StringBuilder answers = new StringBuilder();

    private TransmitAlertDialog showAlert() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArrayList<TransmitItem> files = new ArrayList<>();
        files.add(new TransmitItem("video", "movie.mp4", ""));
        files.add(new TransmitItem("image", "photo.jpg", ""));
        // The count argument 2 matches the two items, and the message text is expected to begin
        // with "2 files".
        TransmitAlertDialog dialog = TransmitAlertDialog.newInstance("Alice", 2, 2048, files, "hello",
                new TransmitAlertDialog.TransmitAlertCallback() {
                    @Override
                    public void onPositive() {
                        answers.append("accept");
                    }

                    @Override
                    public void onNegative() {
                        answers.append("decline");
                    }
                });
        dialog.show(activity.getSupportFragmentManager(), "alert");
        // Idling the main looper runs the pending fragment transaction, so getView is not null
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void acceptReachesTheCallbackAndClosesTheAlert() {
        TransmitAlertDialog dialog = showAlert();
        View root = dialog.getView();
        assertTrue(((TextView) root.findViewById(R.id.tv_sender)).getText().toString().contains("Alice"));
        assertTrue(((TextView) root.findViewById(R.id.notification_message)).getText().toString().startsWith("2 files"));

        LoopbackEngine.tap(root.findViewById(R.id.positive_button));

        assertEquals("accept", answers.toString());
        // Accepting must also remove the alert fragment.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void declineReachesTheCallback() {
        TransmitAlertDialog dialog = showAlert();

        // For decline, only the callback is checked.
        LoopbackEngine.tap(dialog.getView().findViewById(R.id.negative_button));

        assertEquals("decline", answers.toString());
    }
}
