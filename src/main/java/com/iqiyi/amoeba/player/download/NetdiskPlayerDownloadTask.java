/*
 * Streams a netdisk file to the player by opening an Octopus INetdiskDown in pull mode, configured
 * from the shared cloud file info, and serving each read call from it. start opens the handle
 * unless the URL is a dummy. read applies a pending seek, retries Read, and returns a byte count
 * or a negative code. The nested callback moves progress and length forward and finishes or fails
 * the task on completion. The handle is shared between the reading thread and stop or completion,
 * so a synchronized reading flag defers Close until a read ends, and the handle is destroyed on
 * TaskExecutor. resourceListener and downloadInfo are static, so the listener of the most recently
 * constructed task receives the events of every instance.
 */
package com.iqiyi.amoeba.player.download;

import android.app.Activity;

import com.iqiyi.amoeba.common.download.CloudFileInfo;
import com.iqiyi.amoeba.common.concurrent.TaskExecutor;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.PlayerResources;
import com.iqiyi.amoeba.player.ResourceListener;
import com.iqiyi.amoeba.player.resource.PlayerHolder;
import com.iqiyi.amoeba.player.resource.ResourceData;
import com.iqiyi.octopus.IDownloadCallback;
import com.iqiyi.octopus.INetdiskDown;
import com.iqiyi.octopus.NetdiskDownHttpParams;
import com.iqiyi.octopus.NetdiskDownloadMethod;
import com.iqiyi.octopus.NetdiskDownloadResult;
import com.iqiyi.octopus.Octopus;
import com.iqiyi.octopus.ResourceResult;
import com.iqiyi.octopus.StringList;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Streams a netdisk file through an Octopus INetdiskDown in pull mode. The player pulls bytes with
 * read, while progress and completion arrive through IDownloadCallback.
 */
public class NetdiskPlayerDownloadTask extends PlayerDownloadTask
{
    private static final String TAG = "AMB_PLAY_AmoebaPlayerNetdiskPlayerDownloadTask";

    /**
     * Static and overwritten by each constructor, so all instances report to the last listener
     * that was given.
     */
    private static ResourceListener resourceListener;
    /**
     * Kept across tasks: startOctopus copies PlayerHolder.controller here and then clears it, so a
     * later start with no new controller reuses this info.
     */
    private static CloudFileInfo downloadInfo;

    IDownloadCallback callback;
    private boolean multiConnection = false;

    INetdiskDown netdiskDown;
    /**
     * stopped and reading are checked together inside synchronized blocks to decide whether Close
     * happens now or when the current read ends.
     */
    private boolean stopped = false;
    private boolean reading = false;
    private Activity activity = null;

    public NetdiskPlayerDownloadTask(Activity activity, ResourceData resource, ResourceData.Segment segment, String cacheKey, DownloadParams params, boolean multiConnection, ResourceListener listener)
    {
        super(resource, segment, cacheKey, params);

        this.multiConnection = multiConnection;
        this.activity = activity;
        resourceListener = listener;
    }

    @Override
    public void start()
    {
        super.start();
        AlogLogger.debug(TAG, "start");

        // A URL containing "DUMMY" starts no download. netdiskDown then stays null, and read
        // returns -1.
        if (!url.contains("DUMMY"))
        {
            startOctopus();
        }
    }

    @Override
    public void stop()
    {
        // stopped is set before taking the lock so that a running read loop breaks at its next
        // pass and lets releaseNetdisk close the handle.
        stopped = true;

        AlogLogger.debug(TAG, "Stop()" + ", reading: " + reading + ", netdiskDown: " + (netdiskDown == null));

        synchronized (this) {
            // While a read is in progress the handle is left open, and releaseNetdisk closes it
            // after that read because stopped is already true.
            if(!reading && netdiskDown != null ){
                AlogLogger.debug(TAG, "Stop(), netdiskDown.Close() begin");
                netdiskDown.Close();
                AlogLogger.debug(TAG, "Stop(), netdiskDown.Close() end");

                // The handle is copied into a local before the field is cleared, so the lambda
                // destroys this handle off the calling thread.
                INetdiskDown netdisk = netdiskDown;
                TaskExecutor.execute(() -> {
                    destroyNetdisk(netdisk);
                });
                netdiskDown = null;
            }
        }

        // The base stop saves resume progress or deletes the temp file.
        super.stop();
    }

    private static void destroyNetdisk(INetdiskDown netdisk){
        Octopus.Octopus_DestroyNetdiskDown(netdisk);
    }

