/*
 * Renders an on-device messaging statistics screen from an AnalyticsViewModel. It collects the
 * view model's result and range state and shows a spinner until a result exists. It then lays out
 * suggestions, a range selector, totals, optional per-day bars, an hourly histogram and a per-chat
 * list in one LazyColumn. The range buttons write straight into the view model's range value, and
 * the per-day section's visibility follows that value directly. BarRow scales each bar against a
 * caller-supplied maximum and is shared by the per-day and per-chat lists.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivatia.meido.core.AnalyticsRange
import com.brivatia.meido.core.AnalyticsResult
import com.brivatia.meido.core.Suggestion
import com.brivatia.meido.data.ChatKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnalyticsScreen(onOpenChat: (Long) -> Unit, model: AnalyticsViewModel = viewModel()) {
    // Both values are collected with lifecycle awareness, so the screen recomposes whenever either
    // one changes while it is visible.
    val result by model.result.collectAsStateWithLifecycle()
    val range by model.range.collectAsStateWithLifecycle()

    Scaffold(topBar = { TopAppBar(title = { Text("Statistik") }) }) { padding ->
        val r = result
        // A null result is treated as still loading: the spinner fills the content area and the
        // early return skips the whole list.
        if (r == null) {
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
        ) {
            item {
                Text(
                    "Menghitung dari teksmu di HP ini — tidak ada yang dikirim ke mana pun.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            if (r.suggestions.isNotEmpty()) {
                item { SectionTitle("Saran untukmu") }
                // Each suggestion is keyed by its id, so accepting or dismissing one keeps the
                // identity of the remaining cards; ids must be unique within the list.
                items(r.suggestions.size, key = { r.suggestions[it].id }) { idx ->
                    val s = r.suggestions[idx]
                    SuggestionCard(s, { model.accept(s) }, { model.dismiss(s) })
                }
            }

            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    SingleChoiceSegmentedButtonRow {
                        // The index and the total count give each segment its shape, rounding only
                        // the outer ends of the first and last segments. TODAY gets a fixed label,
                        // and every other option shows its day count.
                        AnalyticsRange.values().forEachIndexed { i, option ->
                            SegmentedButton(
                                selected = range == option,
                                onClick = { model.range.value = option },
                                shape = SegmentedButtonDefaults.itemShape(i, AnalyticsRange.values().size),
                            ) {
                                Text(
                                    if (option == AnalyticsRange.TODAY) "Hari ini" else "${option.days} hari"
                                )
                            }
                        }
                    }
                }
            }

            item { Totals(r) }
            // The per-day bars are omitted for the TODAY range, while the totals and the hourly
            // histogram are always shown.
            if (range != AnalyticsRange.TODAY) {
                item { PerDay(r) }
            }
            item { PerHour(r) }

            item { SectionTitle("Per chat") }
            // Only the empty-state text is added here; the code below still runs, with maxChat
            // falling back to 1 and an empty chats list.
            if (r.perChat.isEmpty()) {
                item {
                    Text(
                        "Belum ada pesan di rentang ini.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The scale takes the first entry's count, which assumes perChat is ordered by
            // descending count. For example, counts 40 and 12 draw bars at 100% and 30%.
            val maxChat = r.perChat.firstOrNull()?.count ?: 1
            // At most the first 15 chats are listed. Their keys are prefixed with "c" so they
            // cannot collide with the suggestion keys in the same LazyColumn.
            val chats = r.perChat.take(15)
            items(chats.size, key = { "c${chats[it].chat.id}" }) { i ->
                val c = chats[i]
                BarRow(
                    label = c.chat.displayName.ifBlank { if (c.chat.kind == ChatKind.GROUP) "Grup" else "Chat" },
                    value = c.count,
                    max = maxChat,
                    modifier = Modifier.clickable { onOpenChat(c.chat.id) },
                )
            }

            item {
                Text(
                    "Chip di notifikasi hanya muncul untuk chat khusus (ICP). Grup tidak dihitung di chip, tapi tetap dihitung di statistik ini.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 20.dp),
                )
            }
        }
    }
}

/**
 * Shows a suggestion's message with a dismiss button and an accept button labelled by the
 * suggestion. The caller decides what each callback does.
 */
