/*
 * Drives the feedback screen under Robolectric against a LoopbackWebServer, which setUp starts and
 * points the app's settings at and tearDown stops after each test. One test checks three things: a
 * saved draft is restored into the form, submitting posts the text and the contact to /feedbacks,
 * and the saved draft is then cleared. The other checks that whitespace-only text shows the
 * empty-content toast and sends nothing. AppPreferences is initialised before any activity is
 * built, because the draft shown in the form is read from it.
 */
package com.iqiyi.amoeba.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.iqiyi.amoeba.common.prefs.AppPreferences;
import com.iqiyi.amoeba.sharezone.LoopbackEngine;
import com.iqiyi.wlanplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.web.LoopbackWebServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private LoopbackWebServer server;

    @Before
    public void setUp() throws Exception {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        server = LoopbackWebServer.startAndPointSettings();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedbackTextIsPostedAndTheDraftIsCleared() throws Exception {
        AppPreferences.getInstance().setFeedbackContent("old draft");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText content = activity.findViewById(R.id.feedback_content);
        assertEquals("old draft", content.getText().toString());

        content.setText("The video stops after ten seconds");
        ((EditText) activity.findViewById(R.id.feedback_contact_info)).setText("user@example.com");
        LoopbackEngine.tap(activity.findViewById(R.id.submit_button));

        // Submission finishes asynchronously. The loop polls for up to ten seconds, idling the
        // main looper on each pass, until the request has arrived and the draft is null. Waiting
        // on only one of the two could end before the other side has finished.
        long end = System.currentTimeMillis() + 10000;
        while ((server.getReceived("/feedbacks").isEmpty() || AppPreferences.getInstance().getFeedbackContent() != null)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<LoopbackWebServer.Received> posts = server.getReceived("/feedbacks");
        assertEquals(1, posts.size());
        assertEquals("POST", posts.get(0).method);
        assertTrue(posts.get(0).body.contains("The video stops after ten seconds"));
        // The contact is sent as a JSON "email" member, so the raw body must hold that exact key
        // and quoted value.
        assertTrue(posts.get(0).body.contains("\"email\":\"user@example.com\""));
        assertEquals(null, AppPreferences.getInstance().getFeedbackContent());
    }

    @Test
    public void blankFeedbackIsRefusedWithoutAPost() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("   ");
        LoopbackEngine.tap(activity.findViewById(R.id.submit_button));
        // A refused submission gives no event to wait for. A fixed pause followed by one idle
        // gives a stray post or the toast time to show up before the checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.feedback_toast_empty_content), R.id.toast_text));
        assertTrue(server.getReceived("/feedbacks").isEmpty());
    }
}
