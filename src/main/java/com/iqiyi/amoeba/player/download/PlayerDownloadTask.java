/*
 * Holds the shared state of a player download task for a whole resource or for one named segment
 * of it, while subclasses supply read and seek. The constructor takes the URL, path and size
 * counters from either the resource or the segment, and start makes sure the target directory
 * exists. stop and failures call saveProgress, which writes three counters to
 * "<filePath>.playerinfo" when they are complete, or else deletes the temp file. finish moves the
 * temp file into place, removes the info file and logs the speed, once only. setSeekPosition
 * records a position together with a static pending flag that a subclass read consumes.
 */
package com.iqiyi.amoeba.player.download;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.PlayerResources;
import com.iqiyi.amoeba.player.resource.ResourceData;
import com.iqiyi.amoeba.player.util.UrlUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Base download task for one resource or one segment of it. Subclasses supply read and seek. This
 * class keeps resume progress in a ".playerinfo" file next to filePath, and partial data in
 * ".playertemp".
 */
public class PlayerDownloadTask
{
    private static final String TAG = "AMB_PLAY_PlayerDownloadTask";

    /**
     * This flag is static, so a seek requested on any task stays pending for every instance until
     * one read consumes it.
     */
    protected static boolean seekPending = false;//下次读数据前需要先调SetPosition

    protected ByteBuffer buffer = null;
    protected String url;
    protected String filePath;
    protected String cacheKey;
    protected long contentLength;
    protected long totalSize;
    protected ResourceData resource;
    protected ResourceData.Segment segment;
    protected DownloadParams params;
    protected boolean cancelled = false;
    protected long position = 0;
    protected long startOffset;
    protected boolean ready = false;
    protected long downloadedBytes;
    protected long playerBase;
    private boolean finished = false;
    protected long startBytes;
    private long startTime;
    private long createTime = System.currentTimeMillis();

    PlayerDownloadTask(ResourceData resource, ResourceData.Segment segment, String cacheKey, DownloadParams params)
    {
        this.resource = resource;
        this.segment = segment;
        this.cacheKey = cacheKey;
        this.params = params;

        // With no segment the whole resource is used. Otherwise the encoded segment name is
        // appended to the URL, the raw name is appended to the path, and the counters come from
        // segment.size, start and end.
        if (segment == null)
        {
            this.url = resource.uri;
            this.startOffset = resource.startTime;
            this.filePath = resource.pathName;
            this.contentLength = resource.length;
            this.totalSize = resource.position;
        }
        else
        {
            this.url = resource.uri + UrlUtils.encodePath(segment.name);
            this.startOffset = segment.size;
            this.filePath = resource.pathName + segment.name;
            this.contentLength = segment.start;
            this.totalSize = segment.end;
        }

        // Starting at startOffset means saveProgress records bytes from earlier runs as already
        // downloaded.
        this.downloadedBytes = startOffset;
    }


    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public boolean isReady()
    {
        return ready;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void start()
    {

        // These two values form the baseline for the speed that finish logs.
        startBytes = startOffset;
        startTime = System.currentTimeMillis();

        AlogLogger.info(TAG, "start download " + url + " to: " + filePath);

        // updatePlayerLength later adds startOffset to this base value.
        playerBase = resource.updatedAt;

        File file = new File(filePath);
        File parent = new File(file.getParent());

        // A failure of mkdirs is only logged, and start carries on.
        if(!parent.exists()){
            if(!parent.mkdirs()){
                AlogLogger.info(TAG,"mkdirs fail! ");
            }
        }

    }


    public void stop()
    {
        saveProgress();
    }

    protected void onResult(PlayerResources.ResourceResult2 result)
    {

    }

    protected void finish(boolean needRenameTmpFile)
    {
        // Makes finish a no-op on any call after the first, and updatePlayerLength also stops once
        // finished is set.
        if (finished)
        {
            return;
        }

        if (needRenameTmpFile) {
            String tempFileName = this.filePath + ".playertemp";
            File tempFile = new File(tempFileName);
            File file = new File(this.filePath);

            // A failed rename is only logged, and the task is still marked finished.
            if(!tempFile.renameTo(file)){
                AlogLogger.info(TAG,"rename fail");
            }

        }

        // Marks all content as downloaded, which makes the equality check in updatePlayerLength
        // hold.
        downloadedBytes = startOffset = contentLength;

        // Runs before finished is set, so for example playerBase 500 and contentLength 2000 set
        // updatedAt to 2500.
        updatePlayerLength(true);




        String infoFileName = this.filePath + ".playerinfo";

        File infoFile = new File(infoFileName);

        if (infoFile.exists() && !infoFile.delete())
        {
            AlogLogger.info(TAG,"delete info file fail");
        }

        // For example, 2048000 new bytes in 2000 ms give 2048000 / 1024 / 2000 * 1000 = 1000 KB/s.
        double tmp = ((double) (contentLength - startBytes)) / 1024.0 / (double) (System.currentTimeMillis() - startTime) * 1000.0;

        AlogLogger.info(TAG, String.format(Locale.getDefault(), "download complete speed: %.2f KB/s", tmp));

        finished = true;
    }


    protected void saveProgress()
    {
        // The info file is written only when all three counters are nonzero and downloadedBytes
        // does not exceed contentLength. For example, a downloadedBytes of 0 skips the write and
        // deletes the temp file instead.
        if (downloadedBytes != 0 && contentLength != 0 && totalSize != 0 && downloadedBytes <= contentLength)
        {
            String infoFileName = this.filePath + ".playerinfo";

            File infoFile = new File(infoFileName);

            try
            {
                AlogLogger.debug(TAG, "write file info");

                if (infoFile.exists() || infoFile.createNewFile())
                {
                    // FileOutputStream truncates any earlier content, and the three longs are
                    // written big-endian as 24 bytes in the order totalSize, contentLength,
                    // downloadedBytes.
                    FileOutputStream fs = new FileOutputStream(infoFile);

                    DataOutputStream dos = new DataOutputStream(fs);

                    dos.writeLong(totalSize);
                    dos.writeLong(contentLength);
                    dos.writeLong(downloadedBytes);

                    dos.close();

                    return;
                }

                AlogLogger.error(TAG, "write file info fail!");
                return;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }
        }

        //delete temp file
        String tempName = this.filePath + ".playertemp";
        // Reached only when the condition above fails, because every path inside it returns.
        File tempFile = new File(tempName);
        if(tempFile.exists()){

            AlogLogger.info(TAG,"delete tmp file");
            if(!tempFile.delete()){
                AlogLogger.info(TAG,"delete tmp file fail");
            }

        }
    }



    protected void updatePlayerLength(boolean update)
    {
        if (finished)
        {
            return;
        }

        ResourceData resourceData = this.resource;

        // updatedAt changes only when startOffset equals contentLength, and it is left untouched
        // otherwise.
        if (this.startOffset == contentLength)
        {
            resourceData.updatedAt = this.playerBase + this.startOffset;
        }

        return;
    }


    public void setSeekPosition(long position)
    {
        // The position is applied lazily, by the next read through SetPosition.
        this.position = position;
        // The flag is static, so the next read on any instance performs the SetPosition.
        seekPending = true;
        AlogLogger.debug(TAG, "setSeekPosition: " + position);
        return;
    }

    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    /**
     * sub class override read and seek
     * @param size bytes to read
     * @param fileSize total file size
     * @return bytes read, or a negative value on failure
     */
    public int read(int size, long fileSize)
    {
        // The base class has no data source and always reports failure.
        return -1;
    }

    public void seek(long offset)
    {

    }
}
