/*
 * Holds a schedule link's station key, time interval and occurrence identifier.
 */
package com.talvetor.tv.search

data class ScheduleRequest(val stationKey: String, val start: Long, val stop: Long, val occurrence: String)
