/*
 * Declares one yes-or-no check, isAvailable, that implementers answer.
 */
package org.velreren.android.pingback.condition;

public interface Availability {
    boolean isAvailable();
}
