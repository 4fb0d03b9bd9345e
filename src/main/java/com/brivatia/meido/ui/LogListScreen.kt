/*
 * Shows the captured notification logs from LogViewModel, where a null list means still loading
 * and an empty list means nothing is stored yet. The top bar offers a research link, export to a
 * JSON file, and delete-all behind a confirmation dialog. Messages the model emits are shown as
 * snackbars one at a time. Each stored log becomes a tappable card with its time, package badge,
 * title, body preview and a row of feature badges, and tapping a card passes the log id to onOpen.
 */
package com.brivatia.meido.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivatia.meido.data.NotificationLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Entry screen. Navigation is left to the caller through onOpen and onOpenResearch, while loading,
 * export and deletion go through the model, which defaults to the one viewModel() supplies for
 * this screen's owner.
 */
@Composable
fun LogListScreen(onOpen: (Long) -> Unit, onOpenResearch: () -> Unit, model: LogViewModel = viewModel()) {
    val context = LocalContext.current
    // Collection runs only while the lifecycle is at least STARTED, so no updates arrive while the
    // screen is in the background.
    val logs by model.logs.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Plain remember rather than rememberSaveable, so an open confirmation dialog is lost on a
    // configuration change.
    var confirmDelete by remember { mutableStateOf(false) }
    // Re-checked every time the screen resumes, so granting access in settings is picked up
    val listenerEnabled = rememberOnResume { Permission.isListenerEnabled(context) }

    // Keyed on Unit, so collection starts once when the screen enters composition and stops when
    // it leaves. showSnackbar suspends until the snackbar is dismissed, so a burst of messages is
    // shown in sequence rather than overlapping.
    LaunchedEffect(Unit) { model.messages.collect { snackbar.showSnackbar(it) } }

    // The system asks the user for a location and passes in the suggested name from
    // exportFilename. The uri is null when the user cancels, and then nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        uri?.let { model.exportTo(it) }
    }

    // Export and delete are enabled only when the list has at least one entry. A null list counts
    // as 0, so neither action can fire while loading.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Meido-chan Logger", style = MaterialTheme.typography.titleMedium)
                        // A null count shows an ellipsis and 0 shows the empty text. Exactly 1
                        // uses a literal singular string, and any other count such as 5 is
                        // interpolated into "5 notifikasi tersimpan".
                        val count = logs?.size
                        Text(
                            text = when {
                                count == null -> "\u2026"
                                count == 0 -> "belum ada log"
                                count == 1 -> "1 notifikasi tersimpan"
                                else -> "$count notifikasi tersimpan"
                            },
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                actions = {
                    TextButton(onClick = onOpenResearch) { Text("Riset") }
                    IconButton(
                        onClick = { exportLauncher.launch(exportFilename()) },
                        enabled = (logs?.size ?: 0) > 0,
                    ) {
                        Icon(Icons.Default.Share, contentDescription = "Export ke JSON")
                    }
                    IconButton(
                        onClick = { confirmDelete = true },
                        enabled = (logs?.size ?: 0) > 0,
                    ) {
                        Icon(Icons.Default.Delete, contentDescription = "Hapus semua log")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val list = logs
        // logs is a delegated property, so Kotlin cannot smart-cast it. The local copy above lets
        // list be treated as non-null in the branches below.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The banner is added before the content branch, so it appears above the loading,
            // empty and populated states alike.
            if (!listenerEnabled) {
                item { PermissionBanner() }
            }
            if (list == null) {
                item { MeidoChan(Mood.MEMPROSES, size = 64.dp, modifier = Modifier.padding(16.dp)) }
            } else if (list.isEmpty()) {
                item { EmptyState(listenerEnabled) }
            } else {
                // Keying by id ties each row to its log rather than its position, so rows keep
                // their identity when logs are inserted or removed.
                items(list, key = { it.id }) { log ->
                    LogCard(log) { onOpen(log.id) }
                }
            }
        }
    }

    // The confirm button clears the flag before calling deleteAll. Tapping outside or pressing the
    // dismiss button only closes the dialog and deletes nothing.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; model.deleteAll() }) { Text("Hapus") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Batal") } },
            title = { Text("Hapus semua log?") },
            text = { Text("Semua notifikasi yang sudah ditangkap akan dihapus dari database. Tidak bisa dibatalkan.") },
        )
    }
}

/**
 * Both the mood and the message follow listenerEnabled: MEMPROSES with a waiting hint when access
 * is on, and ERROR with a request to grant access when it is off.
 */
@Composable
private fun EmptyState(listenerEnabled: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MeidoChan(
            if (listenerEnabled) Mood.MEMPROSES else Mood.ERROR,
            size = 96.dp,
            modifier = Modifier.padding(top = 24.dp),
        )
        Text(
            if (listenerEnabled)
                "Meido-chan sedang menunggu notifikasi WhatsApp pertama…\nCoba kirim pesan ke HP ini, Kai-sama."
            else
                "Izinkan akses notifikasi dulu ya, Kai-sama. Nanti lognya muncul di sini.",
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The whole card is the click target. onClick is supplied by the caller, which forwards the log
 * id.
 */
@Composable
private fun LogCard(log: NotificationLog, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatShort(log.postTime),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The package badge is always highlighted, unlike the feature badges below.
                Badge(packageLabel(log.packageName), highlighted = true)
            }
            Spacer(Modifier.height(4.dp))
            // Falls back from title to conversationTitle to a placeholder. For example, a log with
            // a null title and conversationTitle "Team" shows "Team".
            Text(
                log.title ?: log.conversationTitle ?: "(tanpa judul)",
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // text wins over bigText. When both are null, the body line is left out entirely
            // instead of showing an empty row.
            val body = log.text ?: log.bigText
            if (body != null) {
                Text(
                    body,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Each badge is a label paired with whether it is highlighted
            BadgeRow(
                buildList {
                    // Badges appear in the order of these checks, and only the reply badge is
                    // highlighted. For example, a messaging-style log with messageCount 3 and a
                    // reply action yields "3 pesan" followed by a highlighted "bisa dibalas".
                    if (log.isGroupSummary) add("ringkasan grup" to false)
                    // isGroupConversation is a nullable Boolean, and comparing it with true treats
                    // null as not a group conversation.
                    if (log.isGroupConversation == true) add("percakapan grup" to false)
                    if (log.hasMessagingStyle) add("${log.messageCount} pesan" to false)
                    if (log.hasImage) add("gambar" to false)
                    if (log.hasReplyAction) add("bisa dibalas" to true)
                    if (log.actionCount > 0) add("${log.actionCount} action" to false)
                    // Marks logs whose source string is exactly "active_on_connect". Any other
                    // source adds no badge.
                    if (log.source == "active_on_connect") add("snapshot" to false)
                }
            )
        }
    }
}

/** Notification access is off: nothing new is captured until it is granted. */
@Composable
fun PermissionBanner() {
    // Captured during composition because the click lambda below needs a Context to start the
    // settings screen.
    val context = LocalContext.current
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(
                "Akses notifikasi untuk Meido belum aktif, jadi notifikasi baru tidak tercatat.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Hands the listener-settings action to AppLinks.open. When the user returns, the
            // resume re-check in LogListScreen updates listenerEnabled, and that update removes
            // the banner.
            TextButton(onClick = { AppLinks.open(context, Permission.ACTION_NOTIFICATION_LISTENER) }) {
                Text("Buka akses notifikasi")
            }
        }
    }
}

/** e.g. "meido-log-20261215-1420.json". */
fun exportFilename(): String =
    "meido-log-" + SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()) + ".json"
