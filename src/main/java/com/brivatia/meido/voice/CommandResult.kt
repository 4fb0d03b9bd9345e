package com.brivatia.meido.voice

/** Hasil mengeksekusi satu perintah — apa yang akan diucapkan/ditampilkan Meido-chan. */
data class CommandResult(
    val reply: String,
    val mood: String,
    /** Layar tujuan bila perintah membuka halaman. */
    val navigate: String? = null,
    /** Apakah balasan perlu diucapkan lewat TTS. */
    val speak: Boolean = true,
    /** Permintaan yang bisa diteruskan ke Claude. */
    val forward: String? = null,
    /** Teruskan ke Claude tanpa bertanya dulu. */
    val autoForward: Boolean = false,
)
