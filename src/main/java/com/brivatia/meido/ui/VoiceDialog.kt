/*
 * Opens and runs the Meido-chan talk dialog. rememberTalkLauncher holds a nullable TalkStart:
 * setting it shows TalkDialog, and clearing it to null removes the dialog. Inside the dialog,
 * typed or spoken text goes through handle, which parses it with VoiceCommands and runs it with
 * CommandExecutor in a coroutine. The result is written to mood, reply and forward state, which
 * the AlertDialog displays. Speech input comes from a VoiceListener that lives as long as the
 * dialog and is stopped when the dialog leaves composition. RECORD_AUDIO is checked with hasMic
 * both before the dialog opens and again each time it starts listening.
 */
package com.brivatia.meido.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brivatia.meido.core.ClaudeBridge
import com.brivatia.meido.core.MeidoPrefs
import com.brivatia.meido.voice.CommandExecutor
import com.brivatia.meido.voice.MeidoVoice
import com.brivatia.meido.voice.VoiceCommands
import com.brivatia.meido.voice.VoiceListener
import kotlinx.coroutines.launch

/**
 * The name is uppercased before lookup, so "senang" yields SENANG. Mood.valueOf throws for a name
 * with no matching constant, and runCatching turns that into TENANG.
 */
fun moodOf(name: String): Mood =
    runCatching { Mood.valueOf(name.uppercase()) }.getOrDefault(Mood.TENANG)

/**
 * True only while RECORD_AUDIO is granted right now. The check is made on every call, so a grant
 * given during the session is seen by the next check.
 */
internal fun Context.hasMic(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Returns a [TalkLauncher] that opens the Meido-chan talk dialog. A given prompt is handled right away;
 * otherwise the dialog listens when asked to, requesting RECORD_AUDIO first if it is missing.
 */
@Composable
fun rememberTalkLauncher(onNavigate: (String) -> Unit): TalkLauncher {
    val context = LocalContext.current
    // A non-null value means the dialog is showing. Each new TalkStart restarts the dialog's
    // behaviour only if the dialog had been closed first.
    var pending by remember { mutableStateOf<TalkStart?>(null) }
    // If permission is denied, the dialog still opens with listen false, so typing stays
    // available. On this path only the grant result goes into TalkStart.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pending = TalkStart(granted)   // open the dialog; it listens if granted
    }

    pending?.let { start ->
        TalkDialog(
            start = start,
            onDismiss = { pending = null },
            onNavigate = { route -> pending = null; onNavigate(route) },
        )
    }

    // The launcher is created once. It writes through the pending state holder, so calls made
    // after later recompositions still open the dialog.
    return remember {
        TalkLauncher { listen, ask ->
            if (listen && !context.hasMic()) {
                permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            } else {
                // This covers a typed or given prompt, and a listen request when the microphone is
                // already granted. Both open the dialog directly.
                pending = TalkStart(listen, ask)
            }
        }
    }
}

@Composable
fun VoiceButton(onNavigate: (String) -> Unit) {
    val launcher = rememberTalkLauncher(onNavigate)
    IconButton(onClick = { launcher.open(true, null) }) {
        Icon(Icons.Filled.Mic, "Bicara dengan Meido", modifier = Modifier.size(22.dp))
    }
}

