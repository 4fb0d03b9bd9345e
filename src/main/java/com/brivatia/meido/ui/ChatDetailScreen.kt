/*
 * Renders the detail screen for one chat from three flows of a ChatDetailViewModel: the chat
 * itself, its recent messages and a message count. Until the chat flow emits, the screen shows a
 * spinner. When the loaded chat is null it shows a removed notice, and otherwise a list of info
 * rows, setting controls, delete buttons and message cards. Setting changes and deletions go back
 * through model methods, and the screen keeps only dialog state locally. Switches and labels
 * therefore change only when the flows emit an updated chat.
 */
package com.brivatia.meido.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.ChatMessage
import com.brivatia.meido.data.ChatMode

/**
 * Detail satu chat: info, pengaturan, daftar pesan tercatat, dan aksi hapus.
 */
@Composable
fun ChatDetailScreen(onBack: () -> Unit, model: ChatDetailViewModel = viewModel()) {
    val chat by model.chat.collectAsStateWithLifecycle()
    val messages by model.recent.collectAsStateWithLifecycle()
    val messageCount by model.count.collectAsStateWithLifecycle()
    // Which delete dialog is open: "data", "chat", or null for none. rememberSaveable keeps an
    // open dialog across configuration changes.
    var confirmDelete by rememberSaveable { mutableStateOf<String?>(null) }
    var renaming by rememberSaveable { mutableStateOf(false) }
    // There are two levels of null here. A null chat means nothing is loaded yet, while a loaded
    // wrapper whose value is null means the chat no longer exists; the branches below rely on this
    // split.
    val current = chat?.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current?.displayName ?: "Chat") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
                    }
                },
                actions = {
                    if (current != null) {
                        // The rename action appears only for an existing chat, matching the guard
                        // on the rename dialog below.
                        IconButton(onClick = { renaming = true }) {
                            Icon(Icons.Filled.Edit, contentDescription = "Ganti nama")
                        }
                    }
                },
            )
        },
    ) { padding ->
        if (chat == null) {
            // Data chat belum dimuat.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (current == null) {
            Text("Chat sudah dihapus.", Modifier.padding(padding).padding(16.dp))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
            ) {
                item { ChatInfo(current, messageCount) }

                item { ChatSettings(current, model) }

                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // These buttons only open a confirmation; nothing is deleted until the
                        // matching dialog is confirmed.
                        TextButton(onClick = { confirmDelete = "data" }) { Text("Hapus data") }
                        TextButton(onClick = { confirmDelete = "chat" }) { Text("Hapus chat") }
                    }
                }

                item { SectionTitle("Pesan terbaru") }

                // The hint stands in for an empty list; when messages exist, the cards follow the
                // section title directly.
                if (messages.isEmpty()) {
                    item { NoMessagesHint(current) }
                }
                // Message ids are used as lazy-list keys, so they must be unique within the list,
                // because Compose rejects a repeated key.
                items(messages, key = { it.id }) { m -> MessageRow(m, current.kind) }
            }
        }
    }

    // Both confirm handlers clear the dialog state before calling the model, so the dialog is gone
    // before the model acts. deleteChat also receives onBack, which hands navigation to the model.
    confirmDelete?.let { kind ->
        when (kind) {
            "data" -> ConfirmDialog(
                title = "Hapus data chat ini?",
                text = "Semua pesan dan log notifikasi untuk chat ini dihapus. " +
                    "Pengaturan chat tetap disimpan.",
                onConfirm = { confirmDelete = null; model.deleteData() },
                onDismiss = { confirmDelete = null },
            )
            "chat" -> ConfirmDialog(
                title = "Hapus chat?",
                text = "Chat, pengaturannya, dan semua datanya dihapus. " +
                    "Chat akan muncul lagi bila ada notifikasi baru.",
                onConfirm = { confirmDelete = null; model.deleteChat(onBack) },
                onDismiss = { confirmDelete = null },
            )
        }
    }

    if (renaming && current != null) {
        // The draft is seeded from the current name when the dialog enters composition. Because it
        // lives inside this if, closing the dialog drops the draft, and the next opening starts
        // again from the stored name.
        var name by rememberSaveable { mutableStateOf(current.displayName) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            title = { Text("Ganti nama tampilan") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = { renaming = false; model.rename(name) }) { Text("Simpan") }
            },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("Batal") } },
        )
    }
}

/**
 * Shows the chat's stored fields. The group flag picks one of two kind labels, and the count comes
 * from the separate count flow rather than from the size of the loaded message list.
 */
@Composable
internal fun ChatInfo(chat: Chat, messageCount: Int) {
    SectionTitle("Info")
    FieldRow("Jenis", if (chat.kind == ChatKind.GROUP) "Grup" else "Kontak pribadi")
    FieldRow("Aplikasi", packageLabel(chat.packageName))
    FieldRow("Nomor", chat.phoneNumber)
    FieldRow("JID", chat.jid)
    FieldRow("Kontak tersimpan", if (chat.contactId != null) "ya" else "tidak")
    // Known source codes map to labels, and any other value is shown as stored.
    FieldRow("Asal", when (chat.source) {
        "notification" -> "notifikasi"
        "contacts" -> "impor kontak"
        "manual" -> "ditambah manual"
        else -> chat.source
    })
    FieldRow("Pesan tercatat", messageCount)
    FieldRow("Pesan terakhir", chat.lastMessageAt?.let(::formatFull))
}

