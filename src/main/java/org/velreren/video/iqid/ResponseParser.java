/*
 * Turns 2xx body text into typed data; an IOException becomes the response error.
 */
package org.velreren.video.iqid;

import java.io.IOException;

public interface ResponseParser<T> {

    T parse(String json) throws IOException;
}
