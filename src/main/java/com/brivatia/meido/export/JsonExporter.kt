package com.brivatia.meido.export

import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatMessage
import com.brivatia.meido.data.NotificationLog
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.lang.reflect.Modifier

/** Stored rows as JSON, for export files and the clipboard. */
object JsonExporter {

    /** Everything in one document; the *Json columns are kept as JSON, not as quoted text. */
    fun export(
        notifications: List<NotificationLog>,
        chats: List<Chat>,
        messages: List<ChatMessage>,
        summary: JSONArray,
    ): String = JSONObject()
        .put("exportedAt", System.currentTimeMillis())
        .put("notifications", JSONArray(notifications.map(::row)))
        .put("chats", JSONArray(chats.map(::row)))
        .put("messages", JSONArray(messages.map(::row)))
        .put("summary", summary)
        .toString(2)

    fun exportSingle(log: NotificationLog): String = row(log).toString(2)

    /** [json] indented, or as it is when it is not a JSON object. */
    fun prettyObject(json: String): String = runCatching { JSONObject(json).toString(2) }.getOrDefault(json)

    /** Every property of a row, under its own name. */
    private fun row(o: Any): JSONObject = JSONObject().apply {
        for (f in o.javaClass.declaredFields) {
            if (Modifier.isStatic(f.modifiers)) continue
            f.isAccessible = true
            val v = f.get(o)
            put(f.name, when {
                v == null -> JSONObject.NULL
                v is String && f.name.endsWith("Json") -> runCatching { JSONTokener(v).nextValue() }.getOrDefault(v)
                v is Enum<*> -> v.name
                else -> v
            })
        }
    }
}
