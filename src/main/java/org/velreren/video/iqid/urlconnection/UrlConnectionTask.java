/*
 * Runs a Request over HttpURLConnection: it applies the method and headers, writes the body for
 * POST and PUT, and reads the status and headers. On 2xx it also reads the body and runs any
 * parser. I/O and illegal-argument failures become the Response error, the stream and connection
 * are released in finally, and the result goes through deliverResult.
 */
package org.velreren.video.iqid.urlconnection;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.velreren.video.iqid.BaseHttpTask;
import org.velreren.video.iqid.Request;
import org.velreren.video.iqid.Response;
import org.velreren.android.filecache.FileUtils2;

public class UrlConnectionTask extends BaseHttpTask {


    @Override
    public Response<?> execute(Request<?> request, Callback2<?> callback) {
        Response.Builder responseBuilder = new Response.Builder();
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method.name());
            // Caching is off so every call reaches the server.
            connection.setUseCaches(false);
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // setDoOutput must come before connect() for getOutputStream to work, and the body
            // write below depends on it.
            if (request.method == Request.HttpMethod.POST || request.method == Request.HttpMethod.PUT) {
                connection.setDoOutput(true);
                connection.setDoInput(true);
            }
            connection.connect();

            if (!TextUtils.isEmpty(request.body)) {
                if (request.method == Request.HttpMethod.POST || request.method == Request.HttpMethod.PUT) {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),
                            request.charset));
                    writer.write(request.body);
                    // Closing the writer flushes the buffered body, which could otherwise stay
                    // unwritten.
                    writer.close();
                }
            }

            // getResponseCode blocks until the response arrives and then reads the status line.
            int statusCode = connection.getResponseCode();
            String message = connection.getResponseMessage();
            responseBuilder.setStatusCode(statusCode)
                    .setMessage(message);
            Map<String, List<String>> headerMap = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                // A header's values join into one string, such as [gzip]. The status line can
                // appear under a null key, which HashMap accepts.
                responseBuilder.addHeader(entry.getKey(), entry.getValue().toString());
            }
            if (statusCode >= 200 && statusCode < 300) {
                inputStream = connection.getInputStream();
                String responseText = readStream(inputStream);
                responseBuilder.setBody(responseText);
                if (!TextUtils.isEmpty(responseText) && request.parser != null) {
                    Object responseObj = request.parser.parse(responseText);
                    responseBuilder.setData(responseObj);
                }
            } else {
                // Non-2xx replies leave the body null and are turned into an error.
                responseBuilder.setError(new IOException("Unexpected code: " + statusCode + ", message: " + message));
            }
        } catch (IOException | IllegalArgumentException e) {
            responseBuilder.setError(e);
        } finally {
            FileUtils2.closeQuietly(inputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
        Response response = responseBuilder.build();
        return deliverResult(response, callback);
    }
}
