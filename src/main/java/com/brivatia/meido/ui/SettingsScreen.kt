/*
 * Builds the settings screen: a permission checklist, app version and update card, a
 * data-retention choice, storage counts, and a confirmed wipe of all data. SettingsScreen collects
 * retentionDays, stats and messages from SettingsViewModel, then passes values and callbacks down
 * to the section composables. One-off messages go to a snackbar. Permission flags are re-read
 * through rememberOnResume, so the rows refresh when the user comes back from system settings. The
 * wipe flag is kept with rememberSaveable, so a dialog that is already open survives a
 * configuration change.
 */
package com.brivatia.meido.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brivatia.meido.R
import com.brivatia.meido.core.MeidoPrefs
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brivatia.meido.core.VipAlerter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    model: SettingsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // collection pauses while the screen is in the background.
    val retentionDays by model.retentionDays.collectAsStateWithLifecycle()
    // stats may be null before the first load, and StatsItem then passes null fields to FieldRow.
    val stats by model.stats.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Setting this to true shows the confirmation dialog. Both dialog buttons set it back to
    // false.
    var confirmWipe by rememberSaveable { mutableStateOf(false) }

    // LaunchedEffect(Unit) starts one collector that lives as long as the screen is composed.
    // showSnackbar suspends until the snackbar closes, so messages are shown one at a time in
    // order.
    LaunchedEffect(Unit) { model.messages.collect { snackbar.showSnackbar(it) } }

    // Permission launchers fire the system dialog from this screen.
    val requestNotif = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The result callbacks are empty. The granted flags below come from fresh checks, not from
    // these results.
    val requestContacts = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val requestMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // This context serves both the permission checks and the startActivity calls for the system
    // settings screens.
    val context = LocalContext.current
    // Recompute the permission states on every resume so they update when the
    // user returns from the OS settings (Notification Access etc.).
    val listenerGranted = rememberOnResume { Permission.isListenerEnabled(context) }
    val contactsGranted = rememberOnResume { Permission.hasContacts(context) }
    val notifGranted = rememberOnResume { Permission.hasPostNotifications(context) }
    val dndGranted = rememberOnResume { Permission.hasDndAccess(context) }
    // The VIP channel's DND bypass is changed in the channel settings outside the app, so it is
    // also re-checked on each resume.
    val vipChannelBypasses = rememberOnResume { VipAlerter.channelBypassesDnd(context) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Pengaturan") }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
        ) {
            // The items render in a fixed order: the permissions header, its description, the
            // checklist, About, retention, then storage.
            item { SectionTitle("Perizinan") }
            item { Text("Izin yang dibutuhkan Meido", style = MaterialTheme.typography.bodySmall) }
            item {
                // Each callback either launches a runtime permission request or starts a system
                // settings intent. Special accesses such as notification listener, DND and channel
                // settings cannot be requested through a dialog.
                PermissionsItem(
                    listenerGranted = listenerGranted,
                    contactsGranted = contactsGranted,
                    notifGranted = notifGranted,
                    dndGranted = dndGranted,
                    vipChannelBypasses = vipChannelBypasses,
                    onOpenListener = { context.startActivity(Intent(Permission.ACTION_NOTIFICATION_LISTENER)) },
                    onRequestContacts = { requestContacts.launch(Manifest.permission.READ_CONTACTS) },
                    onRequestPostNotifications = { requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS) },
                    onRequestMic = { requestMic.launch(Manifest.permission.RECORD_AUDIO) },
                    onOpenDnd = { context.startActivity(Intent(Permission.ACTION_NOTIFICATION_POLICY)) },
                    onOpenChannel = { context.startActivity(VipAlerter.channelSettingsIntent(context)) },
                )
            }
            item { AboutItem(context) }
            item { RetentionItem(model, retentionDays) }
            // This lambda only raises the flag. Nothing is deleted until the dialog is confirmed.
            item { StatsItem(stats, model) { confirmWipe = true } }
        }
    }

    if (confirmWipe) {
        // onConfirm clears the flag before calling deleteEverything, so the dialog closes on the
        // same click.
        ConfirmDialog(
            title = "Hapus semua data Meido?",
            text = "Semua chat beserta pengaturannya, pesan tercatat, dan log notifikasi dihapus permanen.",
            onConfirm = { confirmWipe = false; model.deleteEverything() },
            onDismiss = { confirmWipe = false },
        )
    }
}

