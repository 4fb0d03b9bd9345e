package com.brivatia.meido.data

/** What a chat is. */
enum class ChatKind {
    /** 1:1 conversation. */
    PRIVATE,

    /** Multi-person conversation identified by the group's title. */
    GROUP,
}
