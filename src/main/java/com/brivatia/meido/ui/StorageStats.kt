package com.brivatia.meido.ui

/** Cuma volume — bukan konten. */
data class StorageStats(val chats: Int, val messages: Int, val logs: Int)
