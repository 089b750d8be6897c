/*
 * Completion listener that is also told when each attempt starts and ends.
 */
package org.velreren.b.statistics;

public interface AttemptListener extends CompletionListener {
    void onAttemptStart(RequestStatistics statistics, int attemptId);
    void onAttemptEnd(RequestStatistics statistics, int attemptId);
}
