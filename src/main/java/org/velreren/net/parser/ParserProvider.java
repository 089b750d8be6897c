package org.velreren.net.parser;

/**
 * Gives the parser for a result class, or null when it has none.
 */
public abstract class ParserProvider {

    public abstract <T> Parser<T> getParser(Class<T> clazz);
}
