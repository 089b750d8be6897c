/*
 * Builds a minimal signed-APK layout by hand and checks channel writing and reading on it.
 * signedApk zips two entries and splices an APK Signing Block with one v2 pair in front of the
 * central directory. It then moves the end-of-central-directory offset to match. One test writes a
 * channel with extras through ChannelWriter and reads it back through ChannelReader, and the other
 * checks that a plain zip yields null.
 */
package com.iqiyi.amoeba.common.apkchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelReaderTest {
    /**
     * ID under which the single pair of the built signing block is stored.
     */
    private static final int V2_BLOCK_ID = 0x7109871a;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A zip whose central directory is preceded by an APK Signing Block holding one v2 pair. */
    private File signedApk() throws IOException {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("<manifest/>".getBytes("UTF-8"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[100]);
            zip.closeEntry();
        }
        byte[] zip = zipBytes.toByteArray();
        // With no zip comment the end-of-central-directory record is the last 22 bytes, and the
        // central directory's offset sits 16 bytes into it, little-endian.
        int cdOffset = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(zip.length - 22 + 16);

        byte[] v2 = new byte[32];
        // The block size counts everything after the leading size field: the pair (8-byte length +
        // 4-byte ID + 32 value bytes = 44), the trailing 8-byte size and the two trailing longs
        // (16 bytes), so 44 + 8 + 16 = 68. The buffer adds 8 for the leading size, giving 76
        // bytes.
        long blockSize = (8 + 4 + v2.length) + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) (blockSize + 8)).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(blockSize);
        // The pair length 4 + 32 = 36 covers the ID and the value but not the length field itself.
        block.putLong(4 + v2.length).putInt(V2_BLOCK_ID).put(v2);
        block.putLong(blockSize);
        block.putLong(2334950737559900225L).putLong(3617552046287187010L);

        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // The entries go first unchanged, then the block, so the block ends exactly where the
        // central directory now starts.
        apk.write(zip, 0, cdOffset);
        apk.write(block.array());
        byte[] rest = new byte[zip.length - cdOffset];
        System.arraycopy(zip, cdOffset, rest, 0, rest.length);
        // The central directory moved back by the block's 76 bytes, so the offset in the end
        // record is rewritten to cdOffset + 76; otherwise a reader would land inside the block.
        ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN).putInt(rest.length - 22 + 16, cdOffset + block.capacity());
        apk.write(rest);

        File file = folder.newFile("app.apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk.toByteArray());
        }
        return file;
    }

    @Test
    public void channelWrittenIntoTheSigningBlockIsReadBack() throws Exception {
        File apk = signedApk();
        Map<String, String> extras = new HashMap<>();
        extras.put("promotion_key", "abc123");
        extras.put("share_type", "hotspot");
        ChannelWriter.writeChannel(apk, "store_42", extras);

        ChannelInfo info = ChannelReader.readChannelInfo(apk);
        assertEquals("store_42", info.getChannel());
        assertEquals("abc123", info.getExtras().get("promotion_key"));
        assertEquals("hotspot", info.getExtras().get("share_type"));
        // The channel comes back only through getChannel, not also as an extra named channel.
        assertNull(info.getExtras().get("channel"));

        // a later write keeps the earlier extras and replaces the channel
        ChannelWriter.writeChannel(apk, "store_43", null);
        info = ChannelReader.readChannelInfo(apk);
        assertEquals("store_43", info.getChannel());
        assertEquals("abc123", info.getExtras().get("promotion_key"));
    }

    @Test
    public void plainZipHasNoChannel() throws IOException {
        File zip = folder.newFile("plain.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(1);
            out.closeEntry();
        }
        // A zip without a signing block yields null, not an empty ChannelInfo.
        assertNull(ChannelReader.readChannelInfo(zip));
    }
}
