/*
 * Base parser that treats every parsed value as valid unless a subclass overrides isValid.
 */
package org.velreren.net.parser;

public abstract class AbstractParser<T> implements Parser<T> {

    @Override
    public boolean isValid(T parseData) {
        return true;
    }
}
