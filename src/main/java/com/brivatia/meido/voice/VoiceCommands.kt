package com.brivatia.meido.voice

/**
 * Pendeteksi command suara berbasis aturan (rule-based) untuk bahasa Indonesia.
 *
 * Urutan pengecekan penting: lebih spesifik dulu (forward claude, baca chat
 * dari ...) baru yang umum (stop, status sibuk), karena pencocokan kata
 * dilakukan lewat substring.
 */
object VoiceCommands {

    /**
     * Example: "Meido-chan, minta Claude: ringkas chat ini." gives AskClaude("ringkas chat ini").
     * The Claude rule runs first, so its request may itself mention reading messages.
     */
    fun parse(raw: String): VoiceCommand {
        var t = raw.lowercase().trim()

        // Buang panggilan nama di depan: "meido-chan," / "meido-chan" / "meido ..."
        t = t.replace(Regex("^(meido(-| )?chan|meido)[,\\s]*"), "")
            .replace(Regex("[?!.,]+$"), "")
            .trim()

        // A bare call such as "Meido-chan!" strips to empty and is answered as a greeting.
        if (t.isEmpty()) return VoiceCommand.Hello

        // Forward permintaan ke Claude, termasuk ejaan yang sering salah
        // didengar ("klod"/"clod"/"cloud"/"klaud").
        ASK_CLAUDE.find(t)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotEmpty() }?.let { return VoiceCommand.AskClaude(it) }

        // "baca(kan)/apa pesan/chat(nya) dari/si X".
        READ_FROM.find(t)?.groupValues?.get(1)?.trim()
            ?.removeSuffix(" dong")?.removeSuffix(" ya")?.trim()
            ?.takeIf { it.isNotEmpty() }?.let { return VoiceCommand.ReadFrom(it) }

        // Reached only when neither regex gave a non-empty payload, e.g. "bacakan pesan dari budi
        // dong" already returned ReadFrom("budi"). The first matching branch wins.
        return when {
            // Stop sits first, so any phrase containing these words stops, even if it also matches
            // a later rule.
            t.containsAny("berhenti", "diam", "stop", "cukup", "sudah cukup") ->
                VoiceCommand.Stop

            t.containsAny("ulangi", "ulang", "apa tadi", "sekali lagi") ->
                VoiceCommand.Repeat

            // Harus dicek sebelum pola aktifkan, karena "tidak sibuk" juga
            // mengandung kata "sibuk".
            t.containsAny(
                "tidak sibuk", "nggak sibuk", "gak sibuk", "sudah selesai",
                "sibuk selesai", "mode bebas", "matikan mode sibuk",
            ) -> VoiceCommand.Busy(false)

            t.containsAny(
                "mode sibuk", "aku sibuk", "saya sibuk", "lagi sibuk",
                "sedang sibuk", "lagi rapat", "sedang rapat",
            ) -> VoiceCommand.Busy(true)

            t.containsAny(
                "pesan terakhir", "chat terakhir", "baca pesan", "bacakan pesan",
            ) -> VoiceCommand.ReadLast

            t.containsAny(
                "siapa yang chat", "siapa yang kirim", "ada pesan", "pesan baru",
                "ada chat", "siapa saja",
            ) -> VoiceCommand.WhoChatted

            t.containsAny("jam berapa", "pukul berapa") -> VoiceCommand.Time

            t.containsAny("buka analisa", "buka analisis", "lihat analisa") ->
                VoiceCommand.Open("analytics")
            t.containsAny("buka log") -> VoiceCommand.Open("logs")
            t.containsAny("buka pengaturan", "buka setting") ->
                VoiceCommand.Open("settings")
            t.containsAny("buka chat", "daftar chat") -> VoiceCommand.Open("chats")
            t.containsAny("buka beranda", "ke beranda", "halaman utama") ->
                VoiceCommand.Open("home")

            t.containsAny("bisa apa", "bantuan", "perintah apa", "help") ->
                VoiceCommand.Help

            t.containsAny("terima kasih", "makasih", "thanks") -> VoiceCommand.Thanks

            // This is the last rule, reached only when no earlier phrase matched.
            t.containsAny("halo", "hai", "hey", "tes", "test", "kamu di sana") ->
                VoiceCommand.Hello

            else -> VoiceCommand.Unknown(raw.trim())
        }
    }

    /**
     * Plain substring test without word boundaries, so a word also matches inside longer words.
     */
    private fun String.containsAny(vararg words: String): Boolean =
        words.any { contains(it) }

    // Butuh kata penghubung (dari/si) sebelum nama pengirim.
    private val READ_FROM = Regex(
        "(?:baca(?:kan)?|apa)\\s+(?:pesan|chat)(?:nya)?\\s+(?:dari|si)\\s+(.+)",
    )

    // Harus diawali kata kerja eksplisit ("minta Claude ...", "suruh Claude ...", dst).
    private val ASK_CLAUDE = Regex(
        "^(?:minta(?:kan)?|tanya(?:kan)?|suruh|teruskan(?: ke)?|kirim(?: ke)?)" +
            "\\s+(?:ke\\s+)?(?:claude|klod|clod|cloud|klaud)[,:\\s]+(.+)",
    )
}
