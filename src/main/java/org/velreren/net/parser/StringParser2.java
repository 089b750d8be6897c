/*
 * Returns response bodies as Strings. Byte input is decoded by ParserUtils with the given charset,
 * and string input is returned unchanged.
 */
package org.velreren.net.parser;

import java.io.IOException;

import org.velreren.net.util.ParserUtils;

/**
 * String-parser for Response
 */
class StringParser2 extends StringParser {

    @Override
    public Object parse(String responseString, String responseHeaderCharset)
        throws IOException {
        return parseString(responseString, responseHeaderCharset);
    }

    @Override
    public Object parse(byte[] decompressData, String charset) throws IOException {
        // Both parse overloads return Object while delegating to helpers typed as String.
        return parseBytes(decompressData, charset);
    }

    public String parseBytes(byte[] decompressData, String charset) {
        return ParserUtils.decodeBytes(decompressData, charset);
    }

    public String parseString(String responseString, String charset) throws IOException {
        // Already-decoded text is returned as is, and the charset parameter is not used.
        return responseString;
    }
}
