package com.brivatia.meido.voice

/**
 * Pemilihan voice TTS Indonesia terbaik. Makin tinggi skor = makin cocok
 * (voice perempuan, offline diutamakan).
 */
object VoiceChoice {

    /** Pola label vendor yang umum menandai voice perempuan / pria di Android (Samsung SMT). */
    private val SAMSUNG_FEMALE = Regex("(?i)(smt|[_-])f\\d")
    private val SAMSUNG_MALE = Regex("(?i)(smt|[_-])m\\d")

    /** Awalan nama voice Google Indonesia perempuan. */
    private val GOOGLE_FEMALE = listOf("id-id-x-dfz")

    /**
     * Skor voice. Positif = perempuan, negatif = pria. Voice offline
     * (tanpa kebutuhan jaringan) diberi bonus kecil.
     */
    fun score(name: String, offline: Boolean): Int {
        val n = name.lowercase()
        var s = 0
        // Only the first matching branch counts, and "female" contains "male", so the female check
        // must stay first.
        when {
            "female" in n || "wanita" in n || "perempuan" in n -> s += 10
            "male" in n || "pria" in n -> s -= 10
        }
        if (SAMSUNG_FEMALE.containsMatchIn(n)) s += 8
        if (SAMSUNG_MALE.containsMatchIn(n)) s -= 8
        if (GOOGLE_FEMALE.any { n.startsWith(it) }) s += 6
        // Every other term is even, so this +1 can only break an exact tie, never outvote a gender
        // signal.
        if (offline) s += 1
        return s
    }

    /** Pilih voice terbaik dari kandidat (nama + offline). Null bila daftar kosong. */
    fun best(voices: List<Pair<String, Boolean>>): String? =
        voices.maxByOrNull { score(it.first, it.second) }?.first
}
