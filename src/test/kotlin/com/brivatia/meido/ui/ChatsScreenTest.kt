/*
 * Covers the chat list and the ways chats get into it. It checks tabs, counts, search by name or
 * by digits, and the diagnostic line. It checks the add dialog, which keys a number as a JID and a
 * group by its name and refuses duplicates. It checks importing contacts from a fake Contacts
 * provider, first denied and then allowed, which also re-keys an existing chat that was keyed by
 * name.
 */
package com.brivatia.meido.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.core.ChatResolver
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.ChatMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatsScreenTest {
    @get:Rule val compose = TestApp.composeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the repository is looked up each time the database is used.
     */
    private val db get() = MeidoRepository.get(app).db

    /**
     * Inserts a chat directly and returns its id.
     */
    private fun chat(key: String, name: String, kind: ChatKind = ChatKind.PRIVATE, phone: String? = null, last: Long? = null) =
        runBlocking { db.chatDao().insert(Chat(chatKey = key, packageName = "com.whatsapp", displayName = name, kind = kind,
            phoneNumber = phone, source = "notification", createdAt = 1, lastMessageAt = last)) }
    /**
     * Opens MainActivity on the Chat tab and returns the activity for shadow calls.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { compose.onNodeWithText("Chat").performClick() }

    @Test fun listsChatsUnderTabsWithCountsAndFindsByNameOrDigits() {
        TestApp.start()
        val t = System.currentTimeMillis() - 3_600_000
        val ani = chat("a", "Ani Kantor", phone = "628111222333", last = t)
        chat("g", "Keluarga", ChatKind.GROUP)
        repeat(3) { i ->
            runBlocking { db.chatMessageDao().insert(ChatMessage(chatId = ani, senderName = "Ani", senderKey = null, text = "halo",
                timestamp = t - i, mimeType = null, dataUri = null, isFromSelf = false, receivedAt = t, fingerprint = "f$i")) }
        }
        start()
        // The subtitle is the number with a +, the message count, and the last time as formatted
        // by formatShort.
        compose.seen("+628111222333 · 3 pesan · terakhir ${formatShort(t)}")
        // The default tab lists private chats only.
        compose.onNodeWithText("Keluarga").assertDoesNotExist()
        compose.onNodeWithText("Grup").performClick()
        compose.seen("0 pesan")
        compose.onNodeWithText("Ani Kantor").assertDoesNotExist()
        compose.onNodeWithText("Pribadi").performClick()
        // "kan" only matches "Ani Kantor" if the name match ignores case.
        compose.onNodeWithText("Cari nama atau nomor").performTextInput("kan")
        compose.seen("Ani Kantor")
        compose.onNodeWithText("kan").performTextReplacement("zzz")
        compose.seen("Tidak ada yang cocok.")
        // Only digits are compared: "+62 811-1222" becomes 628111222, a prefix of 628111222333.
        compose.onNodeWithText("zzz").performTextReplacement("+62 811-1222")
        compose.seen("Ani Kantor")
        // A number in local form, with its leading zero, finds the same chat.
        compose.onNodeWithText("+62 811-1222").performTextReplacement("0811 1222")
        // 0811 1222 becomes 08111222, and replacing the leading 0 with 62 gives 628111222.
        compose.seen("Ani Kantor")
        // The diagnostic line opens to the stored preferences.
        compose.onNodeWithText("busy=false", substring = true).performClick()
        compose.seen("last_opened_at = ", true)
    }

    @Test fun addsChatByNumberAsJidAndRefusesDuplicate() {
        TestApp.start()
        start()
        fun add(name: String, number: String) {
            compose.onNodeWithContentDescription("Tambah chat").performClick()
            // Tambah stays disabled until the fields are filled.
            compose.onNodeWithText("Tambah").assertIsNotEnabled()
            compose.onNodeWithText("Nama").performTextInput(name)
            compose.onNodeWithText("Nomor WhatsApp").performTextInput(number)
            compose.onNodeWithText("Tambah").performClick()
        }
        add("Budi", "0812345678")
        compose.seen("Chat \"Budi\" sudah ditambahkan", true)
        compose.seen("+62812345678 · 0 pesan")
        val budi = runBlocking { db.chatDao().getByKey("com.whatsapp|jid:62812345678@s.whatsapp.net") }!!
        assertEquals(listOf("Budi", "62812345678", "62812345678@s.whatsapp.net", "manual"),
            listOf(budi.displayName, budi.phoneNumber, budi.jid, budi.source))
        // The same number gives the same key, so the second add is refused.
        add("Budi", "0812345678")
        compose.seen("Chat itu sudah ada", true)
        // A group has no number: it is keyed by its name, under the chosen app.
        compose.onNodeWithContentDescription("Tambah chat").performClick()
        // Two nodes show "Grup", the list tab and the dialog's choice; index 1 picks the second.
        compose.onAllNodesWithText("Grup")[1].performClick()
        // " Arisan " is trimmed and lowercased in the key, giving g:name:arisan.
        compose.onNodeWithText("Nama grup").performTextInput(" Arisan ")
        // Choosing Business keys the chat under com.whatsapp.w4b.
        compose.onNodeWithText("Business").performClick()
        compose.onNodeWithText("Tambah").assertIsEnabled().performClick()
        compose.seen("Chat \"Arisan\" sudah ditambahkan", true)
        assertEquals(ChatKind.GROUP, runBlocking { db.chatDao().getByKey("com.whatsapp.w4b|g:name:arisan") }!!.kind)
        // Budi and Arisan; the refused duplicate added no row.
        assertEquals(2, runBlocking { db.chatDao().getAll() }.size)
    }

    /**
     * Fake contacts provider: query ignores the URI and selection and returns the rows whose
     * ACCOUNT_TYPE is among the selection arguments.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * addRow needs the projection to be exactly these four columns in this order, because each
         * row has four values.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
            MatrixCursor(p).apply { rows.filter { it[3] in args.orEmpty() }.forEach { addRow(it) } }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        companion object {
            // CONTACT_ID, DISPLAY_NAME_PRIMARY, DATA1, ACCOUNT_TYPE: a contact's name row, then its WhatsApp row.
            val rows = listOf(
                arrayOf<Any?>(7L, "Citra", "Citra", "com.whatsapp"),
                arrayOf<Any?>(7L, "Citra", "628999000111@s.whatsapp.net", "com.whatsapp"),
                arrayOf<Any?>(8L, "Dewi", "628777666555@s.whatsapp.net", "com.whatsapp"),
                arrayOf<Any?>(9L, "Eko", "628555444333@s.whatsapp.net", "com.google"),
            )
        }
    }

    @Test fun importsWhatsAppContactsOnceAllowedAndReKeysNameChats() {
        TestApp.start()
        // Registered under the contacts authority, so resolver queries reach this fake.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // Dewi starts keyed by name, without a number.
        val dewi = chat(ChatResolver.nameKey("com.whatsapp", ChatKind.PRIVATE, "Dewi"), "Dewi")
        val activity = start()
        compose.onNodeWithContentDescription("Impor kontak WhatsApp").performClick()
        // The system's permission dialog answers: denied.
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.READ_CONTACTS))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        compose.seen("Izin kontak ditolak", true)
        // Nothing is imported after the denial, so only Dewi remains.
        assertEquals(1, runBlocking { db.chatDao().getAll() }.size)

        // Allowed later in the app's settings: the next tap imports right away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        compose.onNodeWithContentDescription("Impor kontak WhatsApp").performClick()
        // Citra and Dewi are counted; Eko is excluded, and Citra's name row adds no chat.
        compose.seen("Beres! 2 kontak sudah Meido-chan catat")
        val citra = runBlocking { db.chatDao().getByKey("com.whatsapp|jid:628999000111@s.whatsapp.net") }!!
        // contactId 7 comes from CONTACT_ID, the number is the JID before @, and the source is
        // contacts.
        assertEquals(listOf("Citra", "628999000111", 7L, "contacts"),
            listOf(citra.displayName, citra.phoneNumber, citra.contactId, citra.source))
        val rekeyed = runBlocking { db.chatDao().getByKey("com.whatsapp|jid:628777666555@s.whatsapp.net") }!!
        // Dewi keeps her id, so the existing row was re-keyed and no new row was made.
        assertEquals(listOf(dewi, "628777666555", 8L), listOf(rekeyed.id, rekeyed.phoneNumber, rekeyed.contactId))
        assertEquals(2, runBlocking { db.chatDao().getAll() }.size)
        compose.seen("+628999000111 · 0 pesan")
    }
}
