package com.brivatia.meido.ui

/** Pembuka layar Talk. */
fun interface TalkLauncher {
    /** @param ask pertanyaan yang mau diprefill, opsional. */
    fun open(listen: Boolean, ask: String?)
}
