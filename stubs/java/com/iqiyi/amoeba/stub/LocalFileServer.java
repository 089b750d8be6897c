package com.iqiyi.amoeba.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stands in for the app's config/CDN server (dl.static.cdn.example): serves the files of one
 * folder the project ships (stubs/www) over HTTP on the loopback interface, on a free port.
 * Point the app at it with the system properties "wlanplay.cdn" and "wlanplay.guide.url" (folder
 * urls, ending with "/") and "wlanplay.card.config.url".
 */
public class LocalFileServer extends NanoHTTPD {
    private final File root;

    public LocalFileServer(File root) {
        super("127.0.0.1", 0);
        this.root = root;
    }

    /** Starts serving and returns the base url, e.g. "http://127.0.0.1:41234/". */
    public String begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        File file = new File(root, path);
        try {
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found: " + path);
            }
            String mime = path.endsWith(".json") ? "application/json"
                    : path.endsWith(".jpeg") || path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    /** Runs the server until the process is stopped: java ... LocalFileServer [folder]. */
    public static void main(String[] args) throws IOException, InterruptedException {
        LocalFileServer server = new LocalFileServer(new File(args.length > 0 ? args[0] : "stubs/www"));
        System.out.println(server.begin());
        Thread.currentThread().join();
    }
}
