/*
 * Robolectric UI tests for the log list, the log detail and the research tab. Each test starts the
 * test app, fills the store through captureThree (or captures while a screen is already open),
 * builds MainActivity and drives the Compose tree by its on-screen texts. The list test reads the
 * cards straight from the semantics tree, while the detail and research tests scroll the one
 * scrollable node to each text. The showing helper is used wherever a result arrives after a
 * click, such as the export, the delete or a capture made while research is open.
 */
package com.brivatia.meido.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.listener.MeidoNotificationListener
import com.brivatia.meido.listener.Wa
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class LogScreensTest {
    @get:Rule val compose = TestApp.composeRule()
    /**
     * A getter, so each read returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric's service controller builds and creates the listener, so its onCreate has run
     * before the instance is passed on.
     */
    private fun captureThree() =
        Wa.captureThree(Robolectric.buildService(MeidoNotificationListener::class.java).create().get())

    /**
     * Lets Compose go idle, then polls for up to 5000 ms until some node's text contains the given
     * text; waitUntil fails the test if that never happens.
     */
    private fun showing(text: String) = compose.waitForIdle().also { compose.waitUntil(5000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    } }

    /**
     * The order matters: the list is checked first, the export reads the store next, and the
     * delete comes last because it empties what the export reads.
     */
    @Test fun logListShowsCapturesNewestFirstExportsThemAndDeletesThem() {
        TestApp.start()
        captureThree()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Log").performClick()
        compose.onNodeWithText("3 notifikasi tersimpan").assertIsDisplayed()
        // Each card's texts are joined with spaces, and the word after the app label is taken as
        // the chat title, so the expected list pins the newest-first order.
        val cards = compose.onAllNodesWithText("WhatsApp", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString(" ") }
        assertEquals(listOf("Keluarga", "Budi", "Citra"), cards.map { it.substringAfter("WhatsApp ").substringBefore(" ") })
        // Each card shows a summary for its kind: the first a group conversation, the second two
        // replyable messages with three actions, the third a snapshot.
        assertEquals(listOf(true, true, true), listOf("percakapan grup" in cards[0],
            "2 pesan bisa dibalas 3 action" in cards[1], "snapshot" in cards[2]))

        // Notification access is off: the banner leads to its settings, and goes once access is on.
        compose.onNodeWithText("Buka akses notifikasi").performClick()
        // Robolectric records started activities instead of launching them, so the next one shows
        // where the banner click went.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, MeidoNotificationListener::class.java), true)
        // The pause and resume gives the screen its chance to see the granted access before the
        // banner is checked.
        activity.pause().resume()
        compose.onNodeWithText("Buka akses notifikasi").assertDoesNotExist()

        // The document picker answers with the file the user picked.
        compose.onNodeWithContentDescription("Export ke JSON").performClick()
        // The export click starts a request for a result; its intent is kept so the answer below
        // can be matched to it.
        val request = shadowOf(activity.get()).nextStartedActivityForResult.intent
        val file = File.createTempFile("meido-log", ".json").apply { deleteOnExit() }
        // Answering with a file URI makes the app write its JSON into this temporary file, which
        // is read back afterwards.
        shadowOf(activity.get()).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        showing("Ekspor selesai: 3 notifikasi")
        val doc = JSONObject(file.readText())
        // Three notifications, three chats and five messages are expected in the exported
        // document.
        assertEquals(listOf(3, 3, 5), listOf("notifications", "chats", "messages").map { doc.getJSONArray(it).length() })
        assertEquals("Umum", doc.getJSONArray("summary").getJSONObject(0).getString("title"))

        // Delete asks first; the following click on "Hapus" confirms, after which the empty-state
        // text shows and no card remains.
        compose.onNodeWithContentDescription("Hapus semua log").performClick()
        compose.onNodeWithText("Hapus").performClick()
        showing("belum ada log")
        compose.onNodeWithText("Keluarga", substring = true).assertDoesNotExist()
    }

    /**
     * Opens the second card from the list, checks every section of the detail screen, then copies
     * its JSON.
     */
    @Test fun logDetailShowsTheNotificationAndCopiesItsJson() {
        TestApp.start()
        captureThree()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Log").performClick()
        compose.onNodeWithText("Budi", substring = true).performClick()
        showing("Ringkasan")
        for (text in listOf("posted", "Metadata StatusBarNotification", "shortcutId", "Jadi makan siang?",
            Wa.BUDI, "Balas  ·  actions #0", "REPLY", "\"android.title\": \"Budi\"")) {
            // performScrollToNode fails when the scrollable node holds no matching child, so
            // scrolling to each text in turn asserts that it is present.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
        }

        compose.onNodeWithText("Copy JSON").performClick()
        val json = JSONObject(app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals(listOf("Budi", 2, 3), listOf(json["title"], json.getJSONArray("messagesJson").length(),
            json.getJSONArray("actionsJson").length()))
        // The screen title carries the id read from the copied JSON, which ties the clipboard
        // content to the log being shown.
        compose.onNodeWithText("Notification Log #${json["id"]}").assertIsDisplayed()
        showing("JSON disalin ke clipboard")
    }

    /**
     * Research is opened before any data exists and the capture happens while the tab is open, so
     * the screen must update from the store without being reopened.
     */
    @Test fun researchShowsTheSectionsOfTheStoredLogs() {
        TestApp.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Log").performClick()
        compose.onNodeWithText("Riset").performClick()
        showing("Belum ada data")

        captureThree()
        showing("Total log")
        // Each value must sit on its label's row: some node with the value text must share the
        // label's top. Example: one snapshot among three logs reads "1 dari 3 (33%)".
        for ((label, value) in listOf("Total log" to "3", "Snapshot saat tersambung" to "1 dari 3 (33%)",
            "Total pesan MessagingStyle" to "5", "android.title" to "3 dari 3 (100%)")) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
            val top = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top
            assertEquals(label, true, compose.onAllNodesWithText(value).fetchSemanticsNodes().any { it.boundsInRoot.top == top })
        }
        compose.onNodeWithText("Belum ada data").assertDoesNotExist()
    }
}
