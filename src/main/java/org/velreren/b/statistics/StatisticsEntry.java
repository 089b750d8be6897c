package org.velreren.b.statistics;

import org.velreren.b.dns.stats.HttpStatistics;

/**
 * Figures of one attempt of a request.
 */
public class StatisticsEntry {
    int retryTime;
    int fallback;
    int connectTimeout;
    int readTimeout;
    int writeTimeout;
    HttpStatistics statisticsEntity;
    int callHashCode;
    int requestTime;
}
