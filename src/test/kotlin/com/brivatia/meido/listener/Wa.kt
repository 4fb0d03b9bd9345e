/*
 * Helpers for listener tests: they build WhatsApp-like notifications and drive
 * MeidoNotificationListener. chat builds a MessagingStyle notification, waActions adds reply and
 * mark-as-read actions, and sbn wraps a Notification in a StatusBarNotification. settle blocks
 * until the service's launched ingest coroutines finish, and captureThree combines these into a
 * fixed three-chat scenario. Ingest runs in the service's own scope, so callers must settle before
 * reading the database.
 */
package com.brivatia.meido.listener

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.Action
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WhatsApp-like notifications, built as an app builds them. */
object Wa {
    /**
     * Tests derive the chat key and the phone number, the part before @, from this JID.
     */
    const val BUDI = "6281234567890@s.whatsapp.net"
    /** Recent: older logs would fall to the retention clean-up. */
    val T0 = System.currentTimeMillis() / 1000 * 1000 - 3_600_000

    fun person(name: String, key: String?) = Person.Builder().setName(name).setKey(key).build()

    /** Messages are (sender, or null for the owner, to text), a second apart from T0. */
    fun chat(
        title: String, shortcut: String?, vararg msgs: Pair<Person?, String>, group: Boolean = false,
        style: MessagingStyle.() -> Unit = {}, build: NotificationCompat.Builder.() -> Unit = {},
    ): Notification {
        // The owner person "Saya" has no key; the conversation title is set only for groups.
        val s = MessagingStyle(Person.Builder().setName("Saya").build())
            .setConversationTitle(if (group) title else null).setGroupConversation(group)
        // Message i is stamped T0 + i * 1000, so the third message is at T0 + 2000.
        msgs.forEachIndexed { i, (p, text) -> s.addMessage(text, T0 + i * 1000L, p) }
        return NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "individual_chat_defaults_5")
            .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle(title)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).setShortcutId(shortcut)
            .setStyle(s.apply(style)).apply(build).build()
    }

    /** "Balas" (RemoteInput; also for the watch) and "Tandai sudah dibaca". */
    fun NotificationCompat.Builder.waActions() {
        val app = RuntimeEnvironment.getApplication()
        // FLAG_MUTABLE is required for a PendingIntent that fills in RemoteInput results; both
        // actions share this one intent.
        val pi = PendingIntent.getBroadcast(app, 0, Intent("r").setPackage(app.packageName), PendingIntent.FLAG_MUTABLE)
        val reply = Action.Builder(0, "Balas", pi).setSemanticAction(Action.SEMANTIC_ACTION_REPLY)
            .addRemoteInput(RemoteInput.Builder("android.intent.extra.TEXT").setLabel("Balas").setChoices(arrayOf("Oke")).build()).build()
        // The reply action is added twice, once to the notification and once to the
        // WearableExtender, and the parser reports it as a third action.
        addAction(reply).addAction(Action.Builder(0, "Tandai sudah dibaca", pi).setSemanticAction(Action.SEMANTIC_ACTION_MARK_AS_READ).build())
            .extend(NotificationCompat.WearableExtender().addAction(reply))
    }

    /**
     * The arguments are package, op package, id, tag, uid 10_123, initial pid 0, notification,
     * user, no override group key, and post time. The uid appears at the end of the notification
     * key.
     */
    fun sbn(n: Notification, id: Int = 1, pkg: String = "com.whatsapp", tag: String? = null, time: Long = T0) =
        StatusBarNotification(pkg, pkg, id, tag, 10_123, 0, n, Process.myUserHandle(), null, time)

    /** Waits for the ingest jobs the service has launched. */
    fun settle(service: MeidoNotificationListener) = runBlocking {
        // Reads the service's private scope field by reflection, so renaming that field breaks
        // every listener test.
        val scope = MeidoNotificationListener::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(service)
        (scope as CoroutineScope).coroutineContext[Job]!!.children.toList().joinAll()
    }

    /** Budi's two messages (with actions), the Keluarga group a minute later, Citra's active one a minute earlier. */
    fun captureThree(service: MeidoNotificationListener) {
        val budi = person("Budi", BUDI)
        service.onNotificationPosted(sbn(chat("Budi", BUDI, budi to "Halo", budi to "Jadi makan siang?") { waActions() }))
        service.onNotificationPosted(sbn(chat("Keluarga (3 pesan)", "120363025550000000@g.us",
            person("Ani", null) to "Sudah sampai?", null to "Sudah", group = true), id = 2, time = T0 + 60_000))
        // Citra is never posted. It is only listed as active, so onListenerConnected is the only
        // path that picks it up.
        shadowOf(service).addActiveNotification(sbn(chat("Citra", null, person("Citra", null) to "Pagi"), id = 3, time = T0 - 60_000))
        // Must come after addActiveNotification, or Citra is missed.
        service.onListenerConnected()
        settle(service)
    }
}
