/*
 * Window callback wrapper that forwards events to the wrapped callback and records the size of
 * touches that end. After the delegate handles a touch, an ACTION_UP event while sampling is
 * enabled adds its size to TouchStore.touchSizes. When the list is full, sampling is turned off
 * and TouchRegistrar stops wrapping new activities. The sizes are then joined with semicolons and
 * saved in preferences under touch_detail. Most methods return the delegate's result, while a few
 * call it and return a fixed false or null.
 */
package fingerprint.touch;

import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import fingerprint.AppContextHolder;
import fingerprint.CollectionJoiner;
import fingerprint.store.prefs.PrefsStore;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

public class TouchWindowCallback implements Window.Callback {
    public Window.Callback delegate;

    public TouchWindowCallback(Window.Callback delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return delegate.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The delegate runs first, so recording does not affect how the app handles the touch, and
        // its result is returned unchanged.
        boolean handled = delegate.dispatchTouchEvent(event);
        // Only the finger-up event of a gesture counts, giving one sample per tap.
        if (event.getAction() == MotionEvent.ACTION_UP && TouchStore.touchEnabled) {
            float x = event.getRawX();
            float y = event.getRawY();
            float pressure = event.getPressure();
            float size = event.getSize();
            FpDebugLog.log("=========appendTouchEventData======= x: " + x + ", y: " + y + ", pressure: " + pressure + ", size: " + size);
            // x, y and pressure are only logged; size is the only value kept.
            TouchStore.touchSizes.add(size);
            // With capacity 5 the list fills after five recorded taps. Clearing touchEnabled then
            // stops further adds, so the save below happens once.
            if (TouchStore.touchSizes.isFull()) {
                TouchStore.touchEnabled = false;
                TouchRegistrar.pendingCount = 0;
                String sizeString = CollectionJoiner.join(";", TouchStore.touchSizes);
                // Saved through the application context from AppContextHolder rather than the
                // activity.
                PrefsStore.instance.set(AppContextHolder.appContext, "touch_detail", sizeString);
            }
        }
        return handled;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // The delegate is called, and false is returned whatever it returned.
        delegate.dispatchTrackballEvent(event);
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        delegate.dispatchGenericMotionEvent(event);
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        delegate.dispatchPopulateAccessibilityEvent(event);
        return false;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // The delegate's view is discarded and null is returned.
        delegate.onCreatePanelView(featureId);
        return null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();

    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        // The delegate is called, and false is returned whatever it returned.
        delegate.onSearchRequested();
        return false;
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // The two-argument overload exists on the platform from API 23; on older releases null is
        // returned without calling the delegate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return delegate.onWindowStartingActionMode(callback, type);
        }
        return null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        delegate.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        delegate.onActionModeFinished(mode);
    }
}
