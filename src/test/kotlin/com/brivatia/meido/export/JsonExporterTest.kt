/*
 * Exports one parsed log, one chat and one message along with a summary array, then reads the
 * output back with org.json. It checks field counts, null handling, and that columns holding JSON
 * are embedded as JSON unless they fail to parse. It also checks that exportSingle matches the
 * log's object in the full export, and that prettyObject indents valid JSON by two spaces and
 * returns invalid text unchanged.
 */
package com.brivatia.meido.export

import com.brivatia.meido.TestApp
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.ChatMessage
import com.brivatia.meido.listener.NotificationParser
import com.brivatia.meido.listener.Wa
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonExporterTest {

    @Test fun exportKeepsEveryFieldWithJsonColumnsAsJson() {
        TestApp.start()
        val log = NotificationParser.parse(Wa.sbn(Wa.chat("Budi", Wa.BUDI, Wa.person("Budi", Wa.BUDI) to "Halo")), "posted")
            .log.copy(id = 7, historicMessagesJson = "rusak")
        val chat = Chat(chatKey = "k", packageName = "com.whatsapp", displayName = "Budi", kind = ChatKind.PRIVATE,
            source = "notification", createdAt = 1)
        val message = ChatMessage(chatId = 3, senderName = null, senderKey = null, text = "Halo", timestamp = 2,
            mimeType = null, dataUri = null, isFromSelf = true, receivedAt = 3, fingerprint = "f")
        val doc = JSONObject(JsonExporter.export(listOf(log), listOf(chat), listOf(message), JSONArray("[{\"title\":\"Umum\"}]")))

        val n = doc.getJSONArray("notifications").getJSONObject(0)
        // A log object has 38 keys, so adding a column changes this count. The broken
        // historicMessagesJson stays a plain string, while rawExtrasJson becomes an object and
        // messagesJson an array. The null tag is written as JSON null.
        assertEquals(listOf(38, 7, true, "rusak", "Budi", "Halo", 0), listOf(n.length(), n["id"], n.isNull("tag"),
            n["historicMessagesJson"], n.getJSONObject("rawExtrasJson")["android.title"],
            n.getJSONArray("messagesJson").getJSONObject(0)["text"], n.getJSONArray("textLinesJson").length()))
        val c = doc.getJSONArray("chats").getJSONObject(0)
        // Enums are written by their names; mode keeps its default of IGNORE.
        assertEquals(listOf("PRIVATE", "IGNORE", true), listOf(c["kind"], c["mode"], c.isNull("jid")))
        val m = doc.getJSONArray("messages").getJSONObject(0)
        // A null sender becomes JSON null, not a missing key.
        assertEquals(listOf(true, true, "f"), listOf(m["isFromSelf"], m.isNull("senderName"), m["fingerprint"]))
        assertEquals("Umum", doc.getJSONArray("summary").getJSONObject(0)["title"])

        assertEquals(n.toString(), JSONObject(JsonExporter.exportSingle(log)).toString())
        assertEquals("{\n  \"a\": 1\n}", JsonExporter.prettyObject("{\"a\":1}"))
        assertEquals("{rusak", JsonExporter.prettyObject("{rusak"))
    }
}
