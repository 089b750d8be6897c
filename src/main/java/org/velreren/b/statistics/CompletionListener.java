/*
 * Receives a request's statistics when its recording is completed.
 */
package org.velreren.b.statistics;

public interface CompletionListener {
    void onComplete(RequestStatistics statistics);
}