    private void startOctopus()
    {
        if (PlayerHolder.controller != null)
        {
            downloadInfo = PlayerHolder.controller;
        }

        NetdiskDownHttpParams netdisk = new NetdiskDownHttpParams();
        netdisk.setUrls(new StringList(downloadInfo.urls));
        netdisk.setCookie(downloadInfo.cookie);
        netdisk.setSave_name(downloadInfo.name);

        // For example, a filePath of /a/b/c.mp4 gives /a/b/ as the save path.
        String saveFilePath = filePath.substring(0, filePath.lastIndexOf(File.separator)) + File.separator;//去掉文件名,只含文件夹路径,再加上分隔符;
        netdisk.setSave_path(saveFilePath);

        netdisk.setCloudcfg(downloadInfo.cloudCfg);
        netdisk.setMulti_connection(multiConnection);

        callback = new NetdiskDownloadCallback();
        netdisk.setCb(callback);

        // The controller is consumed here, so the next task only sees fresh cloud info if
        // something sets it again.
        PlayerHolder.controller = null;

        // An existing handle is reused rather than created again.
        if(netdiskDown == null){
            netdiskDown = Octopus.Octopus_CreateNetdiskDown();
        }

        // When creation fails, progress is saved and a file failure is reported; the base onResult
        // does nothing unless it is overridden.
        if (netdiskDown == null)
        {
            saveProgress();

            onResult(PlayerResources.ResourceResult2.RESOURCE_RESULT_FAIL_FILE);

            AlogLogger.error(TAG, "startOctopus(), Octopus.Octopus_CreateNetdiskDown() failed, netdiskDown == null");
        }
        else
        {
            AlogLogger.debug(TAG, "startOctopus(), Octopus.Octopus_CreateNetdiskDown() success.");
            // In pull mode data is only obtained through Read calls in read.
            netdiskDown.Open(netdisk, NetdiskDownloadMethod.NETDISK_DOWNLOAD_PULL);
            updatePlayerLength(true);
        }
    }

    class NetdiskDownloadCallback extends IDownloadCallback
    {
        @Override
        public void ProgressCallback(long currentSize, long totalDownloadSize, long fileLength, String extra)
        {
            AlogLogger.debug(TAG, "ProgressCallback " + currentSize);

            // Both counters are replaced by the engine's values; once startOffset equals
            // contentLength, updatePlayerLength moves resource.updatedAt.
            startOffset = currentSize;
            downloadedBytes = totalDownloadSize;

            // When the server reports a new length, the player total shifts by the difference. For
            // example, old 1000 and new 800 reduce resource.length by 200.
            if (contentLength != fileLength)
            {
                AlogLogger.debug(TAG, "old length: " + contentLength + " new length: " + fileLength);
                resource.length -= contentLength - fileLength;
                contentLength = fileLength;
            }

            updatePlayerLength(true);

            // The listener is given resource.pathName with ".ambtemp" appended, not filePath.
            String playerOrFileName = resource.pathName + ".ambtemp";

            if (resourceListener != null)
            {
                resourceListener.onResourceProgress(playerOrFileName, currentSize, totalDownloadSize, fileLength);
            }
        }

        @Override
        public void DownloadComplete(int result)
        {
            ResourceResult result2;

            AlogLogger.debug(TAG, "DownloadComplete " + result);

            // The raw int is compared with the SWIG enum value; any other code is treated as a
            // failure.
            if (result == NetdiskDownloadResult.NETDISK_DOWNLOAD_SUCCESS.swigValue())
            {
                result2 = ResourceResult.RESOURCE_RESULT_SUCCESS;

                // finish renames the ".playertemp" file to filePath and deletes the ".playerinfo"
                // file.
                finish(true);
                synchronized (NetdiskPlayerDownloadTask.this)
                {
                    // During a read, stopped makes releaseNetdisk close the handle when it ends.
                    if (reading)
                    {
                        stopped = true;
                    }
                    else if (netdiskDown != null)
                    {

                        AlogLogger.debug(TAG,"Close Octopus_DestroyNetdiskDown");
                        netdiskDown.Close();

                        INetdiskDown down = netdiskDown;
                        // The callback instance is captured so that the lambda calls its own
                        // destroyNetdisk after the field has been cleared.
                        NetdiskDownloadCallback that = this;
                        TaskExecutor.execute(() -> {
                            that.destroyNetdisk(down);
                        });

                        netdiskDown = null;
                    }
                }
            }
            else
            {
                result2 = ResourceResult.RESOURCE_RESULT_FAIL_INNER;

                saveProgress();

                onResult(PlayerResources.ResourceResult2.RESOURCE_RESULT_FAIL_INNER);
            }

            // The listener is told the outcome with filePath on both success and failure.
            if (resourceListener != null)
            {
                resourceListener.onResourceResultWithMessage(result2, filePath);
                AlogLogger.debug(TAG, filePath);
            }
        }

