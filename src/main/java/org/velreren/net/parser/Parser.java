package org.velreren.net.parser;

public interface Parser<T> {

    /**
     * 将字节数据解析为对应的数据格式
     *
     * @param decompressData 字节数据
     * @param charset        编码方式
     * @return 解析到的数据
     */
    T parse(byte[] decompressData, String charset) throws Exception;

    /**
     * Returning false stops an otherwise successful response from being written to cache.
     */
    boolean isValid(T parseData);
}
