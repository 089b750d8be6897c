/*
 * Controller for devices picked by manufacturer, which stops the current playback before each URL
 * push and otherwise behaves like the standard controller.
 */
package com.iqiyi.dlna.control;

import org.cybergarage.upnp.Device;
import org.cybergarage.util.Debug;

import com.iqiyi.sdk.cast.dlna.media.MediaType;
import com.iqiyi.sdk.cast.dlna.control.action.ActionResult;

public class CompatibleDmrController extends StdDmrController {
    private static final String TAG;
    static {
        // Prefix for log lines from this class, built from the simple class name.
        TAG = CompatibleDmrController.class.getSimpleName() + ": ";
    }

    protected CompatibleDmrController(Device device) {
        super(device);
    }

    @Override
    public ActionResult pushUrl(String url, String title, MediaType mediaType) {
        Debug.i(TAG, "CompatiblePushDmrController push url");
        // Stop the current playback before pushing a new url.
        stop();
        // The result of stop() is discarded, so a failed or unsupported stop does not prevent the
        // push.
        return super.pushUrl(url, title, mediaType);
    }
}