        private void destroyNetdisk(INetdiskDown down){
            Octopus.Octopus_DestroyNetdiskDown(down);
        }

        @Override
        public void Mp4ParserComplete(int result)
        {
            AlogLogger.debug(TAG, "Mp4ParserComplete: " + result);
            if (resourceListener != null)
            {
                // The raw code is converted with swigToEnum before it is passed on.
                resourceListener.onResourceResult(ResourceResult.swigToEnum(result));
            }
        }
    }

    //Read from Octopus
    @Override
    public int read(int size, long fileSize)
    {
        AlogLogger.debug(TAG, "read(), fileSize: " + fileSize + ", [" + position + ", " + size + "]");

        // The request is clamped to the end of the file; for example, fileSize 1000, position 900
        // and size 200 give size 100. When position is already at or past fileSize, size is left
        // as it is.
        if (fileSize > 0 && (position + size) > fileSize && (position < fileSize))
        {
            size = (int) (fileSize - position);

            AlogLogger.debug(TAG, "reset size, fileSize: " + fileSize + ", [" + position + ", " + size + "]");
        }

        // The result stays -1 when size is not positive or no handle exists. It becomes -2 on
        // cancel or on a failure that is not retried, and otherwise it is the byte count.
        int ret = -1;
        if (size > 0)
        {
            // A new direct buffer is allocated on every read; callers fetch the data through
            // getBuffer.
            buffer = ByteBuffer.allocateDirect(size);
            // A one-element array that Read fills with the number of bytes it delivered.
            int[] pLength = {0};

            // Marks reading under the lock so that stop and completion defer Close until
            // releaseNetdisk runs.
            if (beginRead())
            {
                // Consumes the static pending flag; the SetPosition result is only logged.
                if (seekPending)
                {
                    int retval = netdiskDown.SetPosition(position);
                    AlogLogger.debug(TAG, "read(), bNeedSetPosition：" + seekPending + ", SetPosition: " + position +
                            ", result: " + retval);

                    seekPending = false;
                }

                AlogLogger.debug(TAG, "read(), stopped: "+ stopped + ", netdiskDown: " + (netdiskDown == null));

                // At most 30 attempts are made, and only a Read result of 4 leads to another
                // attempt.
                for (int i=0; i<30; ++i) {
                    if(stopped){
                        break;
                    }
                    if(netdiskDown == null){
                        break;
                    }

                    if (cancelled)
                    {
                        AlogLogger.debug(TAG, "read(), cancel netdiskDown.Read(), offset: " + position + ", retry: " + (i+1));
                        ret = -2;
                        break;
                    }
                
                    int readRet = netdiskDown.Read(buffer, pLength, position, 1000000);
                    if (readRet == 0)
                    {
                        if (buffer == null)
                        {
                            AlogLogger.error(TAG, "read(), buffer = null" + ", ret: " + readRet + ", pLength[0]: " + pLength[0] + ", offset: " + position);
                        }
                        else
                        {
                            AlogLogger.debug(TAG, "read(), ret: " + readRet + ", pLength[0]: " + pLength[0] + ", offset: " + position + ", data= " + (buffer.capacity() >= 4 ? "" + buffer.get(0) + buffer.get(1) + buffer.get(2) + buffer.get(3) : ""));
                        }

                        // Advancing position makes consecutive reads continue sequentially without
                        // a seek.
                        position += pLength[0];

                        ret = pLength[0];
                        break;
                    }
                    else if (readRet == 4)
                    {
                        AlogLogger.error(TAG, "read failed, ret: " + readRet + ", offset: " + position + ", retry: " + (i+1));
                        continue;
                    }

                    AlogLogger.error(TAG, "read failed and not retry, ret: " + readRet + ", offset: " + position + ", retry: " + (i+1));
                    ret = -2;
                    break;
                }

                // Runs after every read that began, to clear reading and close the handle if a
                // stop arrived during the read.
                releaseNetdisk();
            }
        }

        return ret ;
    }

    /**
     * Returns false, and read returns -1, when no handle exists.
     */
    private synchronized boolean beginRead(){
        reading = netdiskDown != null;
        return reading;
    }

    private synchronized void releaseNetdisk(){
        reading = false;
        if(stopped){
            if(netdiskDown != null ){
                netdiskDown.Close();
                INetdiskDown netdisk = netdiskDown;
                TaskExecutor.execute(() -> {
                    destroyNetdisk(netdisk);
                });
                netdiskDown = null;
            }
        }
    }

    @Override
    public void seek(long offset)
    {
        // Applied immediately, unlike setSeekPosition, which defers the move to the next read.
        if (netdiskDown != null)
        {
            netdiskDown.SetPosition(offset);
        }
    }
}
