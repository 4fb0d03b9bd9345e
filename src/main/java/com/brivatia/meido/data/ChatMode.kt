package com.brivatia.meido.data

/**
 * What the assistant does with a person's or group's messages. One value per chat.
 */
enum class ChatMode {
    /** Tracked only; the assistant never replies. */
    IGNORE,

    /** Reply that the owner is busy. */
    AUTO_REPLY_BUSY,

    /** Treat the messages as an office task. */
    OFFICE_TASK,
}
