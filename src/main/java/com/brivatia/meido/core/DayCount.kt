package com.brivatia.meido.core

/** A count for the single day starting at [dayStart]. */
data class DayCount(val dayStart: Long, val count: Int)
