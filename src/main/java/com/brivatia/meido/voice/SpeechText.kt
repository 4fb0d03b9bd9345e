package com.brivatia.meido.voice

/**
 * Penormalisasi teks sebelum dibacakan TTS. Singkatan chat Indonesia seperti "yg"
 * diganti ke bentuk bakunya, lalu teks dirapikan sedikit.
 *
 * Hanya kata yang (dalam huruf kecil) ada di tabel singkatan yang diganti; kata lain tetap utuh.
 */
object SpeechText {

    /**
     * Aturan tambahan (prosodi), dievaluasi berurutan SEBELUM pemetaan singkatan:
     *   - URL / tautan dibaca sebagai "tautan".
     *   - Tawa `wkwk`, `wkwkwk` -> "hahaha"; `ahaha`/`hehehe` dinormalkan.
     */
    private val URL = Regex("(?i)\\b(?:https?://|www\\.)\\S+")
    /**
     * Needs at least two "wk" and swallows any trailing letters, so "wkwkwkk" becomes one "hahaha"
     * while a lone "wk" is left alone.
     */
    private val LAUGH_WK = Regex("(?i)\\b(?:wk){2,}\\w*")
    /**
     * Each alternative needs two repeats and a word boundary on both ends, so laughter glued to
     * other letters is not touched.
     */
    private val LAUGH_HA = Regex("(?i)\\b(?:ha|ah){2,}h?\\b|\\b(?:he){2,}\\b|\\b(?:hi){2,}\\b|\\b(?:xi){2,}\\b")
    // Kata ulang 2-untuk-2 (bagus2 -> bagus-bagus, cantik2 -> cantik-cantik).
    private val REDUP = Regex("(?i)\\b(\\p{L}{2,})2(\\p{L}*)\\b")
    // Nominal slang: 20rb / 1k / 5jt -> "20 ribu" / "1 ribu" / "5 juta".
    /**
     * The number is kept verbatim, separator included: "1,5jt" becomes "1,5 juta". The trailing
     * boundary skips units glued to more letters, such as "20rbu".
     */
    private val MONEY = Regex("(?i)\\b(\\d+(?:[.,]\\d+)?)\\s?(rb|ribu|k|jt|juta)\\b")
    // Huruf diulang 3+ (heyyyy -> hey, wkwkwk sudah ditangani, di sini generik).
    private val REPEAT = Regex("(\\p{L})\\1{2,}")

