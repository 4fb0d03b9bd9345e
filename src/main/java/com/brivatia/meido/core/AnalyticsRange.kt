package com.brivatia.meido.core

/** Rentang waktu tampilan analitik. */
enum class AnalyticsRange(val label: String, val days: Int) {
    /**
     * days counts today as day one; rangeStart subtracts days - 1.
     */
    TODAY("Hari ini", 1),
    WEEK("7 hari", 7),
    MONTH("30 hari", 30),
}
