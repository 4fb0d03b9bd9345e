/*
 * Checks NotificationParser.parse on notifications built by hand. A MessagingStyle notification
 * with actions, an image message and a historic message must yield ParsedMessage rows and a log
 * record with matching flags, counts and JSON. The test then checks that contentHash ignores post
 * time and source but changes with the message text. It ends with an InboxStyle group summary and
 * a BigPictureStyle notification, checking the summary, line and image flags.
 */
package com.brivatia.meido.listener

import com.brivatia.meido.TestApp
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.MessagingStyle.Message
import com.brivatia.meido.listener.NotificationParser.ParsedMessage
import com.brivatia.meido.listener.Wa.BUDI
import com.brivatia.meido.listener.Wa.waActions
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationParserTest {
    /**
     * A getter, so every use creates a fresh 8x8 bitmap.
     */
    private val bitmap get() = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    @Test fun readsMessagesActionsImagesExtrasAndMetadata() {
        TestApp.start()
        val budi = Wa.person("Budi", BUDI)
        val photo = "content://com.whatsapp.provider.media/item/7"
        // Every call builds the same notification except for the last message's text, so hash
        // comparisons differ in that text alone.
        fun chat(last: String) = Wa.chat("Budi", BUDI, budi to "Halo", null to "Iya?", style = {
            addMessage(Message(last, Wa.T0 + 5000, budi).setData("image/jpeg", Uri.parse(photo)))
            addHistoricMessage(Message("Kemarin", Wa.T0 - 86_400_000, budi))
        }) { waActions(); setLargeIcon(bitmap).setSortKey("1") }
        val p = NotificationParser.parse(Wa.sbn(chat("Foto"), tag = "t1"), "posted")
        val log = p.log

        // Messages keep their order and times. The owner's message has no sender and isFromSelf
        // true. Only the added message carries the mime type and URI, and the historic message is
        // not included.
        assertEquals(listOf(ParsedMessage("Budi", BUDI, "Halo", Wa.T0, null, null, false),
            ParsedMessage(null, null, "Iya?", Wa.T0 + 1000, null, null, true),
            ParsedMessage("Budi", BUDI, "Foto", Wa.T0 + 5000, "image/jpeg", photo, false)), p.messages)
        // messageCount 3 leaves out the historic message, which is counted separately as 1.
        // actionCount 3 is the two actions plus the wearable copy of the reply. selfDisplayName
        // comes from the MessagingStyle user.
        assertEquals(listOf("0|com.whatsapp|1|t1|10123", "t1", BUDI, "1", "msg", "Budi", "Foto", false, "Saya",
            true, 3, 1, true, true, false, true, 3, true),
            listOf(log.notificationKey, log.tag, log.shortcutId, log.sortKey, log.category, log.title, log.text,
                log.isGroupConversation, log.selfDisplayName, log.hasMessagingStyle, log.messageCount,
                log.historicMessageCount, log.hasImage, log.hasLargeIcon, log.hasBigPicture, log.hasImageMessage,
                log.actionCount, log.hasReplyAction))
        val m = JSONArray(log.messagesJson)
        // A message with no sender is written as JSON null rather than as an empty object.
        assertEquals(listOf(BUDI, true, "image/jpeg", "Kemarin"), listOf(m.getJSONObject(0).getJSONObject("sender")["key"],
            m.getJSONObject(1).isNull("sender"), m.getJSONObject(2)["dataMimeType"],
            JSONArray(log.historicMessagesJson).getJSONObject(0)["text"]))
        val a = JSONArray(log.actionsJson)
        // Indexes run on across both action sources, so the wearable copy is index 2, and it has
        // no semantic action.
        assertEquals(listOf("Balas actions 0 REPLY", "Tandai sudah dibaca actions 1 MARK_AS_READ", "Balas wearable 2 null"),
            (0 until a.length()).map { a.getJSONObject(it) }.map { "${it["title"]} ${it["source"]} ${it["index"]} ${it["semanticActionName"]}" })
        val input = a.getJSONObject(0).getJSONArray("remoteInputs").getJSONObject(0)
        // choices is stored as a JSON array, shown here in its string form.
        assertEquals(listOf("android.intent.extra.TEXT", "Balas", "[\"Oke\"]", true),
            listOf(input["resultKey"], input["label"], input["choices"].toString(), a.getJSONObject(0)["hasPendingIntent"]))

        // A re-post of the same content hashes the same; other content does not.
        assertEquals(log.contentHash, NotificationParser.parse(Wa.sbn(chat("Foto"), tag = "t1", time = 9), "x").log.contentHash)
        assertNotEquals(log.contentHash, NotificationParser.parse(Wa.sbn(chat("Foto 2"), tag = "t1"), "posted").log.contentHash)

        // A group summary with InboxStyle lines, and a big picture.
        val b = NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
        val s = NotificationParser.parse(Wa.sbn(b.setStyle(NotificationCompat.InboxStyle().addLine("Budi: Halo").addLine("Ani: Ya"))
            .setGroup("g").setGroupSummary(true).build(), id = 9), "posted")
        // With no MessagingStyle, isGroupConversation is null rather than false, and no messages
        // are parsed.
        assertEquals(listOf(true, false, null, "[\"Budi: Halo\",\"Ani: Ya\"]", 0), listOf(s.log.isGroupSummary,
            s.log.hasMessagingStyle, s.log.isGroupConversation, s.log.textLinesJson, s.messages.size))
        val pic = NotificationParser.parse(Wa.sbn(b.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
            .setGroupSummary(false).build(), id = 10), "posted").log
        // A big picture sets hasImage, but hasImageMessage stays false because no message carries
        // data.
        assertEquals(listOf(true, true, false), listOf(pic.hasImage, pic.hasBigPicture, pic.hasImageMessage))
    }
}
