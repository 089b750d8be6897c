/*
 * Callback for a raw HTTP request: the response body on success, or an error code and message.
 */
package fingerprint.cloud;

public interface RequestListener {
    void onSuccess(String response);

    void onError(int code, String message);
}
