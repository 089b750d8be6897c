/*
 * Stand-in for the native WebM muxer SDK (libkaku_media_player), which no package registry serves.
 * It remuxes in Java: the tracks and blocks of a video WebM file and of an audio WebM file are
 * read (EBML), the audio tracks are renumbered after the video ones, and one WebM file is written
 * with both track lists and the blocks of both files in time order. Seek heads and cues are not
 * copied; the timecode scale of the video file is used for both.
 */
package com.dorbenia.webmmuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class KakuWebmMuxer {

    public static final int ERROR_READ = 1;
    public static final int ERROR_FORMAT = 2;
    public static final int ERROR_WRITE = 3;

    private static final int ID_EBML = 0x1A45DFA3;
    private static final int ID_SEGMENT = 0x18538067;
    private static final int ID_INFO = 0x1549A966;
    private static final int ID_TRACKS = 0x1654AE6B;
    private static final int ID_TRACK_ENTRY = 0xAE;
    private static final int ID_TRACK_NUMBER = 0xD7;
    private static final int ID_CLUSTER = 0x1F43B675;
    private static final int ID_TIMECODE = 0xE7;
    private static final int ID_SIMPLE_BLOCK = 0xA3;
    private static final int ID_BLOCK_GROUP = 0xA0;
    private static final int ID_BLOCK = 0xA1;
    private static final int[] LEVEL1_IDS = {ID_CLUSTER, 0x1C53BB6B, 0x1254C367, 0x1941A469, 0x114D9B74,
            ID_INFO, ID_TRACKS, 0x1043A770};
    private static final long MAX_CLUSTER_SPAN = 5000;

    private IKakuWebmMuxerHandler handler;
    private String outputPath;
    private String videoPath;
    private String audioPath;

    /** One parsed input file. */
    private static class Input {
        byte[] ebmlHeader;
        byte[] info;
        final List<byte[]> trackEntries = new ArrayList<>();
        final List<Block> blocks = new ArrayList<>();
    }

    /** A SimpleBlock or BlockGroup with its absolute time and track number. */
    private static class Block {
        long time;
        int id;
        byte[] body;
    }

    public void RegisterHandler(IKakuWebmMuxerHandler handler) {
        this.handler = handler;
    }

    public boolean Open(String output, String video, String audio) {
        if (output == null || !new File(video).isFile() || !new File(audio).isFile()) {
            return false;
        }
        outputPath = output;
        videoPath = video;
        audioPath = audio;
        return true;
    }

    /** Starts the remux on its own thread; the handler hears progress, completion or an error. */
    public boolean Start() {
        if (outputPath == null) {
            return false;
        }
        new Thread(this::mux, "KakuWebmMuxer").start();
        return true;
    }

    private void mux() {
        Input video;
        Input audio;
        try {
            video = parse(Files.readAllBytes(new File(videoPath).toPath()));
            audio = parse(Files.readAllBytes(new File(audioPath).toPath()));
        } catch (IOException e) {
            error(ERROR_READ);
            return;
        } catch (RuntimeException e) {
            error(ERROR_FORMAT);
            return;
        }
        if (video.ebmlHeader == null || video.trackEntries.isEmpty() || audio.trackEntries.isEmpty()) {
            error(ERROR_FORMAT);
            return;
        }
        int offset = 0;
        for (byte[] entry : video.trackEntries) {
            offset = Math.max(offset, (int) readUInt(findChild(entry, ID_TRACK_NUMBER)));
        }
        List<byte[]> entries = new ArrayList<>(video.trackEntries);
        for (byte[] entry : audio.trackEntries) {
            entries.add(renumberTrackEntry(entry, offset));
        }
        List<Block> blocks = new ArrayList<>(video.blocks);
        for (Block block : audio.blocks) {
            block.body = block.id == ID_SIMPLE_BLOCK ? renumberBlock(block.body, offset) : renumberGroup(block.body, offset);
            blocks.add(block);
        }
        blocks.sort((a, b) -> Long.compare(a.time, b.time));
        try {
            ByteArrayOutputStream segment = new ByteArrayOutputStream();
            if (video.info != null) {
                writeElement(segment, ID_INFO, video.info);
            }
            ByteArrayOutputStream tracks = new ByteArrayOutputStream();
            for (byte[] entry : entries) {
                writeElement(tracks, ID_TRACK_ENTRY, entry);
            }
            writeElement(segment, ID_TRACKS, tracks.toByteArray());
            int index = 0;
            while (index < blocks.size()) {
                long clusterTime = blocks.get(index).time;
                ByteArrayOutputStream cluster = new ByteArrayOutputStream();
                writeElement(cluster, ID_TIMECODE, uint(clusterTime));
                while (index < blocks.size() && blocks.get(index).time - clusterTime < MAX_CLUSTER_SPAN) {
                    Block block = blocks.get(index++);
                    int relative = (int) (block.time - clusterTime);
                    writeElement(cluster, block.id, block.id == ID_SIMPLE_BLOCK
                            ? retime(block.body, relative) : retimeGroup(block.body, relative));
                }
                writeElement(segment, ID_CLUSTER, cluster.toByteArray());
                if (handler != null) {
                    handler.OnMuxProgress(index, blocks.size());
                }
            }
            try (OutputStream out = new FileOutputStream(outputPath)) {
                writeElement(out, ID_EBML, video.ebmlHeader);
                writeElement(out, ID_SEGMENT, segment.toByteArray());
            }
        } catch (IOException e) {
            error(ERROR_WRITE);
            return;
        }
        if (handler != null) {
            handler.OnMuxComplete();
        }
    }

    private void error(int code) {
        if (handler != null) {
            handler.OnMuxError(code);
        }
    }

    // ---- reading

    private static Input parse(byte[] data) {
        Input input = new Input();
        int[] pos = {0};
        while (pos[0] < data.length) {
            int id = (int) readVint(data, pos, true);
            long size = readVint(data, pos, false);
            int start = pos[0];
            int end = size < 0 ? data.length : (int) Math.min(data.length, start + size);
            if (id == ID_EBML) {
                input.ebmlHeader = slice(data, start, end);
            } else if (id == ID_SEGMENT) {
                parseSegment(data, start, end, input);
            }
            pos[0] = end;
        }
        return input;
    }

    private static void parseSegment(byte[] data, int from, int to, Input input) {
        int[] pos = {from};
        while (pos[0] < to) {
            int id = (int) readVint(data, pos, true);
            long size = readVint(data, pos, false);
            int start = pos[0];
            int end = size < 0 ? unknownEnd(data, start, to) : (int) Math.min(to, start + size);
            if (id == ID_INFO) {
                input.info = slice(data, start, end);
            } else if (id == ID_TRACKS) {
                for (int[] child : children(data, start, end)) {
                    if (child[0] == ID_TRACK_ENTRY) {
                        input.trackEntries.add(slice(data, child[1], child[2]));
                    }
                }
            } else if (id == ID_CLUSTER) {
                long clusterTime = 0;
                for (int[] child : children(data, start, end)) {
                    if (child[0] == ID_TIMECODE) {
                        clusterTime = readUInt(slice(data, child[1], child[2]));
                    } else if (child[0] == ID_SIMPLE_BLOCK || child[0] == ID_BLOCK_GROUP) {
                        Block block = new Block();
                        block.id = child[0];
                        block.body = slice(data, child[1], child[2]);
                        byte[] header = block.id == ID_SIMPLE_BLOCK ? block.body : findChild(block.body, ID_BLOCK);
                        block.time = clusterTime + relativeTime(header);
                        input.blocks.add(block);
                    }
                }
            }
            pos[0] = end;
        }
    }

    /** The end of an element of unknown size: the next level-1 element, or the end. */
    private static int unknownEnd(byte[] data, int from, int to) {
        int[] pos = {from};
        while (pos[0] < to) {
            int at = pos[0];
            int id = (int) readVint(data, pos, true);
            for (int level1 : LEVEL1_IDS) {
                if (id == level1) {
                    return at;
                }
            }
            long size = readVint(data, pos, false);
            pos[0] = size < 0 ? to : (int) Math.min(to, pos[0] + size);
        }
        return to;
    }

    /** Children as {id, start, end}. */
    private static List<int[]> children(byte[] data, int from, int to) {
        List<int[]> list = new ArrayList<>();
        int[] pos = {from};
        while (pos[0] < to) {
            int id = (int) readVint(data, pos, true);
            long size = readVint(data, pos, false);
            int start = pos[0];
            int end = size < 0 ? to : (int) Math.min(to, start + size);
            list.add(new int[]{id, start, end});
            pos[0] = end;
        }
        return list;
    }

    private static byte[] findChild(byte[] body, int id) {
        for (int[] child : children(body, 0, body.length)) {
            if (child[0] == id) {
                return slice(body, child[1], child[2]);
            }
        }
        throw new IllegalArgumentException("missing element " + Integer.toHexString(id));
    }

    /** Reads an EBML variable-size integer; an ID keeps its marker bit, an all-ones size is -1. */
    private static long readVint(byte[] data, int[] pos, boolean keepMarker) {
        int first = data[pos[0]] & 0xFF;
        int length = 1;
        while (length <= 8 && (first & (0x80 >> (length - 1))) == 0) {
            length++;
        }
        if (length > 8) {
            throw new IllegalArgumentException("bad EBML length at " + pos[0]);
        }
        long value = keepMarker ? first : first & (0xFF >> length);
        boolean allOnes = value == (0xFF >> length);
        for (int i = 1; i < length; i++) {
            int b = data[pos[0] + i] & 0xFF;
            allOnes &= b == 0xFF;
            value = (value << 8) | b;
        }
        pos[0] += length;
        return !keepMarker && allOnes ? -1 : value;
    }

    private static long readUInt(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    private static int relativeTime(byte[] block) {
        int[] pos = {0};
        readVint(block, pos, false);
        return (short) (((block[pos[0]] & 0xFF) << 8) | (block[pos[0] + 1] & 0xFF));
    }

    private static byte[] slice(byte[] data, int from, int to) {
        byte[] out = new byte[to - from];
        System.arraycopy(data, from, out, 0, out.length);
        return out;
    }

    // ---- rewriting

    private static byte[] renumberTrackEntry(byte[] entry, int offset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] child : children(entry, 0, entry.length)) {
            byte[] value = slice(entry, child[1], child[2]);
            if (child[0] == ID_TRACK_NUMBER) {
                value = uint(readUInt(value) + offset);
            }
            writeElementQuietly(out, child[0], value);
        }
        return out.toByteArray();
    }

    /** A block with its track number raised by offset. */
    private static byte[] renumberBlock(byte[] block, int offset) {
        int[] pos = {0};
        long track = readVint(block, pos, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] number = sizeVint(track + offset);
        out.write(number, 0, number.length);
        out.write(block, pos[0], block.length - pos[0]);
        return out.toByteArray();
    }

    private static byte[] renumberGroup(byte[] group, int offset) {
        return rewriteGroup(group, block -> renumberBlock(block, offset));
    }

    /** A block with its timecode set relative to its new cluster. */
    private static byte[] retime(byte[] block, int relative) {
        byte[] out = block.clone();
        int[] pos = {0};
        readVint(out, pos, false);
        out[pos[0]] = (byte) (relative >> 8);
        out[pos[0] + 1] = (byte) relative;
        return out;
    }

    private static byte[] retimeGroup(byte[] group, int relative) {
        return rewriteGroup(group, block -> retime(block, relative));
    }

    private interface BlockRewrite {
        byte[] apply(byte[] block);
    }

    private static byte[] rewriteGroup(byte[] group, BlockRewrite rewrite) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] child : children(group, 0, group.length)) {
            byte[] value = slice(group, child[1], child[2]);
            writeElementQuietly(out, child[0], child[0] == ID_BLOCK ? rewrite.apply(value) : value);
        }
        return out.toByteArray();
    }

    private static byte[] uint(long value) {
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0) {
            length++;
        }
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[length - 1 - i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    /** The shortest EBML size encoding of value. */
    private static byte[] sizeVint(long value) {
        int length = 1;
        while (length < 8 && value >= (1L << (7 * length)) - 1) {
            length++;
        }
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[length - 1 - i] = (byte) (value >>> (8 * i));
        }
        out[0] |= (byte) (0x80 >> (length - 1));
        return out;
    }

    private static byte[] idBytes(int id) {
        int length = (id & 0xFF000000) != 0 ? 4 : (id & 0xFF0000) != 0 ? 3 : (id & 0xFF00) != 0 ? 2 : 1;
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[length - 1 - i] = (byte) (id >>> (8 * i));
        }
        return out;
    }

    private static void writeElement(OutputStream out, int id, byte[] body) throws IOException {
        out.write(idBytes(id));
        out.write(sizeVint(body.length));
        out.write(body);
    }

    private static void writeElementQuietly(ByteArrayOutputStream out, int id, byte[] body) {
        try {
            writeElement(out, id, body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
