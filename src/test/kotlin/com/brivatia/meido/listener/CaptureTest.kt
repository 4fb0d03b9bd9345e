/*
 * Runs the notification listener service end to end under Robolectric and checks what lands in the
 * notification log, chat and message tables, then what the app's screens show of it.
 * Wa.captureThree posts two notifications and seeds one active notification before connecting the
 * listener. The same three are then posted again, alongside a group summary and a notification
 * from another package, to check that repeats add nothing and which ones are kept. A second test
 * rewrites a database file to version 1 and reopens it, to check that the upgrade keeps existing
 * chats and gives them the new column's default.
 */
package com.brivatia.meido.listener

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.MeidoDatabase
import com.brivatia.meido.listener.Wa.BUDI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class CaptureTest {
    @get:Rule val compose = TestApp.composeRule()

    @Test fun whatsAppNotificationsReachLogsChatsAndMessagesThroughTheService() {
        TestApp.start()
        val db = MeidoDatabase.get(RuntimeEnvironment.getApplication())
        // Each helper wraps a suspend DAO call in runBlocking, so every call reads the tables as
        // they are at that moment.
        fun logs() = runBlocking { db.notificationLogDao().getAll() }
        fun chats() = runBlocking { db.chatDao().getAll() }
        fun messages() = runBlocking { db.chatMessageDao().getAll() }
        // create() runs the service's onCreate without binding it; the test then calls its
        // callbacks directly on the returned instance.
        val service = Robolectric.buildService(MeidoNotificationListener::class.java).create().get()
        Wa.captureThree(service)
        val log = logs().single { it.title == "Budi" }
        val chat = chats().single { it.displayName == "Budi" }
        // The key follows StatusBarNotification's user|package|id|tag|uid form: user 0, id 1, no
        // tag and uid 10123, as set by Wa.sbn. messageCount 2 is Budi's two messages.
        assertEquals(listOf("posted", "0|com.whatsapp|1|null|10123", BUDI, 2, chat.id),
            listOf(log.source, log.notificationKey, log.shortcutId, log.messageCount, log.chatId))
        // lastMessageAt is T0 + 1000, the time of the second message, because Wa.chat spaces
        // messages one second apart. The phone number is the JID before the @.
        assertEquals(listOf("com.whatsapp|jid:$BUDI", ChatKind.PRIVATE, "6281234567890", Wa.T0 + 1000),
            listOf(chat.chatKey, chat.kind, chat.phoneNumber, chat.lastMessageAt))
        val group = chats().single { it.kind == ChatKind.GROUP }
        // Citra was only registered as an active notification, so its log's source is
        // active_on_connect rather than posted.
        assertEquals(listOf("Keluarga", "active_on_connect"), listOf(group.displayName, logs().single { it.title == "Citra" }.source))
        // Compared as a set, so order is not checked; the owner's own message has no sender name
        // and prints as "null".
        assertEquals(setOf("Budi: Halo", "Budi: Jadi makan siang?", "Ani: Sudah sampai?", "null: Sudah", "Citra: Pagi"),
            messages().map { "${it.senderName}: ${it.text}" }.toSet())

        // The same notifications again add nothing; a group summary gets no chat; another app is not logged.
        Wa.captureThree(service)
        val budi = Wa.person("Budi", BUDI)
        service.onNotificationPosted(Wa.sbn(Wa.chat("2 pesan baru", null, budi to "Halo") {
            setGroup("group_key_messages").setGroupSummary(true) }, id = 4))
        service.onNotificationPosted(Wa.sbn(Wa.chat("Budi", BUDI, budi to "Halo"), id = 5, pkg = "org.telegram.messenger"))
        Wa.settle(service)
        // The three repeats add nothing and the other package's notification is not logged, so
        // only the group summary adds a log: 3 + 1 = 4. Chats and messages stay at 3 and 5.
        assertEquals(listOf(4, 3, 5), listOf(logs().size, chats().size, messages().size))
        assertEquals(null, logs().single { it.isGroupSummary }.chatId)

        // The activity reads the same database, so the rows stored above appear in the UI.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Chat").performClick()
        compose.onNodeWithText("Citra").assertIsDisplayed()
        compose.onNodeWithText("Budi").assertIsDisplayed()
        compose.onNodeWithText("Grup").performClick()
        compose.onNodeWithText("Keluarga").assertIsDisplayed()
        compose.onNodeWithText("Log").performClick()
        // 4 matches the log row count asserted above.
        compose.onNodeWithText("4 notifikasi tersimpan").assertIsDisplayed()
    }

    @Test fun aVersionOneDatabaseIsUpgradedWithItsChats() {
        TestApp.start()
        val app = RuntimeEnvironment.getApplication()
        // One chat is written with the current schema, and the database is closed so the raw file
        // can be opened next.
        MeidoDatabase.get(app).apply { runBlocking { chatDao().insert(Chat(chatKey = "k", packageName = "com.whatsapp",
            displayName = "Budi", kind = ChatKind.PRIVATE, source = "notification", createdAt = 1)) } }.close()
        // The version 1 file: its chats have no announce column.
        SQLiteDatabase.openDatabase(app.getDatabasePath("meido.db").path, null, 0).use {
            // Version 1 makes the next open take the upgrade path from 1.
            it.execSQL("ALTER TABLE chats DROP COLUMN announce"); it.version = 1 }
        TestApp.start()
        // The chat survives the upgrade, and its new announce value reads false.
        assertEquals(listOf("Budi" to false), runBlocking { MeidoDatabase.get(app).chatDao().getAll() }.map { it.displayName to it.announce })
    }
}
