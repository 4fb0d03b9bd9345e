/*
 * Shows the voice announcement settings and stores each choice as soon as it is made. Preferences
 * are read once into remembered Compose state, and each control updates that state and the
 * matching MeidoPrefs field together. A LaunchedEffect starts MeidoVoice. The screen then follows
 * its status, voices and currentVoice flows to show error hints and the voice picker. Pitch and
 * rate are saved only when a slider drag ends, followed by MeidoVoice.applyTone. Every option
 * except the main switch is hidden while voice is off.
 */
package com.brivatia.meido.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivatia.meido.core.MeidoPrefs
import com.brivatia.meido.voice.MeidoVoice
import com.brivatia.meido.voice.VoiceLines

/**
 * Offered start hours run from evening through midnight (0). If the stored quietStart is not in
 * this list, no start chip shows as selected.
 */
private val QUIET_START = listOf(20, 21, 22, 23, 0)
/**
 * Offered end hours are early morning. A stored quietEnd outside this list leaves no end chip
 * selected.
 */
private val QUIET_END = listOf(5, 6, 7, 8)

@Composable
fun VoiceSettings() {
    val context = LocalContext.current
    // remember keeps one MeidoPrefs instance across recompositions instead of building a new one
    // each time.
    val prefs = remember { MeidoPrefs(context) }
    // The Unit key runs init once when this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { MeidoVoice.init(context) }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so these
    // values update only while the screen is visible.
    val status by MeidoVoice.status.collectAsStateWithLifecycle()
    val voices by MeidoVoice.voices.collectAsStateWithLifecycle()
    val currentVoice by MeidoVoice.currentVoice.collectAsStateWithLifecycle()

    // These copies are seeded from prefs only on first composition. Changes made to prefs
    // elsewhere show up only after the screen leaves composition and comes back. The write-through
    // in each handler keeps both sides equal for changes made here.
    var voiceEnabled by remember { mutableStateOf(prefs.voiceEnabled) }
    var announceAll by remember { mutableStateOf(prefs.announceAll) }
    var readContent by remember { mutableStateOf(prefs.readContent) }
    var greetOnOpen by remember { mutableStateOf(prefs.greetOnOpen) }
    var quietEnabled by remember { mutableStateOf(prefs.quietEnabled) }
    var quietStart by remember { mutableIntStateOf(prefs.quietStart) }
    var quietEnd by remember { mutableIntStateOf(prefs.quietEnd) }
    var pitch by remember { mutableFloatStateOf(prefs.voicePitch) }
    var rate by remember { mutableFloatStateOf(prefs.voiceRate) }

    Column {
        Text(
            "Meido-chan memakai mesin suara (TTS) di HP ini dengan nada khasnya sendiri. " +
                "Chat VIP dan chat yang diberi tanda \"Umumkan dengan suara\" akan dibacakan.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Any other status shows no message.
        when (status) {
            MeidoVoice.Status.NO_INDONESIAN -> Text(
                "Suara bahasa Indonesia belum terpasang. Buka pengaturan suara HP, lalu unduh " +
                    "data suara Indonesia.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
            MeidoVoice.Status.FAILED -> Text(
                "Mesin suara HP tidak bisa dipakai. Pasang \"Speech Services by Google\" atau " +
                    "mesin TTS lain.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
            else -> Unit
        }
        // Matches exactly the two statuses that show an error text above, so the settings button
        // appears only with one of those hints.
        val needTts = status == MeidoVoice.Status.NO_INDONESIAN ||
            status == MeidoVoice.Status.FAILED
        if (needTts) {
            TextButton(onClick = {
                // The TTS settings screen may be missing on some devices; ignore failures.
                runCatching {
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is not an
                    // Activity.
                    context.startActivity(
                        Intent("com.android.settings.TTS_SETTINGS")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }) { Text("Buka pengaturan suara HP") }
        }

        SwitchRow(
            "Meido-chan bicara",
            "Matikan kalau Meido-chan harus diam total.",
            voiceEnabled,
        ) {
            // Turning voice off also cuts off any speech already playing, not just future
            // announcements.
            voiceEnabled = it; prefs.voiceEnabled = it
            if (!it) MeidoVoice.stop()
        }
        // Hiding these controls does not reset their stored values; they come back unchanged when
        // voice is switched on again.
        if (voiceEnabled) {
            SwitchRow(
                "Umumkan semua chat",
                "Bukan hanya VIP dan chat pilihan, tapi semua chat yang dicatat.",
                announceAll,
            ) { announceAll = it; prefs.announceAll = it }
            SwitchRow(
                "Bacakan isi pesan",
                "Kalau mati, Meido-chan hanya menyebut nama pengirim.",
                readContent,
            ) { readContent = it; prefs.readContent = it }
            SwitchRow(
                "Sapa saat aplikasi dibuka",
                "Meido-chan menyapa dan merangkum pesan yang masuk.",
                greetOnOpen,
            ) { greetOnOpen = it; prefs.greetOnOpen = it }

            SwitchRow(
                "Jam tenang",
                "Di jam ini, dan saat HP dalam mode senyap/getar, Meido-chan hanya bicara " +
                    "untuk chat VIP.",
                quietEnabled,
            ) { quietEnabled = it; prefs.quietEnabled = it }
            // The hour pickers are shown only while quiet hours are on, but quietStart and
            // quietEnd stay saved when it is off.
            if (quietEnabled) {
                Text(
                    "Mulai",
                    style = MaterialTheme.typography.labelMedium,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    QUIET_START.forEach { h ->
                        FilterChip(
                            selected = quietStart == h,
                            onClick = { quietStart = h; prefs.quietStart = h },
                            label = { Text("%02d:00".format(h)) },
                        )
                    }
                }
                Text(
                    "Selesai",
                    style = MaterialTheme.typography.labelMedium,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    QUIET_END.forEach { h ->
                        FilterChip(
                            selected = quietEnd == h,
                            onClick = { quietEnd = h; prefs.quietEnd = h },
                            label = { Text("%02d:00".format(h)) },
                        )
                    }
                }
            }

            // The picker appears only with two or more voices, since with one or none there is
            // nothing to choose.
            if (voices.size > 1) {
                Text(
                    "Pilih suara",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Text(
                    "Android tidak memberi tahu suara mana yang perempuan. Ketuk satu per " +
                        "satu untuk mendengar, lalu biarkan yang paling cocok untuk Meido-chan.",
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selection is matched by name. The click does not change any local state, so
                    // the highlight moves only after MeidoVoice.currentVoice emits the new name.
                    voices.forEach { voice ->
                        FilterChip(
                            selected = currentVoice == voice.name,
                            onClick = { MeidoVoice.selectVoice(context, voice.name) },
                            label = { Text(voice.name) },
                        )
                    }
                }
            }

            // format uses the default locale, so the decimal separator may be a comma, e.g.
            // "1,25".
            Text(
                "Nada suara: %.2f".format(pitch),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
            // While dragging, only local state changes, so prefs are not written on every step.
            // When the drag ends, the pitch is saved first and then applyTone runs. Values stay
            // within 0.8 to 1.8.
            Slider(
                value = pitch,
                onValueChange = { pitch = it },
                valueRange = 0.8f..1.8f,
                onValueChangeFinished = {
                    prefs.voicePitch = pitch
                    MeidoVoice.applyTone(context)
                },
            )
            Text(
                "Kecepatan bicara: %.2f".format(rate),
                style = MaterialTheme.typography.labelMedium,
            )
            // Same save-on-release pattern as pitch, with a rate range of 0.7 to 1.5.
            Slider(
                value = rate,
                onValueChange = { rate = it },
                valueRange = 0.7f..1.5f,
                onValueChangeFinished = {
                    prefs.voiceRate = rate
                    MeidoVoice.applyTone(context)
                },
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // applyTone runs before say so the sample is spoken after the current tone
                // settings have been applied.
                OutlinedButton(onClick = {
                    MeidoVoice.applyTone(context)
                    MeidoVoice.say(context, VoiceLines.greeting() + " Ini suara Meido-chan.")
                }) { Text("Coba suara") }
                // Resets both the slider state and prefs to the defaults, so the sliders move at
                // once, and then reapplies the tone.
                TextButton(onClick = {
                    pitch = MeidoPrefs.DEFAULT_PITCH; rate = MeidoPrefs.DEFAULT_RATE
                    prefs.voicePitch = pitch; prefs.voiceRate = rate
                    MeidoVoice.applyTone(context)
                }) { Text("Pakai nada khas") }
            }
        }
    }
}
