/*
 * Turns a list of captured notification logs into titled sections of label/value rows that report
 * how often fields and patterns occur. compute flattens every log's messagesJson and actionsJson
 * into JSONObject lists through arr, then counts properties over logs or messages and formats
 * ratios with the local pct helper. toJson serializes the sections into a JSON array of title/rows
 * objects. JSON in a log that fails to parse is skipped instead of aborting the summary.
 */
package com.brivatia.meido.core

import com.brivatia.meido.data.NotificationLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ResearchSummary {

    data class Row(val label: String, val value: String)
    data class Section(val title: String, val rows: List<Row>)

    fun compute(logs: List<NotificationLog>): List<Section> {
        /**
         * An empty list yields one placeholder section reporting zero logs.
         */
        if (logs.isEmpty()) return listOf(Section("Belum ada data", listOf(Row("Log", "0"))))

        val total = logs.size
        /**
         * Integer division truncates the percentage, so 2 of 3 gives "2 dari 3 (66%)". A zero base
         * returns "0" instead of dividing, which happens for example when no group logs exist.
         */
        fun pct(count: Int, base: Int = total) =
            if (base == 0) "0" else "$count dari $base (${count * 100 / base}%)"

        /**
         * Messages from all logs are pooled here, so message ratios below use msgs.size as their
         * base, not the log count.
         */
        val msgs = logs.flatMap { arr(it.messagesJson) }
        fun msgKey(m: JSONObject) = m.optJSONObject("sender")?.optNullable("key")

        val sections = mutableListOf<Section>()

        // Umum
        sections += Section("Umum", listOf(
            Row("Total log", total.toString()),
            Row("Per aplikasi", logs.groupingBy { it.packageName }.eachCount().entries.joinToString { "${it.key}: ${it.value}" }),
            Row("Ringkasan grup (isGroupSummary)", pct(logs.count { it.isGroupSummary })),
            Row("Punya MessagingStyle", pct(logs.count { it.hasMessagingStyle })),
            Row("Kategori", logs.mapNotNull { it.category }.groupingBy { it }.eachCount().toString()),
            Row("Channel", logs.mapNotNull { it.channelId }.groupingBy { it }.eachCount().toString()),
            Row("Snapshot saat tersambung", pct(logs.count { it.source == "active_on_connect" })),
        ))

        // Grup vs pribadi
        val grpLogs = logs.filter { !it.isGroupSummary && it.isGroupConversation == true }
        /**
         * Logs whose isGroupConversation is null count as private along with false ones. Group
         * summary logs are excluded from both lists.
         */
        val privLogs = logs.filter { !it.isGroupSummary && it.isGroupConversation != true }
        sections += Section("Grup vs pribadi", listOf(
            Row("Notifikasi grup (isGroupConversation)", pct(grpLogs.size, logs.count { !it.isGroupSummary })),
            Row("Grup yang punya conversationTitle", pct(grpLogs.count { it.conversationTitle != null }, grpLogs.size)),
            Row("Contoh nama grup", grpLogs.mapNotNull { it.conversationTitle }.distinct().take(3).joinToString(" | ").ifEmpty { "—" }),
            Row("Pribadi: title = nama/nomor", pct(privLogs.count { it.title != null }, privLogs.size)),
            Row("Field isGroupConversation ada", pct(logs.count { !it.isGroupSummary && it.isGroupConversation != null }, logs.count { !it.isGroupSummary })),
        ))

        // Pesan & pengirim
        val withName = msgs.count { it.optNullable("senderName") != null }
        /**
         * withKey reuses msgKey, so a sender object without a usable key is treated the same as a
         * missing sender.
         */
        val withKey = msgs.count { msgKey(it) != null }
        val withUri = msgs.count { it.optJSONObject("sender")?.optNullable("uri") != null }
        /**
         * These counts are per log, not per message, so pct uses the total log count as its base.
         */
        val jidInShort = logs.count { ChatResolver.findJid(it.shortcutId) != null }
        val jidInTag = logs.count { ChatResolver.findJid(it.tag) != null }
        sections += Section("Pesan & pengirim", listOf(
            Row("Total pesan MessagingStyle", msgs.size.toString()),
            Row("Pesan dengan nama pengirim", pct(withName, msgs.size)),
            Row("Pesan dengan Person.key", pct(withKey, msgs.size)),
            Row("Pesan dengan Person.uri", pct(withUri, msgs.size)),
            Row("Contoh Person.key", msgs.mapNotNull { msgKey(it) }.distinct().take(3).joinToString(" | ").ifEmpty { "—" }),
            Row("JID di shortcutId", pct(jidInShort)),
            Row("JID di tag", pct(jidInTag)),
            Row("Contoh JID", logs.mapNotNull { ChatResolver.findJid(it.shortcutId, it.tag) }.distinct().take(3).joinToString(" | ").ifEmpty { "—" }),
        ))

        // Panjang teks
        val texts = msgs.mapNotNull { it.optNullable("text") }
        val maxLen = texts.maxOfOrNull { it.length } ?: 0
        val ellipsis = texts.count { it.endsWith("…") || it.endsWith("...") }
        /**
         * A log counts when bigText exists and text is absent or shorter. For example, text of 40
         * characters with bigText of 200 characters counts.
         */
        val bigText = logs.count { it.bigText != null && (it.text == null || it.bigText.length > it.text.length) }
        sections += Section("Panjang teks", listOf(
            Row("Teks pesan terpanjang", "$maxLen karakter"),
            Row("Teks berakhiran … / ...", pct(ellipsis, texts.size)),
            Row("bigText lebih panjang dari text", pct(bigText)),
        ))

        // Gambar & media
        val imgMime = msgs.mapNotNull { it.optNullable("dataMimeType") }
            .groupingBy { it }.eachCount()
        /**
         * Each dataUri is reduced by uriPrefix and deduplicated, so only distinct scheme and
         * authority pairs are listed.
         */
        val dataUriPrefixes = msgs.mapNotNull { it.optNullable("dataUri")?.let(::uriPrefix) }.distinct()
        sections += Section("Gambar & media", listOf(
            Row("Ada gambar (apa pun)", pct(logs.count { it.hasImage })),
            Row("largeIcon (foto profil?)", pct(logs.count { it.hasLargeIcon })),
            Row("bigPicture", pct(logs.count { it.hasBigPicture })),
            Row("Pesan bertipe image/*", pct(logs.count { it.hasImageMessage })),
            Row("Tipe data (MIME)", if (imgMime.isEmpty()) "—" else imgMime.toString()),
            Row("Awalan dataUri", dataUriPrefixes.joinToString(" | ").ifEmpty { "—" }),
        ))

        // Action / RemoteInput
        val actions = logs.flatMap { arr(it.actionsJson) }
        /**
         * Actions without a title are dropped. Identical formatted strings are merged and shown
         * with their count, for example three matching reply actions become one line ending in ×3.
         */
        sections += Section("Action", listOf(
            Row("Ada tombol Balas (RemoteInput)", pct(logs.count { it.hasReplyAction })),
            Row("Daftar action", actions.mapNotNull { a ->
                val t = a.optNullable("title") ?: return@mapNotNull null
                val semantic = a.optNullable("semanticActionName") ?: "-"
                val remote = if (a.optBoolean("hasRemoteInput")) ", RemoteInput" else ""
                "$t [${a.optString("source")}, $semantic$remote]"
            }.groupingBy { it }.eachCount().entries.joinToString("\n") { "${it.key} ×${it.value}" }.ifEmpty { "—" }),
        ))

        // Peta kunci extras
        val keyCount = HashMap<String, Int>()
        /**
         * runCatching skips a log whose rawExtrasJson fails to parse. Each key is counted at most
         * once per log, so pct against the total gives the share of logs carrying that key.
         */
        for (log in logs) runCatching {
            val o = JSONObject(log.rawExtrasJson)
            o.keys().forEach { keyCount[it] = (keyCount[it] ?: 0) + 1 }
        }
        /**
         * Keys are sorted by descending frequency. Keys with equal counts keep the HashMap's
         * iteration order.
         */
        sections += Section("Kunci extras (frekuensi)",
            keyCount.entries.sortedByDescending { it.value }.map { Row(it.key, pct(it.value)) })

        return sections
    }

    /**
     * Builds [{"title":…, "rows":[{"label":…, "value":…}]}] and keeps both the section order and
     * the row order.
     */
    @Throws(JSONException::class)
    fun toJson(sections: List<Section>): JSONArray {
        val arr = JSONArray()
        for (s in sections) {
            val sec = JSONObject().put("title", s.title)
            val rows = JSONArray()
            for (r in s.rows) rows.put(JSONObject().put("label", r.label).put("value", r.value))
            arr.put(sec.put("rows", rows))
        }
        return arr
    }

    private fun uriPrefix(uri: String): String {
        val i = uri.indexOf("://")
        if (i < 0) return uri.take(30)
        return uri.substring(0, i + 3) + uri.substring(i + 3).substringBefore('/')
    }

    /**
     * Any parse failure returns an empty list. Array elements that are not objects are skipped by
     * optJSONObject.
     */
    private fun arr(json: String): List<JSONObject> = runCatching {
        val a = JSONArray(json)
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }.getOrDefault(emptyList())

    /**
     * Returns null for a key that is absent or holds JSON null. Present values of any other type
     * are turned into text by optString.
     */
    private fun JSONObject.optNullable(key: String): String? =
        if (has(key) && !isNull(key)) optString(key) else null
}
