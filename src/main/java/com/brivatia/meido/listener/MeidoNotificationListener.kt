package com.brivatia.meido.listener

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.brivatia.meido.core.MeidoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Receives the notifications the user granted access to and hands the WhatsApp ones to
 * [MeidoRepository.ingest].
 */
class MeidoNotificationListener : NotificationListenerService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification) = take(sbn, "posted")

    /** What is already in the shade when access is (re)connected. */
    override fun onListenerConnected() {
        activeNotifications?.forEach { take(it, "active_on_connect") }
    }

    private fun take(sbn: StatusBarNotification, source: String) {
        if (sbn.packageName !in NotificationParser.WHATSAPP_PACKAGES) return
        scope.launch { MeidoRepository.get(this@MeidoNotificationListener).ingest(sbn, source) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