/**
 * One row per permission. granted picks the icon, its tint, the content description and the button
 * label. The button always calls onClick, so a granted row still lets the user reopen the control.
 */
@Composable
private fun PermissionRow(
    title: String,
    subtitle: String,
    granted: Boolean,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle, style = MaterialTheme.typography.bodySmall) },
        leadingContent = {
            Icon(
                if (granted) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
                contentDescription = if (granted) "Diizinkan" else "Belum",
                tint = if (granted) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.error,
            )
        },
        trailingContent = {
            TextButton(onClick = onClick) { Text(if (granted) "Buka" else "Izinkan") }
        },
    )
}

/** The permission checklist; there is no granted flag for the microphone, so it is read here. */
@Composable
fun PermissionsItem(
    listenerGranted: Boolean,
    contactsGranted: Boolean,
    notifGranted: Boolean,
    dndGranted: Boolean,
    vipChannelBypasses: Boolean,
    onOpenListener: () -> Unit,
    onRequestContacts: () -> Unit,
    onRequestPostNotifications: () -> Unit,
    onRequestMic: () -> Unit,
    onOpenDnd: () -> Unit,
    onOpenChannel: () -> Unit,
) {
    val context = LocalContext.current
    // The microphone state is checked here with hasMic and refreshed on resume like the flags
    // passed in from SettingsScreen.
    val micGranted = rememberOnResume { context.hasMic() }
    PermissionRow("Akses notifikasi", "Membaca notifikasi WhatsApp untuk mencatat chat.", listenerGranted, onOpenListener)
    PermissionRow("Kontak", "Mengimpor kontak yang punya WhatsApp.", contactsGranted, onRequestContacts)
    PermissionRow("Kirim notifikasi", "Untuk peringatan pesan VIP.", notifGranted, onRequestPostNotifications)
    PermissionRow("Mikrofon", "Untuk perintah suara.", micGranted, onRequestMic)
    PermissionRow("Akses Jangan Ganggu", "Agar peringatan VIP tetap berbunyi.", dndGranted, onOpenDnd)
    PermissionRow("Saluran VIP menembus Jangan Ganggu", "Diatur di pengaturan saluran \"Pesan VIP\".", vipChannelBypasses, onOpenChannel)
    // This calls VipAlerter.test, so the user can try the alert once the permissions above are
    // set.
    TextButton(onClick = { VipAlerter.test(context) }) { Text("Tes peringatan VIP") }
}

@Composable
fun AboutItem(context: Context) {
    SectionTitle("Tentang")
    // remember reads the version name once per entry into composition, not on every recomposition.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    // Shows the app name with the version, for example "versi 1.2" when versionName is 1.2.
    FieldRow(context.getString(R.string.app_name), "versi $version")
    UpdateCard(compact = false, modifier = Modifier.padding(top = 8.dp))
}

@Composable
fun RetentionItem(model: SettingsViewModel, retentionDays: Int) {
    SectionTitle("Simpan data")
    Text("Pesan dan log yang lebih lama dari ini dihapus otomatis.", style = MaterialTheme.typography.bodySmall)
    // FlowRow wraps the chips onto new lines when they don't fit across the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // There is one chip per option, and a chip is selected only when it equals retentionDays.
        // If the stored value is not in RETENTION_OPTIONS, no chip shows as selected.
        MeidoPrefs.RETENTION_OPTIONS.forEach { days ->
            FilterChip(
                selected = days == retentionDays,
                onClick = { model.setRetention(days) },
                label = { Text(retentionLabel(days)) },
            )
        }
    }
}

@Composable
fun StatsItem(stats: StorageStats?, model: SettingsViewModel, onWipe: () -> Unit) {
    SectionTitle("Penyimpanan")
    FieldRow("Chat", stats?.chats)
    FieldRow("Pesan", stats?.messages)
    FieldRow("Log notifikasi", stats?.logs)
    // Cleanup and suggestion reset call the model directly with no confirmation. Only the full
    // wipe goes through onWipe and the dialog.
    TextButton(onClick = model::cleanupNow) { Text("Bersihkan data lama sekarang") }
    TextButton(onClick = model::resetSuggestions) { Text("Tampilkan lagi saran yang ditutup") }
    TextButton(onClick = onWipe) { Text("Hapus semua data", color = MaterialTheme.colorScheme.error) }
}
