/*
 * Adapts a RequestListener to a ResultCallback2 when the body is not needed. Success becomes
 * onSuccess(null), and any error becomes onFailure(null), dropping both code and message.
 */
package fingerprint.cloud;

public final class NullCallbackAdapter implements RequestListener {
    public final FingerPrintHttp.ResultCallback2 callback;

    public NullCallbackAdapter(FingerPrintHttp.ResultCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(String response) {
        callback.onSuccess(null);
    }

    @Override
    public void onError(int code, String message) {
        callback.onFailure(null);
    }
}
