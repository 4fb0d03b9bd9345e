/*
 * Shows the chat list screen, with tabs for private and group chats, a search field, a list of
 * chats, and a dialog for adding a chat by hand. The tab and the query are mutable flows in
 * ChatsViewModel that this screen writes directly, and its chats flow is rendered in one of three
 * ways: a spinner while it is null, an empty state when it is empty, or one row per chat. Text
 * messages from the view model's messages flow appear as snackbars. Contact import either runs at
 * once or first asks for the contacts permission, and the permission result is passed to
 * importContacts or permissionDenied. The add dialog collects a name, a kind, a WhatsApp variant
 * and a number, then passes them to addManual.
 */
package com.brivatia.meido.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivatia.meido.R
import com.brivatia.meido.core.MeidoPrefs
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.ChatMode
import com.brivatia.meido.data.ChatWithStats

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    onOpen: (Long) -> Unit,
    onNavigate: (String) -> Unit,
    model: ChatsViewModel = viewModel(),
) {
    val context = LocalContext.current
    // These values update the screen, and the screen also writes tab and query back through
    // .value. The view model therefore filters on the same state the user edits.
    val chats by model.chats.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val tab by model.tab.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Wrapping both in remember creates one prefs instance and one observed flow per composition,
    // not a new one on each recomposition. The initialValue supplies the stored busy flag until
    // the flow emits its first value.
    val prefs = remember { MeidoPrefs(context) }
    val busy by remember { prefs.observe(MeidoPrefs.KEY_BUSY) { it.isBusy } }
        .collectAsStateWithLifecycle(initialValue = prefs.isBusy)

    // Saveable, so an open add dialog stays open across configuration changes.
    var showAdd by rememberSaveable { mutableStateOf(false) }

    // This runs once while the screen is in composition. showSnackbar suspends until the snackbar
    // is dismissed, so queued messages are shown one after another.
    LaunchedEffect(Unit) { model.messages.collect { snackbar.showSnackbar(it) } }

    // The launcher is registered during composition. Its callback decides the outcome: import when
    // the permission is granted, otherwise report the denial through the view model.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.importContacts() else model.permissionDenied()
    }
    // The toolbar button and the empty-state button both call this one lambda.
    val importContacts = {
        // Import right away when the permission is already granted, otherwise ask for it first.
        if (Permission.hasContacts(context)) model.importContacts()
        else permission.launch(android.Manifest.permission.READ_CONTACTS)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(R.string.app_name), fontWeight = FontWeight.SemiBold)
                },
                actions = {
                    IconButton(onClick = { onNavigate("setup") }) {
                        Icon(Icons.Rounded.Checklist, stringResource(R.string.nav_setup))
                    }
                    IconButton(onClick = { onNavigate("voices") }) {
                        Icon(Icons.Rounded.RecordVoiceOver, stringResource(R.string.nav_voices))
                    }
                    IconButton(onClick = importContacts) {
                        Icon(Icons.Rounded.PersonAdd, stringResource(R.string.cd_import_contacts))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAdd = true }) {
                Icon(Icons.Rounded.Add, stringResource(R.string.cd_add_chat))
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // PRIVATE selects index 0 and every other kind selects index 1, matching the order of
            // the two tabs below.
            TabRow(selectedTabIndex = if (tab == ChatKind.PRIVATE) 0 else 1) {
                Tab(selected = tab == ChatKind.PRIVATE, onClick = { model.tab.value = ChatKind.PRIVATE },
                    text = { Text(stringResource(R.string.tab_private)) })
                Tab(selected = tab == ChatKind.GROUP, onClick = { model.tab.value = ChatKind.GROUP },
                    text = { Text(stringResource(R.string.tab_group)) })
            }

            OutlinedTextField(
                value = query,
                onValueChange = { model.query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                placeholder = { Text(stringResource(R.string.search_hint)) },
                leadingIcon = { Icon(Icons.Rounded.Search, null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        IconButton(onClick = { model.query.value = "" }) {
                            Icon(Icons.Rounded.Close, stringResource(R.string.cd_search_clear))
                        }
                    }
                },
                singleLine = true,
            )

            // The delegated chats property is copied into a local so that Kotlin can smart-cast it
            // after the null check below.
            val list = chats
            // The 88dp bottom padding lets the last row scroll up past the area covered by the
            // floating action button.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
                item {
                    // This diagnostic item is always the first list entry and starts collapsed.
                    // The visible count is -1 while the chats are still loading; for example,
                    // query "ab" with 3 matching chats gives visible=3.
                    PrefsDump(
                        label = context.getString(R.string.ui_chats_prefs_diagnostic) +
                            " query=\"$query\" visible=${list?.size ?: -1} " +
                            "busy=$busy " +
                            "pkg=${context.packageName}",
                        modifier = Modifier.padding(12.dp),
                        id = "chats.prefs",
                        initiallyExpanded = false,
                    )
                }
                // A null list means no result has arrived yet, which is different from an empty
                // result.
                if (list == null) {
                    item { Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                } else if (list.isEmpty()) {
                    item {
                        // noMatch is true when the list is empty only because a search query is
                        // active. It changes both the message and the illustration.
                        EmptyChats(
                            kind = tab,
                            noMatch = query.isNotEmpty(),
                            onImport = importContacts,
                        )
                    }
                } else {
                    // Keying rows by chat id keeps each row's identity stable when the list
                    // reorders or filters.
                    items(list, key = { it.chat.id }) { row ->
                        ChatRow(row) { onOpen(row.chat.id) }
                    }
                }
            }
        }
    }

    // The dialog starts on the current tab's kind. It closes itself before the chat is added, so a
    // second tap cannot submit twice.
    if (showAdd) {
        AddChatDialog(
            kind = tab,
            onDismiss = { showAdd = false },
            onAdd = { name, kind, pkg, number ->
                showAdd = false
                model.addManual(name, kind, pkg, number)
            },
        )
    }
}