/**
 * Every control reads from the passed chat and writes through the model, so a switch flips only
 * after the model publishes the updated chat. While VIP is on, the announce switch shows on
 * because of announce || isVip and ignores taps, leaving the stored flag untouched. For example,
 * announce=false with VIP on shows on, and turning VIP off shows off again.
 */
@Composable
internal fun ChatSettings(chat: Chat, model: ChatDetailViewModel) {
    val context = LocalContext.current
    // The result callback is empty, so a grant is not acted on here; the permission is checked
    // again only on the next VIP toggle.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    SectionTitle("Mode (tahap 1: disimpan, belum dijalankan)")
    ChatMode.entries.forEach { mode ->
        Row(
            Modifier.fillMaxWidth()
                .selectable(
                    selected = chat.mode == mode,
                    onClick = { model.setMode(mode) },
                    role = Role.RadioButton,
                )
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = chat.mode == mode, onClick = null)
            Column(Modifier.padding(start = 8.dp)) {
                Text(modeLabel(mode), style = MaterialTheme.typography.bodyMedium)
                Text(
                    modeDescription(mode),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    SectionTitle("Pengaturan")
    SwitchRow(
        title = "Penting (VIP)",
        subtitle = "Pesan dari chat ini membunyikan notifikasi Meido yang keras, " +
            "tetap bunyi saat senyap/Jangan Ganggu.",
        checked = chat.isVip,
        onChange = {
            model.setVip(it)
            if (it) {
                // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so
                // earlier versions skip the request. setVip has already run, so the chat becomes
                // VIP whether or not the user grants it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !Permission.hasPostNotifications(context)) {
                    notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        },
    )
    // The Do Not Disturb access hint appears only for VIP chats, and only while the access check
    // returns false.
    if (chat.isVip) {
        val dnd = rememberOnResume { Permission.hasDndAccess(context) }
        if (!dnd) {
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text(
                        "Agar bisa menembus Jangan Ganggu, beri Meido akses " +
                            "\"Jangan Ganggu\".",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { Permission.openDndAccessSettings(context) }) {
                        Text("Buka pengaturan")
                    }
                }
            }
        }
    }
    // Chat VIP selalu diumumkan; toggle-nya dikunci.
    SwitchRow(
        title = "Umumkan dengan suara",
        subtitle = if (chat.isVip)
            "Chat VIP selalu diumumkan Meido-chan, bahkan di jam tenang."
            else "Meido-chan membacakan pesan baru dari chat ini dengan suara.",
        checked = chat.announce || chat.isVip,
        onChange = { if (!chat.isVip) model.setAnnounce(it) },
    )
    SwitchRow(
        title = "Dicatat untuk analisa",
        subtitle = "Simpan semua pesan dari chat ini (walaupun modenya Abaikan).",
        checked = chat.isLogged,
        onChange = model::setLogged,
    )
    SwitchRow(
        title = "Kontak kantor",
        subtitle = "Penanda untuk fitur Ruang Kerja nanti.",
        checked = chat.isOfficeContact,
        onChange = model::setOffice,
    )
}

/**
 * The Switch has no handler of its own, so the whole list item is the single click target. A tap
 * calls onChange with the negation of checked, so checked=true sends false. The switch shows the
 * new state only once the caller passes it back.
 */
@Composable
fun SwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = {
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = null)
        },
        modifier = Modifier.selectable(
            selected = checked,
            onClick = { onChange(!checked) },
            role = Role.Switch,
        ),
    )
}

@Composable
internal fun MessageRow(m: ChatMessage, kind: ChatKind) {
    Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Column(Modifier.padding(10.dp)) {
            // Own messages are labelled Saya. In a group a missing sender shows "?" so the header
            // still names someone, while a private chat leaves it blank, keeping only the
            // separator and time.
            val who = when {
                m.isFromSelf -> "Saya"
                kind == ChatKind.GROUP -> m.senderName ?: "?"
                else -> m.senderName ?: ""
            }
            Text(
                "$who  ·  ${formatShort(m.timestamp)}",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
            // Only the body is selectable for copying; the header and the MIME label are not.
            SelectionContainer { MessageBody(m) }
            // A media message shows its MIME type in brackets, below any text it also carries.
            if (m.mimeType != null) {
                Text(
                    "[${m.mimeType}]",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** The message's text; a media-only message has none. */
@Composable
fun MessageBody(m: ChatMessage) {
    m.text?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * Tapping outside the dialog and pressing Batal both call onDismiss, so callers need only one
 * cancel path. confirmLabel lets callers replace the default Hapus wording.
 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmLabel: String = "Hapus",
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}
