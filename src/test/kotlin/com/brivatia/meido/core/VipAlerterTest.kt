/*
 * Tests VipAlerter both through the listener path, by posting notifications as the messaging app,
 * and directly through VipAlerter.alert. The first test checks that nothing is posted, and no
 * channel is created, until POST_NOTIFICATIONS is granted. After that, each VIP chat gets one
 * notification tagged meido_vip whose id is the chat's id, and the non-VIP chat gets none. The
 * second test checks the channel's importance and its Do Not Disturb bypass, then checks that
 * notification policy access moves alerts to a separate channel.
 */
package com.brivatia.meido.core

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import com.brivatia.meido.TestApp
import com.brivatia.meido.WhatsApp
import com.brivatia.meido.WhatsApp.app
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VipAlerterTest {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private fun Notification.titleAndText() =
        extras.getCharSequence(Notification.EXTRA_TITLE).toString() to extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun newVipMessageRaisesAnAlertWhenPostingIsAllowed() {
        TestApp.start()
        // These first posts create the chats, and edit needs them to exist before it can mark them
        // as VIP by name.
        WhatsApp.post("Bos", "halo")
        WhatsApp.post("Kantor", "pagi", sender = "Cici", group = true)
        WhatsApp.post("Budi", "hai")
        WhatsApp.edit("Bos") { it.copy(isVip = true) }
        WhatsApp.edit("Kantor") { it.copy(isVip = true) }
        // A message to a VIP chat before the permission is granted raises nothing.
        WhatsApp.post("Bos", "ditolak")
        assertEquals(0, shadowOf(manager).allNotifications.size)
        assertNull(manager.getNotificationChannel("vip_alert_v1"))

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Three texts in one post give one alert that shows the last text and counts the other
        // two.
        WhatsApp.post("Bos", "satu", "dua", "tiga")
        WhatsApp.post("Kantor", "rapat", sender = "Cici", group = true)
        WhatsApp.post("Budi", "bukan VIP")
        val ids = runBlocking { WhatsApp.repo.db.chatDao().getAll() }.associate { it.displayName to it.id.toInt() }
        // Only two notifications exist: one for each VIP chat, because the three-message post
        // collapsed into a single alert.
        assertEquals(2, shadowOf(manager).allNotifications.size)
        val bos = shadowOf(manager).getNotification("meido_vip", ids.getValue("Bos"))
        assertEquals("Ef-sama! Pesan penting dari Bos" to "tiga  (+2 pesan lain)", bos.titleAndText())
        assertEquals("vip_alert_v1", bos.channelId)
        // A group alert puts the sender's name before the text.
        assertEquals("Ef-sama! Pesan penting dari Kantor" to "Cici: rapat",
            shadowOf(manager).getNotification("meido_vip", ids.getValue("Kantor")).titleAndText())
    }

    @Test fun alertAndChannelRules() {
        TestApp.start()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val chat = Chat(id = 7, chatKey = "k", packageName = "com.whatsapp", displayName = "Bos",
            kind = ChatKind.PRIVATE, source = "manual", createdAt = 0)
        // Called directly with null text, with the permission already granted.
        VipAlerter.alert(app, chat, "Bos", null, null)
        val plain = manager.getNotificationChannel("vip_alert_v1")
        assertTrue(plain.importance == NotificationManager.IMPORTANCE_HIGH && plain.canBypassDnd())
        // A private chat's alert does not name the sender; a missing text has a stand-in.
        assertEquals("Ef-sama! Pesan penting dari Bos" to "(pesan baru)",
            shadowOf(manager).getNotification("meido_vip", 7).titleAndText())

        // With Do Not Disturb access the alert moves to its own channel and the plain one goes.
        shadowOf(manager).setNotificationPolicyAccessGranted(true)
        // Just building the settings intent switches channels: the plain channel is already gone
        // before any new alert is posted.
        assertEquals("vip_alert_dnd_v1", VipAlerter.channelSettingsIntent(app).getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertNull(manager.getNotificationChannel("vip_alert_v1"))
        VipAlerter.alert(app, chat.copy(kind = ChatKind.GROUP), "Ani", "rapat", null)
        // Reusing id 7 replaces the earlier alert, which is now on the Do Not Disturb channel.
        val dnd = shadowOf(manager).getNotification("meido_vip", 7)
        assertEquals("vip_alert_dnd_v1" to "Ani: rapat", dnd.channelId to dnd.titleAndText().second)
    }
}
