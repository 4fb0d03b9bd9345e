/*
 * Holds fixed Indonesian text for the "what Meido can and can't do yet" list. `canDo` pairs each
 * ability with an optional example command, and `notYet` holds plain titles only.
 */
package com.brivatia.meido.ui

/** Daftar "apa yang Meido bisa / belum". */
object Capabilities {
    /**
     * A null `example` means the item is shown with no sample command, as with the voice
     * announcements entry.
     */
    data class Item(val title: String, val example: String?)

    val canDo = listOf(
        Item("Membacakan pesan terakhir", "baca pesan terakhir"),
        Item("Merangkum siapa saja yang chat", "siapa yang chat"),
        Item("Membacakan pesan dari seseorang", "baca pesan dari Ibu"),
        Item("Mengumumkan pesan VIP & chat pilihan dengan suara", null),
        Item("Mode sibuk", "mode sibuk"),
        Item("Memberi tahu jam", "jam berapa"),
        Item("Mengulang kalimat terakhir", "ulangi"),
        Item("Membuka analisa chat", "buka analisa"),
    )

    val notYet = listOf(
        "Membalas chat (draf yang Kai-sama setujui)",
        "Membaca dan membalas email",
        "Menambah pengingat di kalender",
        "Mengatur HP (Wi-Fi, volume, alarm)",
        "Membantu pekerjaan lewat Ruang Kerja",
        "Membantu menjaga kesehatan",
        "Ngobrol bebas dengan AI",
    )
}
