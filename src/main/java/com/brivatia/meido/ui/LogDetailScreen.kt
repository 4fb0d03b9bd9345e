/*
 * Shows one stored notification log on its own screen. The screen observes the log by id and shows
 * a spinner until the first value arrives, a not-found message when that value is null, and
 * otherwise a scrolling detail list. The detail list turns the log's JSON string columns into
 * lists of objects or strings once per log id. It renders messages and actions as cards that read
 * their fields through the JSON optional getters. A top-bar action copies the log as JSON through
 * JsonExporter and confirms with a snackbar, and malformed JSON arrays become empty lists instead
 * of throwing.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivatia.meido.data.NotificationLog
import com.brivatia.meido.export.JsonExporter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogDetailScreen(id: Long, onBack: () -> Unit, model: LogViewModel = viewModel()) {
    // Dibungkus Loaded agar "belum dimuat" (null) bisa dibedakan dari "log tidak ada".
    val flow = remember(id) { model.observe(id).map { Loaded(it) } }
    // With initialValue null, loaded stays null until the first emission, which is what separates
    // the loading state from a log that was emitted as null.
    val loaded by flow.collectAsStateWithLifecycle(initialValue = null)
    val current = loaded?.value
    val clip = LocalClipboardManager.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Notification Log #$id", style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { IconButton(onClick = onBack) { Text("⬅") } },
                actions = {
                    if (current != null) {
                        // The button exists only while a log is loaded, and the click copies the
                        // current value captured in this composition, so it copies the version on
                        // screen.
                        TextButton(onClick = {
                            clip.setText(AnnotatedString(JsonExporter.exportSingle(current)))
                            scope.launch { snackbar.showSnackbar("JSON disalin ke clipboard") }
                        }) { Text("Copy JSON") }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        when {
            // This branch must come before the current == null check, because current is also null
            // while loading; swapping them would show the not-found text during the first load.
            loaded == null ->
                Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { CircularProgressIndicator() }
            current == null ->
                Text("Log tidak ditemukan (mungkin sudah dihapus).", modifier = Modifier.padding(padding).padding(16.dp))
            else -> DetailContent(
                current,
                PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
                Modifier.padding(padding),
            )
        }
    }
}

@Composable
private fun DetailContent(log: NotificationLog, contentPadding: PaddingValues, modifier: Modifier) {
    // These values are keyed on log.id only, so a later emission with the same id but changed JSON
    // columns keeps the earlier parsed lists and extras text.
    val messages = remember(log.id) { jsonObjects(log.messagesJson) }
    val historic = remember(log.id) { jsonObjects(log.historicMessagesJson) }
    val actions = remember(log.id) { jsonObjects(log.actionsJson) }
    val textLines = remember(log.id) { jsonStrings(log.textLinesJson) }
    val extras = remember(log.id) { JsonExporter.prettyObject(log.rawExtrasJson) }
    // rememberSaveable keeps the toggle across configuration changes, and the extras section
    // starts expanded.
    var extrasExpanded by rememberSaveable { mutableStateOf(true) }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = contentPadding,
    ) {
        item { FieldRow("id", log.id) }
        item { LogDetailFieldsItem(log) }

        // The textLines header is left out entirely when the list is empty, while messages and
        // actions always show a header and a "(kosong)" placeholder.
        if (textLines.isNotEmpty()) {
            item { Text("textLines (${textLines.size})", style = MaterialTheme.typography.titleSmall) }
            for (line in textLines) {
                item { SelectionContainer { Text(line, style = MaterialTheme.typography.bodySmall) } }
            }
        }

        item { Text("messages (${messages.size})", style = MaterialTheme.typography.titleSmall) }
        if (messages.isEmpty()) item { Text("(kosong)") }
        for (m in messages) {
            item { MessageCard(m) }
        }

        // The historic section follows the textLines rule: no header or cards when the list is
        // empty.
        if (historic.isNotEmpty()) {
            item { Text("historicMessages (${historic.size})", style = MaterialTheme.typography.titleSmall) }
            for (m in historic) {
                item { MessageCard(m) }
            }
        }

        item { Text("actions (${actions.size})", style = MaterialTheme.typography.titleSmall) }
        if (actions.isEmpty()) item { Text("(kosong)") }
        for (a in actions) {
            item { ActionCard(a) }
        }

        item {
            Column {
                TextButton(onClick = { extrasExpanded = !extrasExpanded }) {
                    Text(if (extrasExpanded) "extras ▲" else "extras ▼")
                }
                if (extrasExpanded) {
                    SelectionContainer {
                        Text(
                            extras,
                            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun MessageCard(m: JSONObject) {
    Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Column(Modifier.padding(10.dp)) {
            // A missing timestamp defaults to 0, and any value of 0 or below prints a dash, so
            // formatShort only ever receives positive values.
            val ts = m.optLong("timestamp", 0L)
            val sender = m.optStringOrNull("senderName")
            // optStringOrNull also returns null when the key is absent, so both a missing
            // senderName and a JSON null show this placeholder.
            val senderLabel = sender ?: "(pengirim null = saya / tidak ada)"
            Text(
                "$senderLabel  ·  ${if (ts > 0) formatShort(ts) else "—"}",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
            SelectionContainer { Text(m.optString("text")) }
            m.optStringOrNull("dataMimeType")?.let { FieldRow("dataMimeType", it) }
            m.optStringOrNull("dataUri")?.let { FieldRow("dataUri", it) }
            // The person rows appear only when sender is a JSON object; opt returns null for
            // absent keys, so those rows receive null rather than a default.
            m.optJSONObject("sender")?.let { s ->
                FieldRow("person.key", s.optStringOrNull("key"))
                FieldRow("person.uri", s.optStringOrNull("uri"))
                FieldRow("person.isBot", s.opt("isBot"))
                FieldRow("person.hasIcon", s.opt("hasIcon"))
            }
            // The nested extras object is printed in its compact toString form, unlike the
            // pretty-printed log-level extras.
            m.optJSONObject("extras")?.let { x ->
                Text(
                    "extras: $x",
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}

@Composable
internal fun ActionCard(a: JSONObject) {
    Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Column(Modifier.padding(10.dp)) {
            val title = a.optStringOrNull("title") ?: "(tanpa judul)"
            Text(
                "$title  ·  ${a.optString("source")} #${a.optInt("index")}",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
            FieldRow("semanticAction", a.optStringOrNull("semanticActionName"))
            FieldRow("hasRemoteInput", a.optBoolean("hasRemoteInput"))
            // This row always appears, with null when the key is absent, while isContextual below
            // is shown only when its key exists.
            FieldRow("generatedReplies", a.opt("allowGeneratedReplies"))
            if (a.has("isContextual")) {
                FieldRow("isContextual", a.opt("isContextual"))
            }
            FieldRow("pendingIntent", a.optBoolean("hasPendingIntent"))
            // A missing remoteInputs array becomes an empty one, so the loop is skipped. Entries
            // that are not objects are skipped but keep their position in r: for [obj, 5, obj] the
            // rows are RemoteInput[0] and RemoteInput[2].
            val remoteInputs = a.optJSONArray("remoteInputs") ?: JSONArray()
            for (r in 0 until remoteInputs.length()) {
                val ri = remoteInputs.optJSONObject(r) ?: continue
                FieldRow(
                    "RemoteInput[$r]",
                    "key=${ri.optString("resultKey")}, label=${ri.optStringOrNull("label")}, " +
                        "freeForm=${ri.optBoolean("allowFreeFormInput")}, choices=${ri.optJSONArray("choices")}",
                )
            }
        }
    }
}

// optString() membalikkan JSON null menjadi string "null", jadi pakai null-check eksplisit.
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key)

/** Parse JSON array-of-objects dengan aman (kembalikan daftar kosong bila rusak). */
private fun jsonObjects(json: String): List<JSONObject> = try {
    // The JSONArray constructor throws on text that is not a valid array. The catch turns that
    // into an empty list, and mapNotNull drops elements that are not objects, so [{"a":1}, 2]
    // yields one object.
    val arr = JSONArray(json)
    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
} catch (_: Throwable) {
    emptyList()
}

/**
 * jsonStrings uses the same empty-list fallback. optString turns non-string elements into their
 * text form, so [1, "x"] yields "1" and "x".
 */
private fun jsonStrings(json: String): List<String> = try {
    val arr = JSONArray(json)
    (0 until arr.length()).map { arr.optString(it) }
} catch (_: Throwable) {
    emptyList()
}