@Composable
internal fun SuggestionCard(
    s: Suggestion,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    Card(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(s.message, style = MaterialTheme.typography.bodyMedium)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                TextButton(onClick = onDismiss) { Text("Tutup") }
                FilledTonalButton(onClick = onAccept) { Text(s.actionLabel) }
            }
        }
    }
}

/**
 * Three equal-weight tiles split the row width evenly among the total, private and group counts.
 */
@Composable
private fun Totals(r: AnalyticsResult) {
    SectionTitle("Ringkasan")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatTile("Pesan masuk", r.total.toString(), Modifier.weight(1f))
        StatTile("Pribadi", r.privateCount.toString(), Modifier.weight(1f))
        StatTile("Grup", r.groupCount.toString(), Modifier.weight(1f))
    }
}

/**
 * The value is drawn large above its smaller, muted label.
 */
@Composable
private fun StatTile(label: String, value: String, modifier: Modifier) {
    Card(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(value, style = MaterialTheme.typography.headlineSmall)
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Day starts are epoch milliseconds, formatted as an Indonesian weekday and day/month. The maximum
 * is computed over every day in perDay, but only the last 14 are drawn, so a larger older day
 * shrinks these bars. coerceAtLeast(1) keeps the divisor nonzero when every count is zero.
 */
@Composable
private fun PerDay(r: AnalyticsResult) {
    SectionTitle("Pesan per hari")
    val fmt = SimpleDateFormat("EEE dd/MM", Locale("id", "ID"))
    val max = r.perDay.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
    r.perDay.takeLast(14).forEach { d ->
        BarRow(label = fmt.format(Date(d.dayStart)), value = d.count, max = max)
    }
}

@Composable
private fun PerHour(r: AnalyticsResult) {
    SectionTitle("Jam chat masuk")
    // The floor of 1 keeps the bar fraction finite when every hour is zero.
    val max = r.perHour.maxOrNull()?.coerceAtLeast(1) ?: 1
    // perHour is indexed by hour. maxByOrNull returns the first index holding the maximum, so ties
    // go to the earliest hour.
    val peak = r.perHour.indices.maxByOrNull { r.perHour[it] }
    // The peak line is shown only when at least one message exists. The modulo wraps the end hour,
    // so a peak at 23 reads 23.00–00.00.
    if (peak != null && r.perHour[peak] > 0) {
        Text(
            "Paling sering: pukul %02d.00–%02d.00".format(peak, (peak + 1) % 24),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(96.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each hour's height is count/max with a floor of 0.02, so an empty hour still draws a
        // thin sliver, coloured surfaceVariant instead of primary.
        r.perHour.forEach { c ->
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight((c.toFloat() / max).coerceAtLeast(0.02f))
                    .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                    .background(
                        if (c > 0) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surfaceVariant
                    )
            )
        }
    }
    Row(Modifier.fillMaxWidth()) {
        // Five equal-width labels span the axis, and the last is right-aligned to sit under the
        // final bar.
        listOf("00", "06", "12", "18", "23").forEachIndexed { i, l ->
            Text(
                l,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.weight(1f),
                textAlign = if (i == 4) TextAlign.End else null,
            )
        }
    }
}

/**
 * The label takes a fixed 120dp and is ellipsized to one line. The bar track takes the remaining
 * width, and the number sits in a fixed 36dp column so the tracks line up across rows.
 */
@Composable
internal fun BarRow(label: String, value: Int, max: Int, modifier: Modifier = Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.width(120.dp),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Box(
            Modifier
                .weight(1f)
                .height(14.dp)
        ) {
            // The fill fraction is value/max clamped to 0.01..1, so a zero still shows a sliver
            // and a value above max is capped at full width. For example, 30 of 40 fills 75% of
            // the track.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((value.toFloat() / max).coerceIn(0.01f, 1f))
                    .clip(RoundedCornerShape(3.dp))
                    .background(MaterialTheme.colorScheme.primary)
            )
        }
        Text(
            value.toString(),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                .padding(start = 8.dp)
                .width(36.dp),
        )
    }
}
