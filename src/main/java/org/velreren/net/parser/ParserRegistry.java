/*
 * Maps result classes to parser instances: String and Object each get their own StringParser2, and
 * JSONObject gets a JsonParser.
 */
package org.velreren.net.parser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ParserRegistry extends ParserProvider {

    /**
     * A ConcurrentHashMap, so lookups from several dispatcher threads need no extra locking.
     */
    private Map<Class<?>, Parser<?>> parsers;

    private ParserRegistry() {
        parsers = new ConcurrentHashMap<>();
        parsers.put(String.class, new StringParser2());
        parsers.put(Object.class, new StringParser2());
        parsers.put(JSONObject.class, new JsonParser());
    }

    /**
     * Each call builds a new registry with new parser instances; nothing is shared between calls.
     */
    public static ParserRegistry create() {
        return new ParserRegistry();
    }

    @Override
    public <T> Parser<T> getParser(Class<T> clazz) {
        // An exact-class lookup with an unchecked cast, so a subclass or an unregistered type
        // yields null.
        return (Parser<T>) parsers.get(clazz);
    }

}
