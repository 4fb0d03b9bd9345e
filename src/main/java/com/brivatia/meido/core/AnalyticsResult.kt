package com.brivatia.meido.core

/** Hasil hitung analitik untuk rentang waktu tertentu. */
data class AnalyticsResult(
    val total: Int,
    val groupCount: Int,
    val privateCount: Int,
    val perChat: List<ChatCount>,        // terurut menurun, dipetakan ke Chat
    val perHour: IntArray,               // panjang 24, indeks = jam (0..23)
    val perDay: List<DayCount>,          // kronologis, dari hari pertama rentang
    val suggestions: List<Suggestion>,
)
