package com.brivatia.meido.core

import com.brivatia.meido.TestApp
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.MeidoDatabase
import com.brivatia.meido.data.NotificationLog
import com.brivatia.meido.listener.NotificationParser
import com.brivatia.meido.listener.Wa
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatResolverTest {
    private val base by lazy {
        NotificationParser.parse(Wa.sbn(Wa.chat("Budi", null, Wa.person("Budi", null) to "Halo")), "posted").log
    }
    private val dao by lazy { MeidoDatabase.get(RuntimeEnvironment.getApplication()).chatDao() }
    private fun resolve(log: NotificationLog) = runBlocking { ChatResolver.resolve(dao, log, Wa.T0) }

    @Test fun onlyConversationsMakeChatsNamedAndNumberedFromTheNotification() {
        TestApp.start()
        assertNull(resolve(base.copy(isGroupSummary = true)))
        assertNull(resolve(base.copy(hasMessagingStyle = false, category = null)))
        assertNull(resolve(base.copy(title = "(2 pesan)")))
        assertEquals("Dina", resolve(base.copy(hasMessagingStyle = false, category = "missed_call", title = "Dina"))?.displayName)
        // A group JID makes a group without the flag; the count suffix goes.
        val g = resolve(base.copy(conversationTitle = "Keluarga (12 pesan baru)", shortcutId = "120363025550000000@g.us"))!!
        assertEquals(listOf("Keluarga", ChatKind.GROUP, null), listOf(g.displayName, g.kind, g.phoneNumber))
        // The shortcut id's JID wins over the tag's; the tag's serves alone; a number as name is the phone.
        val numbers = listOf(
            base.copy(title = "Eka", shortcutId = "6285550001@s.whatsapp.net", tag = "6285550002@s.whatsapp.net"),
            base.copy(title = "Fajar", tag = "6285550003@c.us"), base.copy(title = "+62 812-3456-7890"))
        assertEquals(listOf("6285550001", "6285550003", "+62 812-3456-7890"), numbers.map { resolve(it)?.phoneNumber })
    }

    @Test fun oneChatPerConversationAcrossJidsNamesAndRenames() {
        TestApp.start()
        val byName = resolve(base)!!
        assertEquals("com.whatsapp|p:name:budi", byName.chatKey)
        // The JID arrives later and is merged into that row; a rename or a missing JID still finds it.
        val withJid = resolve(base.copy(shortcutId = Wa.BUDI))!!
        assertEquals(listOf(byName.id, "com.whatsapp|jid:${Wa.BUDI}", "6281234567890"),
            listOf(withJid.id, withJid.chatKey, withJid.phoneNumber))
        assertEquals(listOf(byName.id, byName.id), listOf(base.copy(title = "Budi Kantor", shortcutId = Wa.BUDI), base).map { resolve(it)?.id })
        // A group of the same name is another chat, found again by its name.
        val group = resolve(base.copy(isGroupConversation = true, conversationTitle = "Budi"))!!
        assertEquals(listOf(ChatKind.GROUP, "com.whatsapp|g:name:budi"), listOf(group.kind, group.chatKey))
        assertEquals(group.id, resolve(base.copy(isGroupConversation = true, conversationTitle = "Budi (2 pesan)"))?.id)
        // A duplicate key is not inserted: -1.
        assertEquals(-1L, runBlocking { dao.insert(group.copy(id = 0)) })
    }
}
