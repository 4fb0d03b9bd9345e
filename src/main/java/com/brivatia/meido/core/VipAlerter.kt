package com.brivatia.meido.core

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brivatia.meido.MainActivity
import com.brivatia.meido.R
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind

/**
 * Loud, alarm-style notifications for messages from VIP chats.
 *
 * Alerts are heads-up, max-priority, vibrating, alarm-category notifications on a
 * high-importance channel that asks to bypass Do-Not-Disturb. When Do-Not-Disturb
 * ("Jangan Ganggu") access is granted, a separate channel is used.
 */
object VipAlerter {
    /**
     * A channel's sound, vibration and importance cannot be changed once created, so new settings
     * need a new id.
     */
    private const val CHANNEL_PLAIN = "vip_alert_v1"
    private const val CHANNEL_DND = "vip_alert_dnd_v1"
    private const val NOTIFICATION_TAG = "meido_vip"

    /** Whether Meido-chan may override Do-Not-Disturb (Notification Policy Access). */
    fun hasPolicyAccess(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted

    /**
     * Whether Meido-chan can actually post notifications right now.
     *
     * On Android 13+ posting is gated by the `POST_NOTIFICATIONS` runtime permission.
     */
    fun canPostNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Ensure the alert channel matches what we're allowed to do, and hand back its id.
     * Channel settings are fixed once created, so a separate channel is used when policy access is granted.
     */
    fun ensureChannel(context: Context): String {
        val nm = context.getSystemService(NotificationManager::class.java)
        val dnd = nm.isNotificationPolicyAccessGranted
        val id = if (dnd) CHANNEL_DND else CHANNEL_PLAIN

        // Only created when absent; creating an existing id again would not apply these settings.
        if (nm.getNotificationChannel(id) == null) {
            // Falls back to the notification sound when no alarm sound URI is returned.
            val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val channel = NotificationChannel(
                id,
                "Pesan VIP",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Berbunyi keras untuk pesan dari chat yang ditandai Penting (VIP)."
                // Honoured only when policy access is held at creation, which is why the DND
                // channel has its own id.
                setBypassDnd(true)
                enableVibration(true)
                // Off 0 ms, then three 600 ms buzzes with 300 ms gaps: 2400 ms in all.
                vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 600)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                // Alarm usage plays on the alarm stream rather than at notification volume.
                setSound(
                    sound,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            nm.createNotificationChannel(channel)
        }

        // Retire the plain channel once the DND one is in use, so the user isn't
        // looking at two identical "Pesan VIP" channels.
        if (dnd) nm.deleteNotificationChannel(CHANNEL_PLAIN)

        return id
    }

    /**
     * Channel settings screen, where the user can check the VIP channel's importance
     * and its "Bypass Do Not Disturb" toggle.
     */
    fun channelSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, ensureChannel(context))

    /** True if the VIP channel is currently allowed to bypass Do Not Disturb. */
    fun channelBypassesDnd(context: Context): Boolean {
        // ensureChannel may create or delete channels as a side effect of this query.
        val ch = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(ensureChannel(context))
        return ch != null && ch.canBypassDnd()
    }

    /**
     * Post a loud, vibrating heads-up for [chat] (a VIP).
     * Silently no-ops if Meido-chan can't post at all (notifications denied).
     */
    fun alert(
        context: Context,
        chat: Chat,
        sender: String?,
        text: String?,
        openIntent: PendingIntent?,
    ) {
        // Returns before ensureChannel, so no channel is created while posting is denied.
        if (!canPostNotifications(context)) return
        val channelId = ensureChannel(context)
        // Opens the chat's own app; MainActivity is used when that package has no launch intent.
        val launch = context.packageManager.getLaunchIntentForPackage(chat.packageName)
            ?: Intent(context, MainActivity::class.java)
        // Request code chat.id.toInt() keeps one PendingIntent per chat; FLAG_UPDATE_CURRENT
        // refreshes its intent on later alerts.
        val pi = openIntent ?: PendingIntent.getActivity(
            context,
            chat.id.toInt(),
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val who = buildString {
            // Only group chats name the sender: sender "A" and text "hi" give "A: hi"; a null text
            // gives "(pesan baru)".
            if (chat.kind == ChatKind.GROUP && sender != null) append(sender).append(": ")
        }
        val body = who + (text ?: "(pesan baru)")

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_meido)
            // Meido-chan's startled face as the alert's large icon.
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.meido_kaget))
            .setContentTitle("Ef-sama! Pesan penting dari ${chat.displayName}")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // Tag plus chat.id.toInt() makes a new alert for the same chat replace the previous one.
        // Exceptions from notify, such as a permission revoked after the check, are dropped.
        runCatching {
            NotificationManagerCompat.from(context)
                .notify(NOTIFICATION_TAG, chat.id.toInt(), notification)
        }
    }

    /** Fire a one-off test alert to verify sound and vibration, esp. under DND. */
    fun test(context: Context) {
        // Id 0 makes repeated tests replace one another; the own package name makes a tap open
        // this app.
        val fake = Chat(
            id = 0,
            chatKey = "test",
            packageName = context.packageName,
            displayName = "Meido-chan",
            kind = ChatKind.PRIVATE,
            source = "manual",
            createdAt = 0L,
        )
        alert(context, fake, null, "Ini tes dari Meido-chan. Coba juga saat HP senyap atau mode Jangan Ganggu ya, Ef-sama.", null)
    }
}
