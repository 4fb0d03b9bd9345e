/*
 * Builds every Indonesian sentence the assistant speaks and returns it as a plain string for a
 * speech layer to voice. Most functions fill a fixed template with chat names, counts or times,
 * and many pass two phrasings to pick, so repeated calls can return different wording. Incoming
 * message text goes through SpeechText.normalize and then shorten before it is spoken. greeting
 * and time read the hour from a Calendar in the device's default time zone, and their now
 * parameter defaults to the current clock.
 */
package com.brivatia.meido.voice

import java.util.Calendar
import kotlin.random.Random

/**
 * Everything Meido-chan *says*.
 *
 * Lines are built from templates and small random pools. Spoken content is
 * kept short (message text is capped at 220 chars) and is flat dialogue:
 * no `*actions*`, no emoji.
 */
object VoiceLines {

    /**
     * Chooses uniformly among the arguments; it needs at least one option, because
     * Random.nextInt(0) throws.
     */
    private fun pick(vararg options: String): String = options[Random.nextInt(options.size)]

    fun greeting(now: Long = System.currentTimeMillis()): String {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // Hours 4–10 give morning, 11–14 midday and 15–17 afternoon; every other hour, 18 through
        // 3, falls to the evening lines.
        return when (cal.get(Calendar.HOUR_OF_DAY)) {
            in 4..10 -> pick("Selamat pagi, Kei-sama.", "Pagi, Kei-sama. Sudah sarapan?")
            in 11..14 -> pick("Selamat siang, Kei-sama.", "Siang, Kei-sama. Jangan lupa makan siang ya.")
            in 15..17 -> pick("Selamat sore, Kei-sama.", "Sore, Kei-sama. Semangat sedikit lagi.")
            else -> pick("Selamat malam, Kei-sama.", "Malam, Kei-sama. Jangan begadang ya.")
        }
    }

    /** A single new message, spoken as it lands. */
    fun newMessage(
        chat: String,
        sender: String?,
        isGroup: Boolean,
        text: String?,
        readContent: Boolean,
        vip: Boolean,
    ): String {
        // The sender is named only for group chats; a group message with a null sender is
        // announced by chat name alone.
        val who = if (isGroup && sender != null) "$sender di grup $chat" else chat
        val lead = when {
            vip -> pick("Kei-sama! Pesan penting dari $who.", "Kei-sama, ada pesan penting dari $who.")
            else -> pick("Kei-sama, ada pesan dari $who.", "Pesan baru dari $who, Kei-sama.")
        }
        // The message body is appended only when content reading is on and the text has non-blank
        // characters; otherwise only the lead is spoken.
        val body = if (readContent && !text.isNullOrBlank()) " Isinya: ${shorten(SpeechText.normalize(text))}" else ""
        return lead + body
    }

    /** A burst of messages from the same chat — one line, not n separate alerts. */
    fun manyMessages(chat: String, count: Int, vip: Boolean): String {
        return if (vip) "Kei-sama! Ada $count pesan penting dari $chat."
        else "Kei-sama, ada $count pesan baru dari $chat."
    }

    /**
     * One summary line for all pending messages: the total, the first three
     * chats by name and how many other chats there are.
     */
    fun summary(counts: List<Pair<String, Int>>): String {
        // An empty list skips the totals and returns a "nothing new" line.
        if (counts.isEmpty()) {
            return pick(
                "Belum ada pesan baru, Kei-sama. Tenang saja.",
                "Sepi, Kei-sama. Belum ada yang chat.",
            )
        }
        val total = counts.sumOf { it.second }
        // The first three pairs are named in list order, but the total counts every pair. With
        // five chats, the line ends with "dan 2 chat lainnya".
        val top = counts.take(3).joinToString(", ") { (name, n) -> "$name $n pesan" }
        val more = if (counts.size > 3) ", dan ${counts.size - 3} chat lainnya" else ""
        return "Ada $total pesan baru dari ${counts.size} chat, Kei-sama: $top$more."
    }

    fun lastMessage(chat: String, sender: String?, isGroup: Boolean, text: String?, minutesAgo: Long): String {
        val who = if (isGroup && sender != null) "$sender di grup $chat" else chat
        val how = when {
            minutesAgo < 1 -> "barusan"
            minutesAgo < 60 -> "$minutesAgo menit lalu"
            // Integer division truncates: 125 minutes reads as "2 jam lalu" and 3000 minutes as "2
            // hari lalu".
            minutesAgo < 24 * 60 -> "${minutesAgo / 60} jam lalu"
            else -> "${minutesAgo / (24 * 60)} hari lalu"
        }
        // Text that is null, or blank after normalize, is spoken as "pesan tanpa teks".
        val body = text?.let(SpeechText::normalize)?.takeIf { it.isNotBlank() } ?: "pesan tanpa teks"
        return "Pesan terakhir dari $who, $how: ${shorten(body)}"
    }

    fun noMessages(): String =
        pick("Meido-chan belum mencatat pesan apa pun, Kei-sama.", "Belum ada pesan yang tercatat, Kei-sama.")

    fun chatNotFound(name: String): String =
        "Maaf Kei-sama, Meido-chan tidak menemukan chat bernama $name."

    fun busyOn(): String =
        pick("Baik, Kei-sama sedang sibuk. Meido-chan yang jaga chat ya.", "Siap! Mode sibuk aktif. Fokus saja, Kei-sama.")

    fun busyOff(): String =
        pick("Mode sibuk selesai. Selamat datang kembali, Kei-sama.", "Oke, Kei-sama sudah tidak sibuk.")

    fun nothingToRepeat(): String = "Meido-chan belum bicara apa-apa, Kei-sama."

    fun notUnderstood(heard: String): String =
        pick(
            "Hmm? Maaf Kei-sama, Meido-chan belum mengerti \"$heard\".",
            "Eh… \"$heard\"? Meido-chan belum bisa itu, Kei-sama.",
        )

    fun time(now: Long = System.currentTimeMillis()): String {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val h = cal.get(Calendar.HOUR_OF_DAY)
        val m = cal.get(Calendar.MINUTE)
        // The minute is not zero-padded, so 09:05 is spoken as "jam 9 lewat 5 menit".
        return String.format("Sekarang jam %d lewat %d menit, Kei-sama.", h, m)
    }

    fun opening(screen: String): String = "Baik, Meido-chan buka $screen."

    fun hello(): String =
        pick("Ya, Kei-sama? Meido-chan di sini.", "Hai, Kei-sama! Ada yang bisa Meido-chan bantu?")

    fun thanks(): String = pick("Sama-sama, Kei-sama.", "Hehe, untuk Kei-sama apa saja.")

    fun help(): String =
        "Kei-sama bisa bilang: baca pesan terakhir, siapa yang chat, baca pesan dari nama, mode sibuk, " +
            "sudah tidak sibuk, ulangi, jam berapa, atau buka analisa."

    fun updateAvailable(version: String): String =
        "Kei-sama, Meido-chan versi $version sudah siap. Mau diperbarui?"

    fun permissionMissing(): String =
        "Kei-sama, Meido-chan belum bisa membaca notifikasi. Tolong izinkan akses notifikasi ya."

    /**
     * Bound speech length. Longer text is cut at the last word boundary
     * within [max] and ends with ", dan seterusnya."
     */
    private fun shorten(text: String, max: Int = 220): String =
        if (text.length <= max) text else text.take(max).substringBeforeLast(' ') + ", dan seterusnya."
}
