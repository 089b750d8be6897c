/*
 * Runs one request on its own thread. run passes the stored url, body and listener to
 * CollectionJoiner.request with false as the last argument.
 */
package fingerprint.cloud;

import fingerprint.CollectionJoiner;

public final class RequestThread extends Thread {
    public final String url;

    public final String body;

    public final RequestListener listener;

    @Override
    public void run() {
        CollectionJoiner.request(url, body, listener, false);
    }

    public RequestThread(String url, String body, RequestListener listener) {
        this.url = url;
        this.body = body;
        this.listener = listener;
    }
}
