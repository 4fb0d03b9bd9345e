/*
 * Robolectric tests for the settings screen: retention cleanup, a wipe that asks first, and the
 * buttons that open system screens or post a test alert. Each test opens MainActivity with
 * EXTRA_OPEN set to "settings" and drives the screen by its texts. storageShows polls the storage
 * section until its counts match, since those counts change after a click rather than at once.
 */
package com.brivatia.meido.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.WhatsApp
import com.brivatia.meido.WhatsApp.app
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp-xhdpi")
class SettingsTest {
    @get:Rule val compose = TestApp.composeRule()

    /**
     * The extra makes the activity start on the settings screen.
     */
    private fun openSettings() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN, "settings")).setup()

    /** Waits until the storage section shows these counts. */
    private fun storageShows(chats: Int, messages: Int, logs: Int) = compose.waitUntil(5_000) {
        // An empty substring matches every node that has text, so this collects all texts in
        // semantics-tree order.
        val texts = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // The six texts after the heading are label and count pairs. Example: storageShows(2, 3,
        // 3) expects Chat, 2, Pesan, 3, Log notifikasi, 3. If the heading is absent, indexOf gives
        // -1 and the window starts at the first text, so the check fails and polling goes on.
        texts.subList(texts.indexOf("Penyimpanan") + 1, texts.indexOf("Penyimpanan") + 7) ==
            listOf("Chat", "$chats", "Pesan", "$messages", "Log notifikasi", "$logs")
    }

    @Test fun retentionCleansOldDataAndWipeAsksFirst() {
        TestApp.start()
        // Milliseconds in a day, used to back-date two messages by 40 and 20 days.
        val day = 86_400_000L
        WhatsApp.post("Budi", "lama", at = System.currentTimeMillis() - 40 * day)
        WhatsApp.post("Budi", "agak lama", at = System.currentTimeMillis() - 20 * day)
        WhatsApp.post("Ani", "baru")
        openSettings()
        // Three posts give three messages and three logs across two chats.
        storageShows(2, 3, 3)

        // A 30-day retention removes only the 40-day-old message and its log, so the counts drop
        // to 2, 2, 2 while both chats stay.
        compose.onNodeWithText("30 hari").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("2 data lama dihapus").fetchSemanticsNodes().isNotEmpty() }
        storageShows(2, 2, 2)
        assertEquals(listOf("agak lama", "baru"), runBlocking { WhatsApp.repo.db.chatMessageDao().getAll() }.map { it.text })

        compose.onNodeWithText("Hapus semua data").performClick()
        // Cancelling the dialog must leave every count as it was.
        compose.onNodeWithText("Batal").performClick()
        storageShows(2, 2, 2)
        compose.onNodeWithText("Hapus semua data").performClick()
        compose.onNodeWithText("Hapus").performClick()
        storageShows(0, 0, 0)
        // The log table is also checked in the database directly, so the zero is not only what the
        // screen shows.
        assertEquals(0, runBlocking { WhatsApp.repo.db.notificationLogDao().getAll() }.size)
    }

    @Test fun permissionButtonsOpenTheirScreensAndTheTestAlertPosts() {
        TestApp.start()
        openSettings()
        compose.onAllNodesWithText("Izinkan")[0].performClick() // notification access
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // "Buka" opens the system settings of the vip_alert_v1 channel, named through
        // EXTRA_CHANNEL_ID.
        compose.onNodeWithText("Buka").performClick()
        assertEquals("vip_alert_v1", shadowOf(app).nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        // Granted before the click so the test alert can be posted.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        compose.onNodeWithText("Tes peringatan VIP").performClick()
        // single() fails unless exactly one notification was posted.
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("vip_alert_v1", alert.channelId)
        assertEquals("Ef-sama! Pesan penting dari Meido-chan", alert.extras.getString("android.title"))
    }
}
