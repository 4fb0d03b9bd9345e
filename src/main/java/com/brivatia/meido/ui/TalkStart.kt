package com.brivatia.meido.ui

/**
 * Permintaan membuka "Talk Layar":
 * @param listen langsung dengar (mic) begitu layar terbuka.
 * @param ask pertanyaan yang mau diprefill.
 */
data class TalkStart(val listen: Boolean, val ask: String? = null)
