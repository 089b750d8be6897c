/*
 * Drives an Android H.264 encoder that takes frames through an input Surface and turns its output
 * into packets for a PacketQueue. The constructor picks the key-frame interval, may raise the
 * format to High profile at a computed level, then configures and starts the codec; the caller
 * draws into the Surface returned by getInputSurface. Each encode call records the caller's
 * timestamp in a FIFO, drains every ready output buffer, splits SPS/PPS/SEI prefixes from slice
 * data with findNal, queues the SPS+PPS config packet once, and queues each slice with the oldest
 * recorded timestamp as its DTS. encode(true, ...) signals end of stream, and release stops and
 * frees the codec and the Surface. Caught codec failures set the static encoderDisabled flag,
 * which later instances also see.
 */
package com.velreren.qyrecorder.encoder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;

import com.velreren.qyrecorder.IStreamListener;
import com.velreren.qyrecorder.StreamConfig;
import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.audio.AudioCaptureThread;
import com.velreren.qyrecorder.queue.Packet;
import com.velreren.qyrecorder.queue.PacketQueue;
import com.velreren.qyrecorder.stream.RtmpStreamer;
import com.velreren.qyrecorder.stream.StreamParams;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static net.butterflytv.rtmp_client.RTMPMuxer.SdkCLog;

/**
 * Wraps a MediaCodec H.264 encoder that takes its input from a Surface and
 * hands the encoded SPS/PPS and frame data to a packet queue.
 */
@SuppressLint("NewApi") public class VideoEncoderCore
{
    /**
     * Key-frame interval in seconds, shared by all instances because it is static; each
     * constructor overwrites it with a value from 1 to 3, and requestKeyFrame and setBitrate scale
     * their timing checks by it.
     */
    public static int iFrameInterval = 2; // default value(I frame)=2s, max interval =3s
    /**
     * Read once when the class loads, and used to choose between the pre-Lollipop output buffer
     * array and getOutputBuffer.
     */
    private static final int sdkVersion = RtmpStreamer.getAndroidSdkInt();

    /**
     * Set by caught codec failures in this class and never cleared here; while it is true, later
     * constructors skip the High profile setup.
     */
    public static boolean encoderDisabled = false;

    private boolean videoLogEnabled = false;
    private boolean timestampLogEnabled = false;
    private boolean verboseLog = false;
    /**
     * The constructor overwrites all four flags from the debug settings, so these initial values
     * are replaced before any other method runs.
     */
    private boolean seiLogEnabled = true;

