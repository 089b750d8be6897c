/*
 * Cuts a byte stream arriving in pieces of any length into fixed-size blocks. Each setInput is
 * followed by nextBlock calls until one returns false; bytes short of a block stay in carryBuf and
 * are placed ahead of the next input. inputData is kept by reference and read by later calls, so
 * it must not change until nextBlock has returned false.
 */
package com.velreren.qyrecorder.audiomix;

/**
 * 音频分块器<br>
 * 将输入数据按指定的长度（blockSize参数指定）分割成块<br>
 * 注意，多余出来的部分，将会积累出来，附加到下次的分块中<br>
 */
class BlockSplitter {
    int carryLen = 0;
    // 上次未输出完的剩余的长度
    int blockSize = 0;
    // 分块长度
    byte[] carryBuf = null;
    // 缓存区(用于缓存上次未输出完的剩余数据)
    byte[] inputData = null;
    // 输入数据
    int inputLen;
    // 输入数据长度
    boolean finished = true;
    // 声明的分块输出是否完成

    // 以下用于过程中使用的局部变量
    boolean hasInput = false;
    // 是否有输入
    int endPos = 0;
    // 总的输出长度
    int blockCount = 0;
    // 总的输出块数
    int remainder = 0;
    // 没有形成块的剩余长度
    int bytesRead = 0;
    // 已输出的长度
    int inOffset = 0;
    // 当前输出点的偏移（相对于当前的inputData）
    int firstFlag = 0;
    // 第一块是否是由carryBuf和inputData拼接而成的
    int blocksRead = 0;// 已完成的分块块数

    /**
     * 构造函数
     *
     * @param blockSize 要分块的长度
     */
    public BlockSplitter(final int blockSize) {
        carryLen = 0;
        this.blockSize = blockSize;
        carryBuf = new byte[blockSize];
    }

    /**
     * 设置要进行分块的输入数据
     *
     * @param buffer 输入数据
     * @param length 输入数据长度
     */
    public void setInput(final byte[] buffer, final int length) {
        hasInput = true;
        inputData = buffer;
        inputLen = length;
        inOffset = 0;
        firstFlag = 0;
        blocksRead = 0;
        bytesRead = 0;
        remainder = 0;
        finished = false;
    }

    /**
     * 将之前设置的输入数据分割出下一块<br>
     * 若获取成功，则放置到out缓冲区中，并返回true<br>
     * 若分块完成或不满足分块长度，则返回false。<br>
     *
     * @param out 分块输出缓冲区
     * @return true有新的分块数据放置到out缓冲区，false分块完成
     */
    public boolean nextBlock(final byte[] out) {
        if (finished) {
            return false;
        }
        if (hasInput) {
            // 输入已进入时，进行相应的准备处理
            hasInput = false;
            // Example with blockSize 4, carryLen 1 and inputLen 10: endPos 11 gives blockCount 2
            // and remainder 3, and the first block is the 1 carried byte plus input[0..3).
            endPos = carryLen + inputLen;// 总的输出长度为输入长度加carryLen
            blockCount = endPos / blockSize;// 总的块数
            remainder = endPos - blockCount * blockSize;
            if (blockCount > 0) {// 至少有一块时，先处理好第一块
                if (carryLen > 0) {// 若有carryLen，进行简单的拼接
                    System.arraycopy(carryBuf, 0, out, 0, carryLen);
                    System.arraycopy(inputData, 0, out, carryLen, blockSize - carryLen);
                    bytesRead += blockSize;
                    // inOffset marks where the next whole block starts in inputData, and firstFlag
                    // removes the joined block from the block index used later.
                    inOffset = blockSize - carryLen;
                    firstFlag = 1;
                    blocksRead++;
                    return true;
                } else {
                    System.arraycopy(inputData, 0, out, 0, blockSize);
                    bytesRead += blockSize;
                    blocksRead++;
                    return true;
                }
            } else if (remainder > 0) {// 不满足一块时，进行简单的缓存处理
                // With no full block, remainder equals carryLen plus inputLen, so this appends the
                // whole new input after the carried bytes.
                if (remainder > carryLen) {
                    System.arraycopy(inputData, 0, carryBuf, carryLen, (remainder - carryLen));
                    carryLen = remainder;
                }
                finished = true;
                return false;
            } else {
                finished = true;
                return false;
            }
        }
        if (blocksRead < blockCount) {// 剩余的块，简单的由输入数据直接分块得到
            // Continuing the example, the second block is input[3..7).
            System.arraycopy(inputData, (inOffset + (blocksRead - firstFlag) * blockSize), out, 0, blockSize);
            blocksRead++;
            bytesRead += blockSize;
            return true;
        } else if (remainder > 0) {// 最后，将不能得到一块的部分缓存到carrybuffer中去
            // bytesRead minus the old carryLen is the input offset just past the last full block;
            // in the example input[7..10) becomes the new 3-byte carry.
            System.arraycopy(inputData, (bytesRead - carryLen), carryBuf, 0, remainder);
            carryLen = remainder;
            finished = true;
            return false;
        } else {
            // An input that ends exactly on a block boundary leaves nothing carried.
            carryLen = 0;
            finished = true;
            return false;
        }
    }
}
