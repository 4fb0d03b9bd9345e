/*
 * Takes in one notification through the repository as the listener would, then works through the
 * chat's detail screen. It checks the kind, key, source and messages shown, then renames the chat
 * with trimming and rejects a blank name. It toggles each setting and waits for the stored row to
 * match. It finally deletes the chat's data while keeping the chat, then deletes the chat itself.
 */
package com.brivatia.meido.ui

import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatDetailScreenTest {
    @get:Rule val compose = TestApp.composeRule()

    @Test fun showsInfoAndMessagesStoresSettingsRenamesAndDeletes() {
        TestApp.start()
        val app = RuntimeEnvironment.getApplication()
        val repo = MeidoRepository.get(app)
        // A WhatsApp notification with two messages from Ani, taken in as the listener does.
        val t = System.currentTimeMillis() - 60_000
        val ani = Person.Builder().setName("Ani").setKey("628111222333@s.whatsapp.net").build()
        val n = NotificationCompat.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setShortcutId("628111222333@s.whatsapp.net")
            .setStyle(NotificationCompat.MessagingStyle(Person.Builder().setName("Saya").build())
                .addMessage("Halo dari Ani", t, ani).addMessage("Besok rapat", t + 1, ani))
            .build()
        // Calls ingest directly, with no service, and runBlocking waits for it to finish before
        // the rows are read.
        runBlocking {
            repo.ingest(StatusBarNotification("com.whatsapp", "com.whatsapp", 1, "tag", Process.myUid(), 0, n,
                Process.myUserHandle(), null, t + 2), "posted")
        }
        val id = runBlocking { repo.db.chatDao().getAll() }.single().id
        assertEquals(1, runBlocking { repo.db.notificationLogDao().getAll() }.size)
        // Rereads the row on every call, so the until loops see the latest write.
        fun stored(): Chat = runBlocking { repo.db.chatDao().getById(id) }!!

        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Chat").performClick()
        compose.seen("Ani")
        compose.onNodeWithText("Ani").performClick()
        compose.seen("Kontak pribadi"); compose.seen("628111222333@s.whatsapp.net"); compose.seen("notifikasi")
        compose.scrollTo("Besok rapat"); compose.scrollTo("Halo dari Ani")

        compose.onNodeWithContentDescription("Ganti nama").performClick()
        // The padded name is stored trimmed, as "Ani Baru".
        compose.onNode(hasSetTextAction()).performTextReplacement("  Ani Baru  ")
        compose.onNodeWithText("Simpan").performClick()
        compose.until { stored().displayName == "Ani Baru" }
        compose.onNodeWithContentDescription("Ganti nama").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithText("Simpan").performClick()
        // A blank name leaves nothing to poll for, so the test waits for idle and then checks that
        // the name is unchanged.
        compose.waitForIdle()
        assertEquals("Ani Baru", stored().displayName)

        compose.tap("Auto-reply saat sibuk")
        compose.until { stored().mode == ChatMode.AUTO_REPLY_BUSY }
        compose.tap("Umumkan dengan suara")
        compose.until { stored().announce }
        compose.tap("Penting (VIP)")
        compose.until { stored().isVip }
        // Logging is on by default, so this tap turns isLogged off.
        compose.tap("Dicatat untuk analisa")
        compose.until { !stored().isLogged }
        compose.tap("Kontak kantor")
        compose.until { stored().isOfficeContact }

        // Removes the chat's messages and logs but keeps the chat and its new name; with logging
        // off, the not-logged line appears.
        compose.tap("Hapus data")
        compose.onNodeWithText("Hapus").performClick()
        compose.scrollTo("Chat ini tidak dicatat.")
        assertEquals(0, runBlocking { repo.db.chatMessageDao().getAll() }.size)
        assertEquals(0, runBlocking { repo.db.notificationLogDao().getAll() }.size)
        assertEquals("Ani Baru", stored().displayName)

        // Removes the chat row and returns to the list with its search field.
        compose.tap("Hapus chat")
        compose.onNodeWithText("Hapus").performClick()
        compose.seen("Cari nama atau nomor")
        assertNull(runBlocking { repo.db.chatDao().getById(id) })
    }
}
