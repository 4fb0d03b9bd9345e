package com.brivatia.meido.voice

/**
 * Logika jam tenang (quiet hours), termasuk jendela yang melintasi tengah malam.
 */
object QuietHours {

    /** Apakah [hour] (0..23) berada di dalam jendela tenang [start]..[end] (akhir tidak termasuk). */
    fun contains(hour: Int, start: Int, end: Int): Boolean = when {
        // Equal bounds mean an empty window, not 24 hours.
        start == end   -> false                              // jendela bernilai 0 jam: tidak pernah
        // end is excluded, e.g. 12..17 covers hours 12 through 16.
        start < end    -> hour in start until end            // siang: mis. 12..17
        else           -> hour >= start || hour < end        // melintasi tengah malam: mis. 22..7
    }
}
