/*
 * Renders the self-update controls from UpdateManager's state flow. On each recomposition it maps
 * the current UpdateState to a mood and message for MeidoSays. It takes the release to act on from
 * an Available or Failed state, and adds a progress bar, release notes, a permission hint and
 * action buttons. The update button goes through installUpdate, which opens the permission
 * settings or starts the download. Downloads and re-checks launch in rememberCoroutineScope, so
 * those coroutines are cancelled when the card leaves composition.
 */
package com.brivatia.meido.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivatia.meido.update.ReleaseInfo
import com.brivatia.meido.update.UpdateManager
import com.brivatia.meido.update.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The self-update surface: version line, status with Meido-chan's voice, an
 * "Update now" button (downloads the APK and hands it to the installer),
 * and the first-time "allow from this source" handoff.
 *
 * @param compact trimmed variant that only shows up when there is an update to act on.
 */
@Composable
fun UpdateCard(compact: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value, so
    // the card reflects whatever happened in the background.
    val state by UpdateManager.state.collectAsStateWithLifecycle()
    // Re-read on resume so the button label self-corrects after the permission handoff.
    val canInstall = rememberOnResume { UpdateManager.canInstall(context) }

    // The compact variant only appears when there is a release to act on;
    // the full variant always shows the status.
    val worthSaying = state is UpdateState.Available ||
        state is UpdateState.Downloading ||
        state is UpdateState.Installing ||
        (state as? UpdateState.Failed)?.info != null
    // A Failed state counts only if it still carries release info, so a Failed without info hides
    // the compact card. This early return skips all the UI below.
    if (compact && !worthSaying) return

    // Downloading progress is a fraction that is scaled and truncated, not rounded: a progress of
    // 0.427 gives 42.7, which shows as 42%.
    val (mood, message) = when (val s = state) {
        UpdateState.Idle -> Mood.TENANG to "Meido-chan versi ${UpdateManager.CURRENT_VERSION}."
        UpdateState.Checking -> Mood.MEMPROSES to "Sebentar ya, Rin-sama… Meido-chan sedang mengecek versi baru."
        is UpdateState.UpToDate ->
            Mood.SENANG to "Meido-chan sudah versi terbaru (${UpdateManager.CURRENT_VERSION}), Rin-sama!"
        is UpdateState.Available ->
            Mood.SEMANGAT to "Rin-sama, Meido-chan versi ${s.info.versionName} sudah siap! Mau diperbarui sekarang?"
        is UpdateState.Downloading ->
            Mood.MEMPROSES to "Mengunduh versi ${s.info.versionName}… ${(s.progress * 100).toInt()}%"
        is UpdateState.Installing ->
            Mood.MEMPROSES to "Memasang versi ${s.info.versionName}. Rin-sama tinggal tekan \"Perbarui\" ya."
        is UpdateState.Failed -> Mood.SEDIH to s.message
    }

    // Only Available and Failed expose a release, so the update button is not offered while
    // Downloading, Installing, Checking or UpToDate.
    val info: ReleaseInfo? = when (val s = state) {
        is UpdateState.Available -> s.info
        is UpdateState.Failed -> s.info
        else -> null
    }

    MeidoSays(mood, message, modifier) {
        Column(
            modifier = Modifier.padding(top = 6.dp)
        ) {
            when (val s = state) {
                is UpdateState.Downloading -> {
                    // This bar reads the same 0..1 fraction that produces the percentage in the
                    // message.
                    LinearProgressIndicator(
                        progress = { s.progress },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    )
                }
                else -> Unit
            }

            // Notes appear only in the full variant and are cut to their first 600 characters, so
            // long release notes take limited space.
            if (info != null && !compact && info.notes.isNotBlank()) {
                Text(
                    text = info.notes.take(600),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }

            // canInstall is the value re-read on resume, so this hint disappears once the user
            // comes back from settings with the permission granted.
            if (info != null && !canInstall) {
                Text(
                    text = "Pertama kali: izinkan Meido \"memasang aplikasi tak dikenal\" supaya bisa update sendiri.",
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (info != null) {
                    Button(
                        onClick = { installUpdate(context, scope, info) }
                    ) { Text(if (canInstall) "Perbarui sekarang" else "Izinkan & perbarui") }
                }
                // Re-check is hidden while a check, download or install is in progress, so it
                // can't be started on top of one. Idle, UpToDate, Available and Failed still show
                // it.
                if (!compact && state !is UpdateState.Checking &&
                    state !is UpdateState.Downloading && state !is UpdateState.Installing
                ) {
                    OutlinedButton(onClick = { scope.launch { UpdateManager.check() } }) {
                        Text("Cek lagi")
                    }
                }
            }

            if (!compact) {
                Text(
                    text = "Update hanya mengambil APK dari GitHub. Data chat tidak pernah dikirim.",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

private fun installUpdate(
    context: Context,
    scope: CoroutineScope,
    info: ReleaseInfo
) {
    // The permission is queried afresh here because the remembered value in the composable may be
    // stale until the next resume.
    if (!UpdateManager.canInstall(context)) {
        // First time: hand the user to the "allow from this source" switch.
        UpdateManager.openInstallPermissionSettings(context)
        return
    }
    // The application context is passed so the launched download does not hold the Activity
    // context.
    scope.launch { UpdateManager.downloadAndInstall(context.applicationContext, info) }
}
