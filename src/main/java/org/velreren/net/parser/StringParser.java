package org.velreren.net.parser;

import java.io.IOException;

/**
 * Parser of text answers: the stack hands over the body already decoded, with the charset from
 * the headers.
 */
public abstract class StringParser extends AbstractParser<Object> {

    public abstract Object parse(String responseString, String responseHeaderCharset) throws IOException;
}