/**
 * Picks the empty-state text in priority order: an active search wins, then the private-tab text,
 * and every other kind gets the group text.
 */
@Composable
private fun EmptyChats(
    kind: ChatKind,
    noMatch: Boolean,
    onImport: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Mood.BINGUNG is used when a search found nothing, Mood.TENANG otherwise, both at 96dp.
        MeidoChan(if (noMatch) Mood.BINGUNG else Mood.TENANG, 96.dp)
        Text(
            when {
                noMatch -> "Tidak ada yang cocok."
                kind == ChatKind.PRIVATE ->
                    "Belum ada kontak, Nao-sama.\nImpor kontak yang punya WhatsApp, atau tunggu pesan masuk ya."
                else -> "Belum ada grup, Nao-sama.\nMeido-chan menambahkannya otomatis saat ada pesan grup."
            },
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The import button appears only on the private tab with no active search, because
        // importing contacts only creates private chats.
        if (!noMatch && kind == ChatKind.PRIVATE) {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onImport) { Text(stringResource(R.string.empty_import_now)) }
        }
    }
}

/**
 * Builds a two-line summary for one chat. The first line joins its parts with " · ", and a row of
 * badges follows below it.
 */
@Composable
internal fun ChatRow(row: ChatWithStats, onClick: () -> Unit) {
    val chat = row.chat
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = {
            Text(chat.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        supportingContent = {
            Column {
                val parts = buildList {
                    // The number part exists only for private chats. A stored number is shown, for
                    // example "628123" becomes "+628123". With no number and no linked contact, an
                    // unknown-number label is shown. With no number but a linked contact, nothing
                    // is added.
                    if (chat.kind == ChatKind.PRIVATE) {
                        val number = chat.phoneNumber
                        when {
                            // A number made only of digits gets a leading plus.
                            number != null -> add(
                                if (number.all(Char::isDigit)) "+$number" else number,
                            )
                            chat.contactId == null -> add("nomor tak diketahui")
                        }
                    }
                    // The message count is always present. The last-activity time is added only
                    // when lastMessageAt is set.
                    add("${row.messageCount} pesan")
                    chat.lastMessageAt?.let { add("terakhir ${formatShort(it)}") }
                }
                Text(parts.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(4.dp))
                // Each badge is a label paired with a flag, true for VIP and the mode badge and
                // false for the rest. Badges appear in the order they are added here.
                BadgeRow(buildList {
                    if (chat.isVip) add("VIP" to true)
                    // Any mode except IGNORE gets a badge showing its label.
                    if (chat.mode != ChatMode.IGNORE) add(modeLabel(chat.mode) to true)
                    if (chat.isOfficeContact) add("kantor" to false)
                    if (!chat.isLogged) add("tidak dicatat" to false)
                    if (chat.kind == ChatKind.PRIVATE && chat.contactId == null) {
                        add("tak tersimpan" to false)
                    }
                    // This matches the same package string that AddChatDialog stores when
                    // "Business" is chosen.
                    if (chat.packageName == "com.whatsapp.w4b") {
                        add("Business" to false)
                    }
                })
            }
        },
    )
}

/**
 * Collects the fields for a manual chat and calls onAdd only when the user confirms. Dismissing
 * the dialog leaves the view model untouched.
 */
@Composable
private fun AddChatDialog(
    kind: ChatKind,
    onDismiss: () -> Unit,
    onAdd: (name: String, kind: ChatKind, packageName: String, phoneNumber: String) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf("") }
    var number by rememberSaveable { mutableStateOf("") }
    // Because rememberSaveable has no key here, kind only sets the starting choice. Later changes
    // to the caller's tab do not reset the chip.
    var chatKind by rememberSaveable { mutableStateOf(kind) }
    var isBusiness by rememberSaveable { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.add_chat_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(chatKind == ChatKind.PRIVATE, { chatKind = ChatKind.PRIVATE },
                        { Text(stringResource(R.string.tab_private)) })
                    FilterChip(chatKind == ChatKind.GROUP, { chatKind = ChatKind.GROUP },
                        { Text(stringResource(R.string.tab_group)) })
                }
                OutlinedTextField(name, { name = it },
                    label = {
                        Text(stringResource(
                            if (chatKind == ChatKind.PRIVATE) R.string.field_name
                            else R.string.field_group_name,
                        ))
                    },
                    singleLine = true)
                // The number field is shown only for private chats. A number typed earlier is kept
                // in state when switching to group, but it is not sent.
                if (chatKind == ChatKind.PRIVATE) {
                    OutlinedTextField(number, { number = it },
                        label = { Text(stringResource(R.string.field_number)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Exactly one of the two chips is selected at a time, because both are driven
                    // by the single isBusiness flag.
                    FilterChip(!isBusiness, { isBusiness = false }, { Text("WhatsApp") })
                    FilterChip(isBusiness, { isBusiness = true }, { Text("Business") })
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank(),
                onClick = {
                    onAdd(name, chatKind,
                        if (isBusiness) "com.whatsapp.w4b" else "com.whatsapp",
                        if (chatKind == ChatKind.PRIVATE) number else "")
                },
            ) { Text(stringResource(R.string.btn_add)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_cancel)) } },
    )
}
