/*
 * Supplies the completion listener used for request statistics.
 */
package org.velreren.b.statistics;

public interface ListenerProvider {
    CompletionListener getListener();
}
