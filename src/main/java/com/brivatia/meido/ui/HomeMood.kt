package com.brivatia.meido.ui

import java.util.Calendar

/**
 * Resolver mood HOME berdasarkan prioritas.
 * Urutan prioritas (paling kritikal di atas):
 *   1) listener mati (sistem rusak)   2) VIP baru   3) baterai kritikal
 *   4) lama tak dibuka (kangen)       5) update siap   6) mode sibuk
 *   7) malam hari   8) jam aktif (ramai / senang / tenang)
 */
object HomeMood {
    /**
     * The first matching branch wins, so branch order is the priority. Example: a VIP message at
     * 23:30 with 10% battery gives KAGET. A null batteryPercent or daysAway never matches its
     * branch. The night check uses OR because 23:00–03:59 spans midnight.
     */
    fun resolve(i: MoodInput): Pair<Mood, String> = when {
        // 1) listener mati → error (sistem rusak)
        !i.listenerOn -> Mood.ERROR to
            "Meido-chan belum bisa membaca notifikasi, Ef-sama. Izinkan akses notifikasi dulu, ya…"

        // 2) VIP mengirim pesan baru → kaget (perhatian)
        i.recentVip != null -> Mood.KAGET to
            "Ef-sama! Ada pesan penting dari ${i.recentVip}."

        // 3) baterai kritikal dan tidak dicas → lemas
        (i.batteryPercent?.let { it <= 15 } == true) && !i.charging -> Mood.LOWBATT to
            "Baterainya tinggal ${i.batteryPercent}%, Ef-sama… Meido-chan lemas. Dicas dulu, ya."

        // 4) tidak dibuka beberapa hari → ngambek (kangen)
        (i.daysAway?.let { it >= 3 } == true) -> Mood.NGAMBEK to
            "Hmph. Ef-sama ${i.daysAway} hari tidak menengok Meido-chan… Tapi chat tetap Meido-chan jaga kok."

        // 5) update baru siap → semangat (mengajak bertindak)
        i.updateVersion != null -> Mood.SEMANGAT to
            "Ef-sama, Meido-chan versi ${i.updateVersion} sudah siap! Perbarui di Pengaturan, ya."

        // 6) mode sibuk aktif
        i.busy -> Mood.SEMANGAT to
            "Mode sibuk aktif. Fokus saja, Ef-sama, Meido-chan yang jaga chat."

        // 7) malam hari → sayang
        (i.hour >= 23 || i.hour < 4) -> Mood.SAYANG to
            "Sudah larut, Ef-sama. Istirahat, ya. Meido-chan tetap berjaga."

        // 8) jam aktif berdasarkan aktivitas hari ini
        i.todayMessages >= 50 -> Mood.MEMPROSES to
            "Ramai sekali hari ini: ${i.todayMessages} pesan dari ${i.todayChats} chat. Meido-chan catat semuanya."

        // Only reached with 1..49 messages. Zero or negative counts fall to TENANG.
        i.todayMessages > 0 -> Mood.SENANG to
            "Hari ini ada ${i.todayMessages} pesan dari ${i.todayChats} chat. " +
                "Ketuk Meido-chan untuk ngobrol."

        else -> Mood.TENANG to
            "Belum ada pesan hari ini. Ketuk Meido-chan kalau butuh sesuatu, Ef-sama."
    }

    /** Jam lokal (0..23) dari epoch millis. */
    fun hourOf(now: Long): Int {
        // Calendar.getInstance uses the device's default time zone, so the hour follows the local
        // clock.
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        return cal.get(Calendar.HOUR_OF_DAY)
    }
}
