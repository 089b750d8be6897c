/*
 * Checks that the recorder refuses a curl library path it cannot load. A temp file holding plain
 * text instead of a shared library is offered through StreamFactory's info2Recorder under the
 * C2N_CURL_PATH key, and StreamParams.curlPath must then differ from that file's path.
 */
package com.velreren.qyrecorder.stream;

import static org.junit.Assert.assertNotEquals;

import com.velreren.qyrecorder.StreamFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The recorder's settings: a curl library path is kept only once the library has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamParamsTest {

    @Test
    public void aCurlPathThatDoesNotLoadIsNotKept() throws Exception {
        File notALibrary = File.createTempFile("libmctocurl", ".so");
        notALibrary.deleteOnExit();
        Files.write(notALibrary.toPath(), "not a library".getBytes());

        StreamFactory.getInstance().info2Recorder("C2N_CURL_PATH", notALibrary.getPath());

        assertNotEquals(notALibrary.getPath(), StreamParams.curlPath);
    }
}