@Composable
private fun TalkDialog(
    start: TalkStart,
    onDismiss: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var listening by remember { mutableStateOf(false) }
    var heard by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf("Ya, Rin-sama? Ada yang bisa Meido-chan bantu?") }
    var mood by remember { mutableStateOf(Mood.SENANG) }
    var level by remember { mutableFloatStateOf(0f) }
    var mode by remember { mutableStateOf("") }
    var typed by remember { mutableStateOf("") }
    // This is the prompt offered for ClaudeBridge.forward. While it is null, the forward button is
    // hidden.
    var forward by remember { mutableStateOf<String?>(null) }

    // Shows the text as heard and clears any earlier forward prompt. It then runs the command and
    // applies the result to the dialog state.
    fun handle(text: String) {
        heard = text
        forward = null
        mood = Mood.MEMPROSES
        // The coroutine belongs to the dialog's composition, so closing the dialog cancels a
        // command that is still running.
        scope.launch {
            val result = CommandExecutor.run(context, VoiceCommands.parse(text))
            mood = moodOf(result.mood)
            reply = result.reply
            forward = result.forward
            // Speaks only when the result asks for speech and the voice preference is enabled.
            if (result.speak && MeidoPrefs(context).voiceEnabled) MeidoVoice.say(context, result.reply)
            // With autoForward the prompt is sent immediately. forward is still set, so the button
            // remains available to send it again.
            if (result.autoForward && result.forward != null) {
                ClaudeBridge.forward(context, result.forward)
            }
            // The launcher's onNavigate clears pending before navigating, so the dialog closes as
            // part of navigation.
            result.navigate?.let(onNavigate)
        }
    }

    // The listener is remembered for the dialog's lifetime. onRms maps the reported value to a
    // 0..1 level: -2 gives 0, 4 gives 0.5, and anything at or above 10 is clamped to 1.
    val listener = remember {
        VoiceListener(
            context = context,
            onPartial = { heard = it },
            onResult = { final ->
                listening = false
                if (!final.isNullOrBlank()) handle(final)
                else { mood = Mood.BINGUNG; reply = "Meido-chan tidak mendengar apa-apa, Rin-sama." }
            },
            onError = { msg -> listening = false; mood = Mood.SEDIH; reply = msg },
            onRms = { level = ((it + 2f) / 12f).coerceIn(0f, 1f) },
        )
    }

    // Without permission it only shows a message and never starts the listener.
    fun listen() {
        if (!context.hasMic()) {
            reply = "Meido-chan perlu izin mikrofon untuk mendengar. Rin-sama bisa mengetik dulu, ya."
            mood = Mood.BINGUNG
            return
        }
        // Stops any ongoing speech before recognition begins.
        MeidoVoice.stop()
        heard = ""; forward = null
        reply = "Ya, Rin-sama? Meido-chan mendengarkan…"
        mood = Mood.MEMPROSES
        listening = true
        listener.start()
        // Set after start so it reflects the listener's onDevice value at that point.
        mode = if (listener.onDevice) "Pengenalan suara di HP (offline)." else "Pengenalan suara layanan HP."
    }

    // Keyed on Unit, so this runs once each time the dialog enters composition, and a new start
    // while the dialog is open is ignored. A given ask takes precedence over listen.
    DisposableEffect(Unit) {
        when {
            start.ask != null -> handle(start.ask)   // handle the given prompt
            start.listen -> listen()                 // listen to the user's command
        }
        // Leaving composition, by dismissing or navigating, stops recognition.
        onDispose { listener.stop() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { MeidoChan(mood = mood, size = 112.dp) },
        title = { Text(if (listening) "Meido-chan mendengarkan" else "Meido-chan") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Blank text, such as before the first result, shows no quote line.
                if (heard.isNotBlank()) {
                    Text("\"$heard\"", style = MaterialTheme.typography.bodyMedium, fontStyle = FontStyle.Italic)
                }
                Text(reply, style = MaterialTheme.typography.bodyLarge)
                if (listening) {
                    LinearProgressIndicator(progress = { level }, modifier = Modifier.fillMaxWidth())
                }
                forward?.let { prompt ->
                    OutlinedButton(onClick = { ClaudeBridge.forward(context, prompt) }) {
                        Icon(Icons.AutoMirrored.Filled.Send, null, modifier = Modifier.size(16.dp))
                        Text("  Lanjut dengan Claude bersama Meido-Chan")
                    }
                }
                // The IME Send action and the trailing icon use the same rule: blank input is
                // ignored, otherwise the text is trimmed, handled and the field is cleared.
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Ketik perintah untuk Meido-chan") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = {
                        if (typed.isNotBlank()) { handle(typed.trim()); typed = "" }
                    }),
                    trailingIcon = {
                        IconButton(onClick = {
                            if (typed.isNotBlank()) { handle(typed.trim()); typed = "" }
                        }) { Icon(Icons.AutoMirrored.Filled.Send, "Kirim") }
                    },
                )
                // mode is empty until listen() has run once, so the hint line starts with only the
                // examples.
                Text(
                    "Contoh: \"baca pesan terakhir\", \"siapa yang chat\", \"mode sibuk\", \"minta Claude buatkan jadwal\". $mode",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shown only while idle, so listen() is never called while the listener is already
                // running.
                if (!listening) TextButton(onClick = { listen() }) { Text("Bicara lagi") }
            }
        },
        dismissButton = { TextButton(onClick = { MeidoVoice.stop(); onDismiss() }) { Text("Tutup") } },
    )
}
