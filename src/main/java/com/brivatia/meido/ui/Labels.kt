/*
 * Maps chat modes and retention periods to fixed Indonesian display strings for the UI.
 */
package com.brivatia.meido.ui

import com.brivatia.meido.data.ChatMode

fun modeLabel(mode: ChatMode) = when (mode) {
    ChatMode.IGNORE -> "Abaikan"
    ChatMode.AUTO_REPLY_BUSY -> "Auto-reply saat sibuk"
    ChatMode.OFFICE_TASK -> "Jadikan tugas kantor"
}

fun modeDescription(mode: ChatMode) = when (mode) {
    ChatMode.IGNORE -> "Meido tidak melakukan apa-apa (bawaan untuk chat baru)."
    ChatMode.AUTO_REPLY_BUSY -> "Nanti: balas otomatis pesan status saat Anda rapat/sibuk."
    ChatMode.OFFICE_TASK -> "Nanti: pesan dijadikan tugas di Ruang Kerja."
}

/**
 * Zero or negative days mean "forever"; for example, 7 becomes "7 hari".
 */
fun retentionLabel(days: Int): String = if (days <= 0) "Selamanya" else "$days hari"