    /**
     * Cursor shared by successive findNal calls: searchFrom is where the next scan starts,
     * nalStart is the index of the NAL header byte just after its four-byte start code, and
     * nalLength counts the bytes up to the next start code or the end of the data.
     */
    public static class NalLocation
    {
        public int nalStart = 0;
        public int nalLength = 0;
        public int searchFrom = 0;
    }
    private int frameRate;
    /**
     * Input timestamps in the order encode received them; each queued slice takes the oldest one,
     * so inputs and outputs stay paired one to one only while the encoder emits one slice buffer
     * per input frame. The capacity of 32 matches the drop threshold in offerTimestamp.
     */
    private BlockingQueue<Integer> timestampQueue = new LinkedBlockingQueue<Integer>(32);
    /**
     * SPS followed by PPS, each with its four-byte start code, built from the first buffer that
     * carries both and kept for the life of the instance.
     */
    private byte[] configBytes = null;
    private MediaCodec mediaCodec;
    private Surface inputSurface;
    /**
     * Time in ms of the last key frame requested or seen in output; output IDR, SPS and PPS units
     * refresh it, so a sync request only goes out when the encoder has not produced a key frame on
     * its own.
     */
    private long lastKeyFrameTime = 0;
    /**
     * Nonzero only when High profile was configured; it then turns on the PTS-minus-DTS value in
     * frame.flags.
     */
    private volatile int avcLevel = 0;
    private volatile long lastPresentationTimeUs = -2;
    /**
     * -1 means no slice has been queued yet; otherwise it holds the DTS in ms of the last queued
     * slice, which encode keeps strictly increasing.
     */
    private volatile int lastTimestamp = -1;
    /**
     * 0 marks a session that has not started; encode resets the counters and spsPpsSent when it
     * sees 0, and end of stream and release set it back to 0.
     */
    private long startTime = 0;
    private long inputCount = 0;
    private long encodedFrameCount = 0;
    /**
     * True once the queue has accepted the config packet; no slice is queued before that.
     */
    private boolean spsPpsSent = false;
    /**
     * Receives the config and frame packets; encode checks its remaining capacity before it drains
     * the codec.
     */
    PacketQueue packetQueue;
    /**
     * Configures the encoder and prepares the input Surface.
     */
    public VideoEncoderCore(int width, int height, int bitRate, int frameRate, PacketQueue packetQ) throws IOException
    {
        // Any exception below disables the encoder, frees whatever was already created and is
        // rethrown as IOException, so the caller never gets a half-built instance.
        try
        {
            this.videoLogEnabled = com.velreren.qyrecorder.StreamFactory.getInstance().isDebugEnabled("video");
            this.timestampLogEnabled = com.velreren.qyrecorder.StreamFactory.getInstance().isDebugEnabled("timestamp");
            this.avcLevel = 0;
            // SEI and SPS layout logging follows either debug flag, while verbose logging needs
            // both.
            this.seiLogEnabled = this.videoLogEnabled || this.timestampLogEnabled;
            this.verboseLog = (this.videoLogEnabled && this.timestampLogEnabled);
            if (this.verboseLog)
            {
                SdkCLog(1, "qysdk.videoEncoder video MediaCodec creating ");
            }
            this.packetQueue = packetQ;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            this.frameRate = frameRate;

            // The start counts as a key frame, so no sync frame is requested until a full interval
            // has passed.
            lastKeyFrameTime = SystemClock.elapsedRealtime();
            // Interval rule: 1 s, or 2 s when the configured delay is at least 1000 ms, plus 1 s
            // when the bit rate exceeds 1024 kbps by at least 500 kbps and the result is still
            // under 3. Example: 1,600,000 bps gives (1600 - 1024) / 500 = 1, so 1 becomes 2;
            // 1,500,000 bps gives 476 / 500 = 0 and no increase.
            iFrameInterval = 1;
            if (StreamConfig.getDelayTime() >= 1000)
            {
                iFrameInterval = 2;
            }
            iFrameInterval += ((bitRate / 1000 - 1024) / 500 >= 1 && iFrameInterval < 3) ? 1 : 0;

            mediaCodec = MediaCodec.createEncoderByType("video/avc");
            MediaCodecInfo codecInfo = mediaCodec.getCodecInfo();
            if (codecInfo != null)
            {
                String codecName = codecInfo.getName();
                // For a codec whose name starts with OMX.k3, width and height are rounded down to
                // multiples of 16 and the new size is published through StreamParams, so later
                // stages see the size actually encoded. Example: 1080 becomes 1072, while 720
                // stays 720.
                if (codecName.startsWith("OMX.k3"))
                {
                    width = width & ~0xf;
                    height = height & ~0xf;
                    SdkCLog(1, "qysdk.videoEncoder OMX.k3 detected,round width/height to " + width + "/"
                            + height);
                    StreamParams.setEncodeSize(width, height);
                }
            }
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            // The Surface color format means input arrives only through the Surface created below,
            // never through input buffers.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VideoEncoderCore.iFrameInterval);
            boolean spsHigh = false;
            // spsHigh decides whether High profile is attempted. In high-resolution mode it needs
            // width + height above 1200; otherwise it needs a frame rate above the cutoff and
            // width + height of at least 990. For example, 1280x720 at 25 fps qualifies, while
            // 640x320 (sum 960) does not.
            if (StreamFactory.getInstance().isHighResolutionMode())
            {
                spsHigh = (width + height) > 1200;
            }
            else
            {
                // The frame-rate cutoff is 10 when setRtmpMode(-1) returns true, otherwise
                // 15.
                if (this.frameRate <= (StreamParams.setRtmpMode(-1) ? 10 : 15))
                {
                    spsHigh = false;
                }
                else if ((width + height) >= 990)
                {
                    spsHigh = true;
                }
            }
            // High profile needs API 23 or later, no earlier encoder failure, spsHigh, and the
            // voice-communication audio path turned off.
            if (RtmpStreamer.getAndroidSdkInt() >= 23 && !encoderDisabled && spsHigh
                    && !AudioCaptureThread.useVoiceComm)
            {
                int profileLevel = 1024;
                // The level comes from the macroblock rate (whole 16x16 blocks per second, with
                // partial blocks truncated) and the pixel rate, tested from the largest threshold
                // down. Example: 1280x720 at 30 fps gives 80 * 45 * 30 = 108000 macroblocks and
                // 27,648,000 pixels per second; the first three tests fail and the fourth picks
                // 1024.
                int mbPs = (width / 16) * (height / 16) * this.frameRate;
                if (mbPs >= 245760)
                {
                    profileLevel = 8192;
                }
                else if (mbPs >= 216000)
                {
                    profileLevel = 2048;
                }
                else if (width * height * this.frameRate > 55296000)
                {
                    profileLevel = 2048;
                }
                else if (mbPs >= 108000 || width * height * this.frameRate > 27648000)
                {
                    profileLevel = 1024;
                }
                else if (mbPs >= 40500 || width * height * this.frameRate > 10368000)
                {
                    profileLevel = 512;
                }
                else if (mbPs >= 20250 || width * height * this.frameRate > 5184000)
                {
                    profileLevel = 256;
                }
                else if (mbPs >= 19800 || width * height * this.frameRate > 5068800)
                {
                    profileLevel = 128;
                }
                else
                {
                    profileLevel = 64;
                }
                // Passes if the codec created here supports High profile at this level or
                // above. On failure avcLevel stays 0, which
                // disables the PTS offset in frame.flags.
                if (supportsProfile("video/avc", true, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                        profileLevel))
                {
                    mediaFormat.setInteger(MediaFormat.KEY_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                    mediaFormat.setInteger(MediaFormat.KEY_LEVEL, profileLevel);
                    // Stored so that encode knows to fill frame.flags.
                    this.avcLevel = profileLevel;
                    SdkCLog(1, "qysdk.videoEncoder video MediaCodec format: " + mediaFormat
                            + ", PROFILE:AVCProfileHigh,LEVEL:" + profileLevel);
                }
                else
                {
                    this.avcLevel = 0;
                }
            }
            else if (verboseLog)
            {
                SdkCLog(1, "qysdk.videoEncoder video MediaCodec format: " + mediaFormat
                        + ", PROFILE:default");
            }

            // Surface input requires configure before createInputSurface, and the Surface before
            // start. The session state is then reset so that the first encode call begins fresh.
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = mediaCodec.createInputSurface();
            mediaCodec.start();
            startTime = 0;
            configBytes = null;
            lastTimestamp = -1;
            lastPresentationTimeUs = -2;
            inputCount = 0;
            encodedFrameCount = 0;
            spsPpsSent = false;
            if (verboseLog)
            {
                SdkCLog(1, "qysdk.videoEncoder video MediaCodec created ");
            }
        }
        catch (Exception err)
        {
            encoderDisabled = true;
            SdkCLog(4, "qysdk.videoEncoder create video MediaCodec: " + err.getMessage());
            // release checks each object for null, so it also works when createEncoderByType
            // itself failed.
            release();
            throw new IOException("create VideoEncoderCore: " + err.getMessage());
        }
    }
    
    /**
     * Asks for a sync frame when more than frameRate * iFrameInterval frames have been encoded and
     * more than 1.2 intervals have passed since the last key frame. Example: at 25 fps and an
     * interval of 2, it needs over 50 frames and more than 2400 ms. Returns false below KitKat or
     * when setParameters throws, which also sets encoderDisabled; encode ignores the result.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean requestKeyFrame()
    {
        if(VideoEncoderCore.sdkVersion < Build.VERSION_CODES.KITKAT)
            return false;
        long currenttime = SystemClock.elapsedRealtime();
        if (encodedFrameCount > frameRate * VideoEncoderCore.iFrameInterval && currenttime > lastKeyFrameTime + VideoEncoderCore.iFrameInterval * 1200)
        {
            try
            {
                // The time is stored before setParameters, so a failing request is not repeated
                // until another interval has passed.
                lastKeyFrameTime = currenttime;
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mediaCodec.setParameters(params);
            }
            catch (Exception e2)
            {
                encoderDisabled = true;
                SdkCLog(4, "qysdk.videoEncoder request key frame: " + e2.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Releases the MediaCodec and the input Surface.
     */
    public void release() {
        startTime = 0;
        try {
            if (mediaCodec != null) {
                if (verboseLog) {
                    SdkCLog(1, "qysdk.videoEncoder releasing encoder objects, Begin");
                }
                mediaCodec.stop();
            }
        } catch (Exception ste){
            SdkCLog(4, "qysdk.videoEncoder mediaCodec stop: " + ste.getMessage());
        }
        try
        {
            if (mediaCodec != null)
            {
                if (verboseLog)
                {
                    SdkCLog(1, "qysdk.videoEncoder releasing encoder objects, stoped,releasing");
                }
                mediaCodec.release();
                mediaCodec = null;
                if (verboseLog)
                {
                    SdkCLog(1, "qysdk.videoEncoder releasing encoder objects, End");
                }
            }
            if (inputSurface != null)
            {
                if (verboseLog)
                {
                    SdkCLog(1,
                            "qysdk.videoEncoder releasing videoEncoder mInputSurface, Begin");
                }
                inputSurface.release();
                inputSurface = null;
                if (verboseLog)
                {
                    SdkCLog(1, "qysdk.videoEncoder releasing videoEncoder mInputSurface, End");
                }
            }
        }
        catch (Exception e)
        {
            SdkCLog(4, "qysdk.videoEncoder mediaCodec release: " + e.getMessage());
        }
    }

    /**
     * Changes the target bit rate while the codec runs. When more than frameRate * iFrameInterval
     * frames have been encoded and at least one full interval has passed since the last key frame,
     * it also asks for a sync frame in the same setParameters call; at 30 fps with an interval of
     * 2, that means more than 60 frames and 2000 ms. Any exception sets encoderDisabled and
     * returns false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean setBitrate(int vBPS)
    {
        try
        {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, vBPS);
            long currenttime = SystemClock.elapsedRealtime();
            if (encodedFrameCount > frameRate * VideoEncoderCore.iFrameInterval
                    && currenttime >= lastKeyFrameTime + VideoEncoderCore.iFrameInterval * 1000)
            {
                lastKeyFrameTime = currenttime;
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            }
            mediaCodec.setParameters(params);
        }
        catch (Exception e)
        {
            encoderDisabled = true;
            SdkCLog(4, "qysdk.videoEncoder dynamic change BPS: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Drains encoded output and returns the number of slices handed to the queue in this call,
     * including any the queue refused. Returns 0 when nothing was ready, the queue is full or a
     * stop was requested, and -1 when a buffer lacks a usable SPS/PPS pair before configBytes
     * exists. A negative timestamp drains output without recording an input frame.
     */
    public int encode(boolean endOfStream, int timestamp)
    {
        if (endOfStream)
        {
            // Clearing startTime makes the next non-EOS call start a new session with fresh
            // counters.
            startTime = 0;
            if (verboseLog)
            {
                SdkCLog(1, "qysdk.videoEncoder endOfStream, sending EOS to encoder");
            }
            mediaCodec.signalEndOfInputStream();
            return 0;
        }
        if (startTime == 0)
        {
            startTime = SystemClock.elapsedRealtime();
            inputCount = 0;
            encodedFrameCount = 0;
            spsPpsSent = false;
            lastPresentationTimeUs = -2;
        }
        if (timestamp>=0)
        {
            inputCount++;
            offerTimestamp(timestamp);
        }

        // With a full queue nothing is dequeued, so encoded output waits inside the codec until a
        // later call finds room; the timestamp has already been recorded above.
        if (packetQueue.remainingCapacity() == 0)
        {
            int videoCount = packetQueue.getCount(1);
            if (videoLogEnabled)
            {
                SdkCLog(3, "qysdk.videoEncoder packetQueue remainingcapacity"
                        + packetQueue.remainingCapacity() + ";videoCount=" + videoCount + ";packetQueue.size()="
                        + packetQueue.size());
            }
            return 0;
        }

        int outFrames = 0;
        try
        {
            // The result is ignored; a failed request has already set encoderDisabled.
            requestKeyFrame();
            ByteBuffer[] encoderOutputBuffers = null;
            if (VideoEncoderCore.sdkVersion < Build.VERSION_CODES.LOLLIPOP)
            {
                // Android 5.0(API Level 21以后新增了getOutputBuffer方法直接获取ByteBuffer
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Waits up to 5 ms for the first buffer; later buffers in the loop wait up to 2 ms.
            int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 5000);
            // When stopping, a dequeued buffer is still handed back, so the codec does not keep
            // holding it.
            if (TextureEncoder.isStopRequested())
            {
                if (encoderStatus >= 0)
                {
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);
                }
                return 0;
            }
            // no output available yet
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                if (timestamp>=0 && lastTimestamp < timestamp && timestampLogEnabled && videoLogEnabled)
                {
                    SdkCLog(
                            1,
                            "qysdk.videoEncoder dequeueOutputBuffer(0)==INFO_TRY_AGAIN_LATER1; TS_Queue timestamp offer"
                                    + timestamp + "TS_Queue.size()=" + timestampQueue.size());
                }
                return 0;
            }
            // number of slice frames seen in this call
            int dequeueCount = 0;
            boolean timestampPooled = false;
            int configLength = 0;
            // Drains every ready buffer. Each negative status ends the loop, so format and
            // buffer-change notices end this call and output resumes on the next one; each real
            // buffer is processed, released and followed by another dequeue.
            while (true)
            {
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    if (lastTimestamp < timestamp && timestampLogEnabled)
                    {
                        SdkCLog(
                                3,
                                "qysdk.videoEncoder dequeueOutputBuffer(0)==INFO_TRY_AGAIN_LATER2; TS_Queue timestamp offer"
                                        + timestamp + "TS_Queue.size()=" + timestampQueue.size());
                    }
                    break;
                }
                else if (VideoEncoderCore.sdkVersion < Build.VERSION_CODES.LOLLIPOP
                        && encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    // not expected for an encoder
                    mediaCodec.getOutputBuffers();
                    if (lastTimestamp < timestamp && timestampLogEnabled)
                    {
                        SdkCLog(
                                1,
                                "qysdk.videoEncoder dequeueOutputBuffer(0)==INFO_OUTPUT_BUFFERS_CHANGED; TS_Queue timestamp offer"
                                        + timestamp + "TS_Queue.size()=" + timestampQueue.size());
                    }
                    if (verboseLog)
                    {
                        SdkCLog(3, "qysdk.videoEncoder dequeueOutputBuffer(0)<0; timestamp:"
                                + timestamp + " MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                    }
                    break;
                }
                else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    if (lastTimestamp < timestamp && timestampLogEnabled)
                    {
                        SdkCLog(
                                1,
                                "qysdk.videoEncoder dequeueOutputBuffer(0)==INFO_OUTPUT_FORMAT_CHANGED; TS_Queue timestamp offer"
                                        + timestamp + "TS_Queue.size()=" + timestampQueue.size());
                    }
                    if (verboseLog)
                    {
                        SdkCLog(1, "qysdk.videoEncoder dequeueOutputBuffer(0)<0; timestamp:"
                                + timestamp + " MediaCodec.INFO_OUTPUT_FORMAT_CHANGED");
                    }
                    // The new format is fetched but not kept; SPS and PPS are taken from the
                    // output buffers instead.
                    mediaCodec.getOutputFormat();

                    break;
                }
                else if (encoderStatus < MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    if (lastTimestamp < timestamp && timestampLogEnabled)
                    {
                        SdkCLog(1, "qysdk.videoEncoder dequeueOutputBuffer(0)==" + encoderStatus
                                + "; TS_Queue timestamp offer" + timestamp + "TS_Queue.size()="
                                + timestampQueue.size());
                    }
                    if (verboseLog)
                    {
                        SdkCLog(3, "qysdk.videoEncoder dequeueOutputBuffer(0)<0; timestamp:"
                                + timestamp + " unexpected result from encoder.dequeueOutputBuffer: "
                                + encoderStatus);
                    }
                    break;
                }

                ByteBuffer encodedData;
                if (VideoEncoderCore.sdkVersion < Build.VERSION_CODES.LOLLIPOP)
                {
                    encodedData = encoderOutputBuffers[encoderStatus];
                }
                else
                {
                    encodedData = mediaCodec.getOutputBuffer(encoderStatus);
                }
                if (encodedData == null && videoLogEnabled)
                {
                    SdkCLog(3, "qysdk.videoEncoder encoderOutputBuffer[ " + encoderStatus + "] was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && verboseLog)
                {
                    // Logged at level 1 for the first 60 frames and for every 300th after that,
                    // and at level 0 otherwise.
                    boolean printLog = ((encodedFrameCount % 300 == 1) || encodedFrameCount < 60);
                    SdkCLog(printLog ? 1 : 0, "qysdk.videoEncoder ignoring BUFFER_FLAG_CODEC_CONFIG");
                }
                if (bufferInfo.size != 0)
                {
                    // Limiting the buffer to offset through offset + size makes remaining() equal
                    // the payload length.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    if ((bufferInfo.offset > 0 || (encodedData.remaining() != bufferInfo.size))
                            && verboseLog)
                    {
                        SdkCLog(1, "qysdk.videoEncoder bufferInfo.offset" + bufferInfo.offset
                                + "; bufferInfo.size:" + bufferInfo.size);
                    }

                    Packet frame = new Packet();
                    // The first five bytes are a four-byte start code and the first NAL header,
                    // whose low five bits give the unit type. The position is then reset so that
                    // the copy below starts at the beginning of the payload.
                    byte[] nalHead = new byte[5];
                    encodedData.get(nalHead, 0, 5);
                    encodedData.position(bufferInfo.offset);
                    // Only 00 00 00 01 start codes are expected; any other prefix is logged but
                    // still processed.
                    if (nalHead[0] != 0 || nalHead[1] != 0 || nalHead[2] != 0 || nalHead[3] != 1)
                    {
                        SdkCLog(4, "qysdk.videoEncoder nal bytes [0~4]" + nalHead[0] + ","
                                + nalHead[1] + ",," + nalHead[2] + "," + nalHead[3] + "," +
                                nalHead[4]);
                    }
                    frame.length = encodedData.remaining();

                    frame.data = new byte[encodedData.remaining()];
                    encodedData.get(frame.data, 0, frame.data.length);
                    // slice_begin_offset stays -1 when the buffer holds no slice, as in a
                    // config-only buffer, and then no data packet is queued from it.
                    int slice_begin_offset = -1;
                    int slice_length = 0;
                    if (isIdr(nalHead[4]) || isSlice(nalHead[4]))
                    {
                        slice_begin_offset = 0;
                        slice_length = frame.length;
                    }
                    if (isIdr(nalHead[4]))
                    {
                        lastKeyFrameTime = SystemClock.elapsedRealtime();
                    }
                    // Buffers that begin with SPS, PPS or SEI are walked NAL by NAL until the
                    // first IDR or non-IDR slice longer than 6 bytes. Example: a 10-byte SPS at 0,
                    // a 4-byte PPS at 14 and an IDR at 22 give begin_offset 0 with sps_length 14,
                    // pps_begin_offset 14 with pps_length 8, and slice_begin_offset 22 with
                    // slice_length frame.length - 22.
                    if (isSps(nalHead[4]) || isPps(nalHead[4]) || isSei(nalHead[4]))
                    {
                        VideoEncoderCore.NalLocation loc = new VideoEncoderCore.NalLocation();
                        int begin_offset = -1;
                        int sps_length = 0;
                        int pps_length = 0;
                        int pps_begin_offset = -1;
                        while (true)
                        {
                            int s = findNal(loc, frame.data, frame.length);
                            // findNal returns -1 when no start code is left, and any header it
                            // finds lies at index 4 or beyond, so the walk ends only after the
                            // last unit.
                            if (s <= 3)
                            {
                                break;
                            }
                            if (isSps(frame.data[s]))
                            {
                                // Lengths include the four-byte start code and offsets point at
                                // it, so both can be copied as they are into configBytes.
                                sps_length = loc.nalLength + 4;
                                lastKeyFrameTime = SystemClock.elapsedRealtime();
                                begin_offset = s - 4;
                            }
                            else if (isPps(frame.data[s]))
                            {
                                pps_length = loc.nalLength + 4;
                                lastKeyFrameTime = SystemClock.elapsedRealtime();
                                pps_begin_offset = s - 4;
                            }
                            else if (!(loc.nalLength > 6 && (isIdr(frame.data[s]) || isSlice(frame.data[s])))
                                    && isSei(frame.data[s]) && seiLogEnabled)
                            {
                                SdkCLog(3, "qysdk.videoEncoder TS-input:" + timestamp
                                        + "video SEI-Frame:" + "[nal_begin_offset:" + (s - 4) + ", nal_length:"
                                        + (loc.nalLength + 4) + "]");
                            }
                            if (loc.nalLength > 6 && (isIdr(frame.data[s]) || isSlice(frame.data[s])))
                            {
                                // The slice runs to the end of the buffer, so any units after it
                                // stay inside the data packet.
                                slice_length = frame.length - (s - 4);
                                slice_begin_offset = s - 4;
                                break;
                            }
                        }
                        if ((!spsPpsSent || (slice_begin_offset > 0 && slice_length > 0))
                                && seiLogEnabled)
                        {
                            SdkCLog(
                                    3,
                                    "qysdk.videoEncoder TS-input:" + timestamp
                                            + "SpsFrame:" + "[nal_begin_offset:" + begin_offset + ", nal_length:"
                                            + sps_length + "]" + "PpsFrame:" + "[nal_begin_offset:" + pps_begin_offset
                                            + ", nal_length:" + pps_length + "]" + "dataFrame:" + "[nal_begin_offset:"
                                            + slice_begin_offset + ", nal_length:" + slice_length + "]");
                        }

                        // configBytes is built only once. A buffer whose bytes at the SPS offset
                        // are not 00 00 00 01, or which lacks an SPS or a PPS, is released, and
                        // encode returns -1 for that call only.
                        if (configBytes == null)
                        {
                            ByteBuffer bb = ByteBuffer.wrap(frame.data, begin_offset, 4);
                            if (bb.getInt() == 0x1 && isSps(frame.data[begin_offset + 4])
                                    && sps_length > 0 && pps_length > 0)
                            {
                                // SPS is placed first and PPS right after it, giving the Annex B
                                // sequence SPS then PPS.
                                configBytes = new byte[sps_length + pps_length];
                                System.arraycopy(frame.data, begin_offset, configBytes, 0, sps_length);
                                System.arraycopy(frame.data, pps_begin_offset, configBytes, sps_length,
                                        pps_length);
                                configLength += configBytes.length;
                            }
                            else
                            {
                                mediaCodec.releaseOutputBuffer(encoderStatus, false);
                                return -1;
                            }
                        }
                    }

                    // The config packet is retried with every later buffer until the
                    // queue accepts it, as packet type 1 with timestamp 0. spsPpsSent is set
                    // only when the queue accepts it.
                    if (configBytes != null && !spsPpsSent)
                    {
                        if ( encodedFrameCount == 0 && timestampLogEnabled)
                        {
                            SdkCLog(1, "qysdk.videoEncoder video first sps frame "
                                    + SystemClock.elapsedRealtime() );
                        }
                        // packet type 1: SPS + PPS
                        boolean queued = packetQueue
                                .put(configBytes, 0, configBytes.length, 0, 1, 0);
                        if (!queued)
                        {
                            SdkCLog(3, "qysdk.videoEncoder put encoded frame[sps+pps] \uff1a" + queued
                                    + "; VideoPacketSize:" + packetQueue.size());
                        }
                        if (queued)
                        {
                            spsPpsSent = true;
                        }
                    }

                    try
                    {
                        if (!isIdr(nalHead[4]) && !isSlice(nalHead[4]) && !isSps(nalHead[4])
                                && !isPps(nalHead[4]) && videoLogEnabled)
                        {
                            SdkCLog(3, "qysdk.videoEncoder videoEncoder Frame type:nal[0]=="
                                            + frame.data[4] + ", nal[0]&0x1f==" + (frame.data[4] & 0x1F)
                                            + ",frameSize:" + frame.data.length
                            );
                        }
                        // dequeueCount counts the slices seen in this call, even before the config
                        // packet is accepted; it only feeds logging.
                        if (slice_begin_offset > -1 && slice_length > 0)
                        {
                            dequeueCount++;
                        }
                        // Slices found before the config packet is accepted are dropped rather
                        // than held, so the queued stream always begins with SPS/PPS.
                        if (spsPpsSent && slice_begin_offset > -1 && slice_length > 0)
                        {
                            if (encodedFrameCount == 0 && videoLogEnabled)
                            {
                                if (videoLogEnabled || timestampLogEnabled)
                                {
                                    SdkCLog(1, "qysdk.videoEncoder video first data frame "
                                            + +SystemClock.elapsedRealtime());
                                }
                            }
                            int timestampSize = timestampQueue.size();

                            // The oldest recorded input timestamp becomes this slice's DTS; if
                            // none is left, the timestamp passed to this call is used instead and
                            // the gap is logged.
                            Integer pooledTimestamp = timestampQueue.poll();
                            if (pooledTimestamp == null)
                            {
                                frame.timestamp = timestamp;
                                SdkCLog(4, "qysdk.videoEncoder input timestamp:" + timestamp
                                        + "TS_Queue.pool==null;TS_Queue.size()=" + timestampSize);
                            }
                            else
                            {
                                // A queue at 32 means offerTimestamp has been dropping entries, so
                                // this case is logged at level 4.
                                if (timestampSize >= 32)
                                {
                                    SdkCLog(4, "qysdk.videoEncoder input timestamp:" + timestamp
                                            + "TS_Queue.pool timestamp:" + pooledTimestamp
                                            + "TS_Queue.size()=" + timestampSize);
                                }
                                frame.timestamp = pooledTimestamp;
                                if (timestampLogEnabled)
                                {
                                    SdkCLog(1, "qysdk.videoEncoder input timestamp:" + timestamp
                                            + "TS_Queue.pool timestamp:" + pooledTimestamp
                                            + "TS_Queue.size()=" + timestampSize);
                                }
                                timestampPooled = true;
                            }

                            if (videoLogEnabled
                                    && (dequeueCount > 1 || lastTimestamp >= frame.timestamp || timestampPooled))
                            {
                                if (lastTimestamp >= frame.timestamp)
                                {
                                    SdkCLog(
                                            3,
                                            "qysdk.videoEncoder Queue old timestamp:" + lastTimestamp + " "
                                                    + frame.timestamp + " " + timestamp + "dequeueOutputBuffer count:"
                                                    + dequeueCount + "TS_Queue.size()=" + timestampSize);
                                }
                                else if (timestampLogEnabled && lastTimestamp >= frame.timestamp)
                                {
                                    SdkCLog(
                                            1,
                                            "qysdk.videoEncoder Queue old timestamp:" + lastTimestamp + " "
                                                    + frame.timestamp + " " + timestamp + "dequeueOutputBuffer count:"
                                                    + dequeueCount + "TS_Queue.size()=" + timestampSize);
                                }
                            }

                            // 1: step shorter than one frame, 2: jump of 300 ms or more, 4: PTS behind DTS
                            int logLevel = 0;
                            // lastTimestamp starts at -1, so the first slice sets bit 1 whenever
                            // its timestamp is below 1000 / frameRate - 1; at 25 fps, timestamp 0
                            // sets it.
                            if (frame.timestamp < lastTimestamp + (1000 / frameRate))
                            {
                                logLevel += 1;
                            }

                            if (frame.timestamp >= lastTimestamp + (1000 * 3 / 10))
                            {
                                logLevel += 2;
                            }

                            // DTS is forced to rise: a timestamp not above the last one is
                            // replaced by the last one plus one frame duration in whole ms.
                            // Example: at 25 fps, a last value of 1000 and a new value of 990 give
                            // 1040.
                            if (lastTimestamp >= frame.timestamp)
                            {
                                frame.timestamp = lastTimestamp + (1000 / frameRate);
                            }
                            // packet type 2: I frame, 3: other frame
                            frame.type = isIdr(frame.data[slice_begin_offset + 4]) ? 2 : 3;
                            if (lastPresentationTimeUs == -2)
                            {
                                lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                            }
                            // PTS comes from the codec's presentation time in ms. Only with High
                            // profile does flags get PTS minus DTS, clamped at 0; for example, PTS
                            // 1080 and DTS 1040 give 40.
                            long PTS = bufferInfo.presentationTimeUs / 1000;
                            if (avcLevel != 0)
                            {
                                frame.flags = (int) PTS - frame.timestamp;
                                frame.flags = frame.flags < 0 ? 0 : frame.flags;
                            }
                            boolean queued = false;
                            // A buffer that starts with a slice is queued whole as the frame; for
                            // one with an SPS/PPS/SEI prefix, only the slice range is passed to
                            // put.
                            if (slice_begin_offset == 0)
                            {
                                queued = packetQueue.offerPacket(frame);
                            } else if (slice_begin_offset > 0 && slice_length > 0)
                            {
                                queued = packetQueue
                                        .put(frame.data, slice_begin_offset, slice_length, frame.timestamp, frame.type,
                                                frame.flags);
                            } else
                            {
                                queued = true;
                            }

                            // Bit 4 is added after queuing, so it affects only logging.
                            if (PTS < frame.timestamp)
                            {
                                logLevel += 4;
                            }
                            if (videoLogEnabled && (timestampLogEnabled
                                    || (this.avcLevel != 0 && PTS < frame.timestamp) || logLevel != 0))
                            {
                                // The log level maps 0 to 1, a lone PTS-behind-DTS case to 3, and
                                // any timestamp step anomaly to 4.
                                SdkCLog(
                                        logLevel == 0 ? 1 : (logLevel == 4 ? 3 : 4),
                                        "qysdk.videoEncoder frame.timestamp: [DTS:"
                                                + lastTimestamp + " => "
                                                + frame.timestamp + ",PTS:" + (frame.timestamp + frame.flags) + "] bufferInfo.presentationTimeUs:"
                                                + PTS + " tsDiff:" + frame.flags + ",vframe:"
                                                + (frame.type == 2 ? "I" : "P")
                                );
                            }
                            // lastTimestamp and outFrames advance even when the queue refused the
                            // packet, so a dropped frame still holds its place on the DTS
                            // timeline.
                            lastTimestamp = frame.timestamp;
                            outFrames++;

                            if (!queued)
                            {
                                SdkCLog(3, "qysdk.videoEncoder timestamp:" + timestamp
                                        + "put video encoded packet\uff1a" + queued + "; VideoPacketSize:"
                                        + packetQueue.size());
                            }
                            // Checks that the queued range starts with a four-byte start code
                            // followed by an IDR or non-IDR slice header.
                            ByteBuffer bb = ByteBuffer.wrap(frame.data, slice_begin_offset, 8);
                            boolean slice = isIdr(frame.data[slice_begin_offset + 4])
                                    || isSlice(frame.data[slice_begin_offset + 4]);
                            if (bb.getInt() != 0x1 || !slice)
                            {
                                SdkCLog(4, "qysdk.videoEncoder nal header error:" + bb.getInt() + "frame I/P error:"
                                        + frame.data[slice_begin_offset + 4]);
                            }
                            encodedFrameCount++;
                            // Progress is logged for the first frame, then every frameRate * 20
                            // frames, and for every IDR; at 25 fps this means frames 1, 501, 1001
                            // and so on.
                            if (outFrames > 0
                                    && (encodedFrameCount % (frameRate * 20) == 1 || isIdr(frame.data[slice_begin_offset + 4])))
                            {
                                long elapsed = SystemClock.elapsedRealtime() - startTime;
                                SdkCLog(
                                        1,
                                        "qysdk.videoEncoder video encoded count:"
                                                + encodedFrameCount
                                                + ",current video TS:"
                                                + lastTimestamp
                                                + " VS "
                                                + elapsed
                                                + ",length:"
                                                + frame.length
                                                + ",vframe:"
                                                + (frame.type == 2 ? "I"
                                                : "P"));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Errors in packet handling are only logged, and the buffer is still
                        // released below, so one bad buffer does not end the drain loop.
                        SdkCLog(4, "qysdk.videoEncoder " + e.toString());
                    }
                }

                // Every dequeued buffer is returned here, whether it was queued or not; the packet
                // already holds its own copy in frame.data.
                mediaCodec.releaseOutputBuffer(encoderStatus, false);
                if (TextureEncoder.isStopRequested())
                {
                    break;
                }
                else
                {
                    encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 2000);
                }
            }
        }
        catch (Throwable te)
        {
            // A codec failure while draining disables the encoder and reports an encoding error
            // through StreamFactory; the frames counted before the failure are still returned.
            encoderDisabled = true;
            SdkCLog(4, "qysdk.videoEncoder " + te.getMessage());
            com.velreren.qyrecorder.StreamFactory.getInstance().reportError(IStreamListener.LIVE_MSG_ERROR, IStreamListener.LIVE_MSG_ERROR_ENCODING, 2, te.getMessage());
        }
        return outFrames;
    }

    /**
     * Records one input timestamp. From 16 entries onward each offer is logged, since entries pile
     * up only when fewer slices come out than frames go in. At 32 entries, the capacity, the
     * oldest one is dropped first so the new one fits, which shifts the pairing of later outputs
     * by one; -1 in the log means nothing was dropped.
     */
    private void offerTimestamp(int timestamp2)
    {
        if (timestampQueue.size() >= 16)
        {
            Integer pooledTimestamp = -1;
            if (timestampQueue.size() >= 32)
            {
                pooledTimestamp = timestampQueue.poll();
            }
            SdkCLog(3, "qysdk.videoEncoder TS_Queue timestamp offer" + timestamp2
                    + ",TS_Queue.size()" + "=" + timestampQueue.size() + ",discard TS_Queue.firstTS:"
                    + pooledTimestamp);
        }
        boolean queued = timestampQueue.offer(timestamp2);
        if (!queued)
        {
            SdkCLog(4, "qysdk.videoEncoder TS_Queue timestamp offer" + timestamp2
                    + ",TS_Queue.size()" + "=" + timestampQueue.size());
        }
    }

    /**
     * Returns 1 when b[i + zeros] is 1 and the zeros bytes before it are all 0, otherwise 0; the
     * caller keeps i + zeros inside the data. Only zeros = 3 is used, so only four-byte 00 00 00
     * 01 start codes match.
     */
    static private int matchStartCode(byte b[], int i, int zeros)
    {
        if ((!((b[i + zeros] == 1))))
        {
            return 0;
        }

        int bytemask;
        if (3 == zeros)
        {
            bytemask = (b[i] | b[i + 1] | b[i + 2]);
            if (bytemask != 0)
            {
                return 0;
            }
        }
        else
        {
            int j;
            for (j = 0; j < zeros; j++)
            {
                bytemask = b[i + j];
                if (bytemask != 0)
                {
                    return 0;
                }
            }
        }
        return 1;
    }

    /**
     * Finds the next NAL unit at or after loc.searchFrom and stores its header index and length in
     * loc. It moves searchFrom to the following start code and returns the header index, or -1
     * when none is left, so repeated calls with the same loc walk the units in order. The last
     * unit's length runs to end.
     */
    static int findNal(NalLocation loc, byte b[], int end)
    {
        int i = loc.searchFrom;
        if (i >= end)
        {
            return -1;
        }

        for (; i < end; i++)
        {
            int foundBegin = 0;
            // A start code needs four bytes before end; a position with fewer bytes remaining
            // cannot match.
            if (i + 3 < end)
            {
                foundBegin = matchStartCode(b, i, 3);
            }
            if (foundBegin == 1)
            {
                loc.nalStart = i + 4;
                int nalEnd = loc.nalStart;
                // scan forward to the next start code or the end of the data
                while ((nalEnd + 3 < end ? matchStartCode(b, nalEnd, 3) : 0) != 1 && ++nalEnd < end)
                {
                }
                loc.nalLength = nalEnd - loc.nalStart;
                loc.searchFrom = nalEnd;
                return loc.nalStart;
            }
        }

        // Reached only when bytes remain after searchFrom but none of them begins a start code;
        // running past the last unit returns -1 at the top without logging.
        SdkCLog(4, "qysdk.videoEncoder no video data 01");
        return -1;
    }

    /**
     * Reports whether this instance's codec lists the given profile at a level equal to or above
     * the requested one, so mediaCodec must already exist. A mime type the codec lacks makes
     * getCapabilitiesForType throw, which is logged and yields false.
     */
    @TargetApi(21)
    private boolean supportsProfile(String mime, boolean isEncoder, int profile, int level)
    {
        // Only the codec created by this instance is checked.
        for (MediaCodecInfo info : new MediaCodecInfo[] { mediaCodec.getCodecInfo() })
        {
            if (info == null || isEncoder != info.isEncoder())
            {
                continue;
            }

            try
            {
                MediaCodecInfo.CodecProfileLevel[] profileLevels = info.getCapabilitiesForType(mime).profileLevels;
                for (MediaCodecInfo.CodecProfileLevel pll : profileLevels)
                {
                    // for video/3gpp an entry of level 16 only counts when level 16 or a level of 1 or less is asked for
                    if (pll.profile == profile
                            && (!mime.equalsIgnoreCase("video/3gpp") || pll.level == level
                                    || pll.level != 16 || level <= 1)
                            && pll.level >= level)
                    {
                        return true;
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                SdkCLog(3, "qysdk.videoEncoder " + e.getMessage());
            } // thrown when the codec does not support this mime type
        }
        return false;
    }

    // NAL unit type checks on the low five bits of the NAL header byte
    public static boolean isIdr(byte frame)
    {
        // Type 5 is a coded slice of an IDR picture; for example, header byte 0x65 masks to 5.
        return frame == 5 || (frame & 0x1f) == 5;
    }

    private static boolean isPps(byte frame)
    {
        // Type 8 is a picture parameter set.
        return frame == 8 || (frame & 0x1f) == 8;
    }


    public static boolean isSlice(byte frame)
    {
        // Type 1 is a coded slice of a non-IDR picture.
        return frame == 1 || (frame & 0x1f) == 1;
    }


    private static boolean isSei(byte frame)
    {
        // Type 6 is supplemental enhancement information.
        return frame == 6 || (frame & 0x1f) == 6;
    }

    public static boolean isSps(byte frame)
    {
        // Type 7 is a sequence parameter set; for example, header byte 0x67 masks to 7.
        return frame == 7 || (frame & 0x1f) == 7;
    }

}
