/*
 * Lets tests act as the com.whatsapp package and as the user: they grant or revoke listener
 * access, hand MessagingStyle notifications straight to MeidoNotificationListener, edit stored
 * chats and shift the default time zone. post builds a new listener service on each call and
 * delivers the StatusBarNotification to it. It then joins the jobs that service launched in its
 * private scope and idles the main looper, so the database holds the messages once post returns.
 * app and repo are read again on each access, so they follow the Application of the current test.
 */
package com.brivatia.meido

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.test.core.app.ApplicationProvider
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.Chat
import com.brivatia.meido.listener.MeidoNotificationListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** WhatsApp's side: its notifications reach Meido's listener service as Android posts them. */
object WhatsApp {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val repo get() = MeidoRepository.get(app)

    fun listenerAccess(on: Boolean) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .setNotificationListenerAccessGranted(ComponentName(app, MeidoNotificationListener::class.java), on)

    /** Posts [texts] of [chat] (sent at [at]) and waits until the listener has ingested them. */
    fun post(chat: String, vararg texts: String, sender: String = chat, group: Boolean = false,
             at: Long = System.currentTimeMillis()) {
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Saya").build())
        if (group) style.setConversationTitle(chat).setGroupConversation(true)
        // Each message is stamped one millisecond after the one before it, so three texts posted
        // at 1000 get 1000, 1001 and 1002 and keep their order.
        texts.forEachIndexed { i, t -> style.addMessage(t, at + i, Person.Builder().setName(sender).build()) }
        val n = NotificationCompat.Builder(app, "wa").setSmallIcon(android.R.drawable.star_on)
            .setContentTitle(chat).setStyle(style).build()
        // The notification id is chat.hashCode(), so repeated posts for one chat name share an id;
        // the post time is at.
        val sbn = StatusBarNotification("com.whatsapp", "com.whatsapp", chat.hashCode(), null, 0, 0, 0, n,
            Process.myUserHandle(), at)
        val service = Robolectric.buildService(MeidoNotificationListener::class.java).create().get()
        service.onNotificationPosted(sbn)
        val scope = MeidoNotificationListener::class.java.getDeclaredField("scope")
            .apply { isAccessible = true }.get(service) as CoroutineScope
        // Waits for every job the service had launched in its scope by this point, so ingestion
        // has finished before the caller asserts anything.
        runBlocking { scope.coroutineContext.job.children.toList().joinAll() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Changes a chat as its detail screen's switches do. */
    fun edit(name: String, change: (Chat) -> Chat) = runBlocking {
        val dao = repo.db.chatDao()
        // single throws when no stored chat, or more than one, has this display name, so the chat
        // must already exist and its name must be unique.
        dao.update(change(dao.getAll().single { it.displayName == name }))
    }

    /** Runs [block] where it is now about noon, away from the night and quiet-hour rules. */
    fun atNoon(block: () -> Unit) {
        val old = TimeZone.getDefault()
        val utcHour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        // The offset moves the local hour to 12. With a UTC hour of 9 the zone is GMT+03:00, and
        // with 23 it is GMT-11:00. %+03d always prints a sign and two digits, and the offsets stay
        // between -11 and +12.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(12 - utcHour)))
        try { block() } finally { TimeZone.setDefault(old) }
    }
}
