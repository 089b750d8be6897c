/*
 * Turns response bodies into org.json JSONObject values via ParserUtils, from either bytes or an
 * already-decoded string. ParserRegistry maps JSONObject.class to this parser.
 */
package org.velreren.net.parser;

import java.io.IOException;

import org.json.JSONObject;
import org.velreren.net.util.ParserUtils;

/**
 * JSONObject-json parser
 */
class JsonParser extends StringParser {

    @Override
    public Object parse(String responseString, String responseHeaderCharset) throws IOException {
        return parseString(responseString, responseHeaderCharset);
    }

    @Override
    public Object parse(byte[] decompressData, String charset) throws IOException {
        // Both parse overloads return Object while delegating to helpers typed as JSONObject.
        return parseBytes(decompressData, charset);
    }

    /**
     * The bytes and the response charset are both passed to ParserUtils for decoding.
     */
    public JSONObject parseBytes(byte[] decompressData, String charset) {
        return ParserUtils.toJsonObject(decompressData, charset);
    }

    public JSONObject parseString(String responseString, String charset) throws IOException {
        // The charset argument is ignored, since the string is already decoded text.
        return ParserUtils.toJsonObject(responseString);
    }
}
