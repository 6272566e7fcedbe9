/*
 * Three challenge periods: daily, weekly and monthly.
 */
package com.fennovo.bubble.breaker.model;

public enum ChallengeTimeType {
    Daily, Weekly, Monthly
}
