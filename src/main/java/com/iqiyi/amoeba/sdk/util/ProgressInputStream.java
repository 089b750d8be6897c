/*
 * Wraps an input stream and counts the bytes read through it, reporting progress to a listener in
 * chunks of about 128 KiB and a final summary when the stream is closed. The count starts from the
 * bytes of the part already sent, so progress stays cumulative across a resumed transfer.
 */
package com.iqiyi.amoeba.sdk.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用于统计读取进度
 * 
 *
 */
public class ProgressInputStream extends FilterInputStream {
	public interface ProgressListener {
        void onProgress(String sessionId, String filePath, String partName, long bytesRead, long bytesTotal);
        void onFinished(String sessionId, String filePath, String fileKey, long partSize, long bytesRead, long bytesTotal);
    }

    private long bytesRead = 0;
    private long startOffset = 0;
    private long totalSize = 0;
    private int chunkBytes = 0;

    private ProgressListener listener;
    private String sessionId;
    private String filePath;
    private String fileKey;
    private String partKey;

    public ProgressInputStream(InputStream in, String sessionId, String filePath, String fileKey, String partKey, long partSizeSent, long startOffset, long fileSize, ProgressListener listener) {
        super(in);
        this.sessionId = sessionId;
        this.filePath = filePath;
        this.fileKey = fileKey;
        this.partKey = partKey;
        
        this.listener = listener;
        // Seeding with partSizeSent makes bytesRead an absolute position, which is what the
        // totalSize comparison in reportProgress expects.
        this.bytesRead = partSizeSent;
        this.startOffset = startOffset;
        this.totalSize = fileSize;
    }

    @Override
    public int read() throws IOException {
        int c = super.read();

        // 单字节读取返回的是字节值，按 1 个字节计数
        reportProgress(c < 0 ? c : 1);

        return c;
    }

    @Override
    public int read(byte[] b) throws IOException {
        // super.read(b) 会调用 read(b, off, len)，进度已在那里统计
        int bytes = super.read(b);

        return bytes;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytes = super.read(b, off, len);

        reportProgress(bytes);

        return bytes;
    }
    
    @Override
    public void close() throws IOException {
    	super.close();
    	// Reports only after the underlying stream is closed, passing the counted bytes, the start
    	// offset and the file size.
    	listener.onFinished(sessionId, filePath, fileKey, bytesRead, startOffset, totalSize);
    }

    private void reportProgress(int bytes) {
        // 流结束时返回 -1，不计入进度
        if (bytes < 0) {
            return;
        }
        bytesRead += bytes;
        chunkBytes += bytes;
        
        // Fires once more than 131072 bytes have gathered, or when the count reaches the file size
        // exactly; with 64 KiB reads, the first report comes after the third read, at 196608
        // bytes.
        if (chunkBytes > 128 * 1024 || (totalSize == bytesRead)){
        	listener.onProgress(sessionId, filePath, partKey, bytesRead, totalSize);
        	chunkBytes = 0;
        }
    }
}
