/*
 * Supplies the mascot's visual and text pieces: MeidoChan paints the drawable tied to a Mood,
 * MeidoSays sets that image beside a rounded speech bubble holding a line of text and optional
 * extra content, and greeting builds a salutation from a timestamp's hour. MeidoSays calls
 * MeidoChan directly, so both show the same Mood image.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Calendar

/**
 * Meido-chan: gambarnya diambil dari [Mood].
 */
@Composable
fun MeidoChan(
    mood: Mood,
    size: Dp = 64.dp,
    modifier: Modifier = Modifier,
) {
    // The size is chained after the caller's modifier, so anything the caller set is applied
    // before it.
    Image(
        painter = painterResource(mood.res),
        contentDescription = "Meido-chan",
        modifier = modifier.size(size),
    )
}

/**
 * Pesan Meido-chan: gambarnya di kiri, gelembung pesan di kanan (sudut kiri-atas gelembung
 * lebih tajam).
 *
 * [content] opsional — isi tambahan di bawah baris [text], masih di dalam gelembung yang sama.
 */
@Composable
fun MeidoSays(
    mood: Mood,
    text: String,
    modifier: Modifier = Modifier,
    mascotSize: Dp = 72.dp,
    content: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The mascot keeps its fixed size, while the bubble's weight(1f) gives it all remaining
        // row width, so long text wraps instead of pushing the image away.
        MeidoChan(mood, mascotSize)
        Surface(
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(topStart = 4.dp, bottomStart = 16.dp, bottomEnd = 16.dp, topEnd = 16.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text, style = MaterialTheme.typography.bodyMedium)
                // A null content adds nothing, so the bubble holds only the text.
                content?.invoke()
            }
        }
    }
}

/** Sapaan singkat berdasar jam lokal. */
fun greeting(now: Long = System.currentTimeMillis()): String {
    // The hour uses the device's default time zone and ranges from 0 to 23.
    val hour = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
    // For example, 10:59 gives hour 10, which is morning, and 11:00 gives midday; hours 18 through
    // 3 fall into the else branch as evening.
    val part = when (hour) {
        in 4..10 -> "Selamat pagi"
        in 11..14 -> "Selamat siang"
        in 15..17 -> "Selamat sore"
        else -> "Selamat malam"
    }
    return "$part, Rio-sama."
}
