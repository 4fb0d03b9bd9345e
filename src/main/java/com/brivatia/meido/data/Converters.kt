/*
 * Room stores the ChatKind and ChatMode enums as their constant names through these converters.
 */
package com.brivatia.meido.data

import androidx.room.TypeConverter

class Converters {
    @TypeConverter fun kindToString(v: ChatKind): String = v.name
    /**
     * Unrecognised stored names read back as PRIVATE instead of throwing; modes fall back to
     * IGNORE.
     */
    @TypeConverter fun stringToKind(v: String): ChatKind = runCatching { ChatKind.valueOf(v) }.getOrDefault(ChatKind.PRIVATE)

    @TypeConverter fun modeToString(v: ChatMode): String = v.name
    @TypeConverter fun stringToMode(v: String): ChatMode = runCatching { ChatMode.valueOf(v) }.getOrDefault(ChatMode.IGNORE)
}
