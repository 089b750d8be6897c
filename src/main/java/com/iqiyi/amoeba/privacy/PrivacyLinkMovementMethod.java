/*
 * Intercepts the lifting of a finger on a text view and opens the URL span under it in
 * WebViewActivity, with the span's visible text as the page title. Every other touch, and a tap
 * that hits no link, goes on to LinkMovementMethod.
 */
package com.iqiyi.amoeba.privacy;

import android.app.Activity;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.iqiyi.amoeba.base.WebViewActivity;

/**
 * Makes the links of a privacy text clickable; a tapped link opens in the app's WebViewActivity
 * instead of leaving the app.
 */
public class PrivacyLinkMovementMethod extends LinkMovementMethod {

    private final Activity activity;

    private PrivacyLinkMovementMethod(Activity activity) {
        this.activity = activity;
    }

    public static PrivacyLinkMovementMethod create(Activity activity) {
        return new PrivacyLinkMovementMethod(activity);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only ACTION_UP is checked. Without an activity there is nothing to start the
        // WebViewActivity from, so the event goes straight to the parent class.
        if (event.getAction() == MotionEvent.ACTION_UP && activity != null) {
            // Turns view coordinates into text-layout coordinates: padding is subtracted and
            // scroll added, so a scrolled or padded text still maps to the right character.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                // The line is found from y and the character offset within it from x. Spans that
                // touch that offset are taken as hit.
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                if (links.length > 0) {
                    // When spans overlap, only the first one is opened. Its title is the text the
                    // span covers, cut from the widget's text by the span's start and end.
                    openLink(links[0].getURL(), widget.getText().subSequence(buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0])).toString());
                    // Returning true consumes the tap, so the parent class does not also fire the
                    // span's own click.
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    void openLink(String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // WebViewActivity gets the link and the title under the extra keys extra_url and
        // extra_title.
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        activity.startActivity(intent);
    }
}
