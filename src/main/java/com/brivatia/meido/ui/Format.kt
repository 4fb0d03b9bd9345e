package com.brivatia.meido.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Indonesian locale gives Indonesian month and day names. A new SimpleDateFormat is made per call
 * because instances are not thread-safe.
 */
private val loc = Locale("id", "ID")

/** Tanggal+jam ringkas. */
fun formatShort(millis: Long): String =
    SimpleDateFormat("dd MMM HH:mm:ss", loc).format(Date(millis))

/** Tanggal+jam penuh (presisi milidetik). */
fun formatFull(millis: Long): String =
    SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss.SSS", loc).format(Date(millis))

/** Nama ramah untuk paket WA; fallback ke nama paket. */
fun packageLabel(pkg: String): String = when (pkg) {
    "com.whatsapp" -> "WhatsApp"
    "com.whatsapp.w4b" -> "WA Business"
    else -> pkg
}
