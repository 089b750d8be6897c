/*
 * Rewrites an APK's signing block in place so that extra ID-value entries can be added or
 * replaced. The public write methods gather their data into an ID-to-buffer map and pass
 * rewriteSigningBlock a BlockTransformer that merges it into the entries parsed from the file.
 * rewriteSigningBlock requires the v2 signature entry, rebuilds the block, writes it over the old
 * one, and restores the central directory and end record after it. It then truncates the file and
 * patches the stored central directory offset.
 */
package com.iqiyi.amoeba.common.apkchannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class ApkSigningBlockEditor {
	private static final int APK_SIGNATURE_SCHEME_V2_BLOCK_ID = 1896449818;
	private static final int PADDING_BLOCK_ID = 1114793335;

	/**
	 * Encodes the text as UTF-8 and flips the buffer so that position 0 to the limit covers
	 * exactly those bytes.
	 */
	public static void writeStringBlock(File file, int id, String text, boolean useTmp) throws IOException, SigningException {
		byte[] bytes = text.getBytes("UTF-8");
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(bytes, 0, bytes.length);
		((Buffer) buffer).flip();
		writeBufferBlock(file, id, buffer, useTmp);
	}

	public static void writeBufferBlock(File file, int id, ByteBuffer buffer, boolean useTmp) throws IOException, SigningException {
		Map<Integer, ByteBuffer> map = new HashMap();
		map.put(id, buffer);
		writeBlocks(file, map, useTmp);
	}

	public static void writeBlocks(final File file, final Map<Integer, ByteBuffer> blocks, boolean useTmp) throws IOException, SigningException {
		rewriteSigningBlock(file, new BlockTransformer() {
			public ChannelFileWriter transform(Map<Integer, ByteBuffer> map) {
				// putAll lets new entries replace parsed entries with the same ID; a null or empty
				// map rebuilds the block from the existing entries only.
				if(blocks != null && !blocks.isEmpty()) {
					map.putAll(blocks);
				}

				ChannelFileWriter channelWriter = new ChannelFileWriter();
				Iterator iterator = map.entrySet().iterator();

				while(iterator.hasNext()) {
					Map.Entry entry = (Map.Entry)iterator.next();
					channelWriter.addBlock(new ChannelBlock(((Integer)entry.getKey()).intValue(), (ByteBuffer)entry.getValue()));
				}

				return channelWriter;
			}
		}, useTmp);
	}

	static void rewriteSigningBlock(File file, ApkSigningBlockEditor.BlockTransformer transformer, boolean supportLargeFile) throws IOException, SigningException {
		RandomAccessFile randomAccessFile = null;
		FileChannel fileChannel = null;

		try {
			randomAccessFile = new RandomAccessFile(file, "rw");
			fileChannel = randomAccessFile.getChannel();
			long eocdOffset = SigningBlockReader.findEocdOffset(fileChannel);
			long cdOffset = SigningBlockReader.findCentralDirOffset(fileChannel, eocdOffset);
			Pair<ByteBuffer, Long> pair = SigningBlockReader.readSigningBlock(fileChannel, cdOffset);
			ByteBuffer signBuffer = pair.getFirst();
			long signBlockOffset = pair.getSecond().longValue();
			Map<Integer, ByteBuffer> map = SigningBlockReader.parseSigningBlock(signBuffer);
			if (map.get(APK_SIGNATURE_SCHEME_V2_BLOCK_ID) == null) {
				throw new IOException("No APK Signature Scheme v2 block in APK Signing Block");
			}
			// The old padding entry is dropped before transforming so it is neither kept nor
			// counted; whether it existed alone decides if padding is added back.
			boolean hasChannel = map.remove(PADDING_BLOCK_ID) != null;
			ChannelFileWriter channelWriter = transformer.transform(map);
			if(hasChannel) {
				// re-add padding so the signing block stays aligned to 4096 bytes
				int sum = 0;
				Iterator iterator = channelWriter.getBlocks().iterator();

				while(iterator.hasNext()) {
					ChannelBlock tag = (ChannelBlock)iterator.next();
					sum += tag.getSize();
				}
				// The 8 + 8 + 16 bytes cover the block's leading size, trailing size and magic,
				// and 4084 leaves 12 bytes for an entry's length and ID header. For example, sum
				// 5000 gives left 5032, diff 936 and extra 3148; a diff above 4084 makes extra
				// negative, so 4096 is added.
				int left = sum + 8 + 8 + 16;
				if(left % 4096 != 0) {
					int diff = (left % 4096);
					int extra = 4084 - diff;
					if(extra < 0) {
						extra += 4096;
					}
					ByteBuffer buffer = ByteBuffer.allocate(extra).order(ByteOrder.LITTLE_ENDIAN);
					channelWriter.addBlock(new ChannelBlock(PADDING_BLOCK_ID, buffer));
				}
			}


			byte[] cdData = null;
			File tmpFile = null;
			// If either offset is 0, nothing is written and the file is only closed.
			if (signBlockOffset != 0L && cdOffset != 0L) {
				randomAccessFile.seek(cdOffset);
				// Everything from the central directory to the file end is saved before the new
				// block overwrites it: in a temporary file named by a UUID beside the APK, or
				// otherwise in one array sized by an int cast.
				if(supportLargeFile) {
					tmpFile = new File(file.getParent(), UUID.randomUUID().toString());
					FileOutputStream outputStream = null;

					try {
						outputStream = new FileOutputStream(tmpFile);
						byte[] buffer = new byte[1024];

						int len;
						while((len = randomAccessFile.read(buffer)) > 0) {
							outputStream.write(buffer, 0, len);
						}
					} finally {
						if(outputStream != null) {
							outputStream.close();
						}
					}
				} else {
					int size = (int) (fileChannel.size() - cdOffset);
					cdData = new byte[size];
					randomAccessFile.read(cdData);
				}
				fileChannel.position(signBlockOffset);
				long writedSize = channelWriter.writeTo(randomAccessFile);

				if(supportLargeFile) {
					FileInputStream inputStream = null;

					try {
						inputStream = new FileInputStream(tmpFile);
						byte[] buffer = new byte[1024];

						int len;
						while((len = inputStream.read(buffer)) > 0) {
							randomAccessFile.write(buffer, 0, len);
						}
					} finally {
						if(inputStream != null) {
							inputStream.close();
						}
						// The temporary file is deleted even when copying it back fails.
						tmpFile.delete();
					}
				} else {
					randomAccessFile.write(cdData);
				}

				// truncate and update the central directory offset in the EOCD record
				randomAccessFile.setLength(randomAccessFile.getFilePointer());
				// Seeks to the end record's four-byte central directory offset field, counted back
				// from the new file end.
				randomAccessFile.seek(fileChannel.size() - eocdOffset - 6L);
				ByteBuffer temp = ByteBuffer.allocate(4);
				temp.order(ByteOrder.LITTLE_ENDIAN);
				// Reduces to signBlockOffset + writedSize + 8; for example, 1000, 5000 and 8184
				// for signBlockOffset, cdOffset and writedSize give 9192.
				temp.putInt((int) (writedSize + cdOffset + 8L - (cdOffset - signBlockOffset)));
				((Buffer) temp).flip();
				randomAccessFile.write(temp.array());
				return;
			}
		} finally {
			if (fileChannel != null) {
				fileChannel.close();
			}

			if (randomAccessFile != null) {
				randomAccessFile.close();
			}

		}

	}

	/**
	 * Receives the parsed entries without padding and returns the writer whose blocks form the new
	 * signing block.
	 */
	interface BlockTransformer {
		ChannelFileWriter transform(Map<Integer, ByteBuffer> blocks);
	}
}