    // Emoji — dibuang sebelum normalisasi kata: rentang 1F000–1FAFF
    // (simbol & piktograf modern) + 2600–27BF + VS16/ZWJ/regional.
    private val EMOJI = Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{FE0F}\\x{200D}\\x{1F1E6}-\\x{1F1FF}]+")

    /**
     * Kamus singkatan chat Indonesia → ejaan baku. Kunci huruf kecil.
     */
    private val ABBREV: Map<String, String> = mapOf(
        // pronomina & partikel
        "yg" to "yang", "dg" to "dengan", "dgn" to "dengan", "brp" to "berapa",
        "bbrp" to "beberapa", "tdk" to "tidak", "gak" to "nggak", "ga" to "nggak",
        "gk" to "nggak", "nggk" to "nggak", "ngga" to "nggak", "g" to "nggak",
        "kagak" to "nggak", "gpp" to "nggak apa-apa", "gapapa" to "nggak apa-apa",
        "sdh" to "sudah", "udh" to "udah", "sdah" to "sudah", "blm" to "belum",
        "blum" to "belum", "krn" to "karena", "karna" to "karena", "utk" to "untuk",
        "untk" to "untuk", "tp" to "tapi", "tpi" to "tapi", "sm" to "sama", "ama" to "sama",
        "jg" to "juga", "bgt" to "banget", "bngt" to "banget", "bs" to "bisa",
        "bsa" to "bisa", "lg" to "lagi", "dr" to "dari", "kpn" to "kapan",
        "dmn" to "di mana", "gmn" to "gimana", "gmna" to "gimana", "knp" to "kenapa",
        "napa" to "kenapa",
        // sapaan diri
        "sy" to "saya", "sya" to "saya", "km" to "kamu", "kmu" to "kamu",
        "aq" to "aku", "ak" to "aku", "gw" to "gue",
        // waktu & keterangan
        "sbntr" to "sebentar", "bntr" to "bentar", "bentar" to "bentar",
        "skrg" to "sekarang", "skrng" to "sekarang", "td" to "tadi", "tdi" to "tadi",
        "bsk" to "besok", "besuk" to "besok", "kmrn" to "kemarin", "kmarin" to "kemarin",
        "mlm" to "malam", "pgi" to "pagi", "pg" to "pagi", "sore" to "sore",
        "msh" to "masih", "masi" to "masih", "hrs" to "harus", "jd" to "jadi",
        "jdi" to "jadi", "dl" to "dulu", "dlu" to "dulu", "trs" to "terus",
        "trus" to "terus", "klo" to "kalau", "kl" to "kalau", "kalo" to "kalau",
        "klu" to "kalau", "org" to "orang", "sbg" to "sebagai", "bnyk" to "banyak",
        "byk" to "banyak", "dpt" to "dapat", "ttg" to "tentang", "pd" to "pada",
        "spt" to "seperti", "sprti" to "seperti", "sblm" to "sebelum", "stlh" to "setelah",
        "ssdh" to "sesudah", "smua" to "semua", "smg" to "semoga", "ntar" to "nanti",
        "ntr" to "nanti", "nnti" to "nanti", "jgn" to "jangan", "bkn" to "bukan",
        "cm" to "cuma", "cuman" to "cuma", "aja" to "aja", "aj" to "aja", "ap" to "apa",
        // akronim umum
        "ok" to "oke", "okee" to "oke", "okey" to "oke", "otw" to "on the way",
        "btw" to "by the way", "thx" to "makasih", "tq" to "thank you", "ty" to "thank you",
        "makasi" to "makasih", "mksh" to "makasih", "mkasih" to "makasih",
        "trims" to "terima kasih", "trmksh" to "terima kasih", "pls" to "please",
        "plis" to "please", "dll" to "dan lain-lain", "dsb" to "dan sebagainya",
        "tsb" to "tersebut", "pkl" to "pukul", "bpk" to "bapak", "ibu" to "ibu",
        "kak" to "kak", "assalamualaikum" to "assalamualaikum", "ass" to "assalamualaikum",
        "askum" to "assalamualaikum", "wass" to "wassalamualaikum", "wr" to "warahmatullahi",
        "wb" to "wabarakatuh", "mf" to "maaf", "maap" to "maaf", "sory" to "sorry",
        "sori" to "sorry", "lgsg" to "langsung", "lgsung" to "langsung", "kyk" to "kayak",
        "emg" to "emang", "mmg" to "memang", "sih" to "sih", "dong" to "dong",
        "doang" to "doang", "kmn" to "ke mana", "kmana" to "ke mana", "brkt" to "berangkat",
        "otewe" to "on the way", "wa" to "wa", "hp" to "ha pe", "info" to "info",
        "nmr" to "nomor", "tlp" to "telepon", "telp" to "telepon", "tlpn" to "telepon",
        "rmh" to "rumah", "kntr" to "kantor", "mkn" to "makan", "mam" to "makan",
        "bobo" to "bobo", "bln" to "bulan", "thn" to "tahun", "mgg" to "minggu",
        "hr" to "hari", "jam" to "jam", "mnt" to "menit", "dtk" to "detik",
        "tgl" to "tanggal", "sbtr" to "sebentar", "y" to "ya", "yaa" to "ya",
        "yh" to "ya"
    )

    /**
     * Order matters: links go first so their dots and letters never reach the laughter,
     * abbreviation or repeat rules, and letter runs are collapsed before the dictionary lookup so
     * "yggg" still becomes "yang".
     */
    fun normalize(input: String): String {
        // (1) URL -> "tautan".
        var t = URL.replace(input, " tautan ")
        // Buang emoji agar TTS tidak mengeja nama emoji.
        t = EMOJI.replace(t, " ")
        // (2) Tawa jadi bentuk konsisten.
        t = LAUGH_WK.replace(t, "hahaha")
        t = LAUGH_HA.replace(t) { m ->
            val g = m.value.lowercase()
            // Lowercased first, so "HEHE" becomes "hehe"; "hihi" and "xixi" do not start with "he"
            // and become "hahaha".
            if (g.startsWith("he")) "hehe" else "hahaha"
        }
        // (3) Nominal slang: 20rb/1k/5jt -> "20 ribu"/"1 ribu"/"5 juta".
        t = MONEY.replace(t) { m ->
            val n = m.groupValues[1]
            val unit = when (m.groupValues[2].lowercase()) {
                "rb", "ribu", "k" -> "ribu"
                "jt", "juta" -> "juta"
                else -> "ribu"
            }
            "$n $unit"
        }
        // (4) Kata ulang 2 -> tanda hubung agar TTS mengeja kata ulang (bagus-bagus).
        t = REDUP.replace(t) { m -> "${m.groupValues[1]}-${m.groupValues[1].lowercase()}${m.groupValues[2]}" }
        // (5) Huruf diulang panjang (heyyyy -> hey).
        t = REPEAT.replace(t, "$1")
        // Ganti per-kata sesuai kamus (pertahankan kapitalisasi awal kalau ada).
        t = WORD.replace(t) { m ->
            val w = m.value
            // Lookup ignores case; words missing from the table are returned untouched.
            val repl = ABBREV[w.lowercase()] ?: return@replace w
            // Title case is kept ("Yg" becomes "Yang"), but all-caps and single-letter words get
            // the lowercase form: "YG" and "G" become "yang" and "nggak".
            if (w.first().isUpperCase() && w.length > 1 && !w.all { it.isUpperCase() })
                repl.replaceFirstChar { it.uppercase() } else repl
        }
        // Konsisten: '&' jadi "dan".
        t = t.replace("&", " dan ")
        // Normalisasi spasi.
        return SPACES.replace(t, " ").trim()
    }

    /**
     * Letters only, so digits, hyphens and apostrophes split words: each half of "bagus-bagus" is
     * looked up separately.
     */
    private val WORD = Regex("\\p{L}+")
    /**
     * Only runs of two or more whitespace characters are squeezed; a lone tab or newline stays as
     * it is.
     */
    private val SPACES = Regex("\\s{2,}")
}
