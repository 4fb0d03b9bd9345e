package com.brivatia.meido.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatMessageDao {

    /** Latest incoming messages, newest first. */
    @Query(
        "SELECT m.*, c.displayName AS chatName, c.kind AS chatKind " +
            "FROM messages m INNER JOIN chats c ON c.id = m.chatId " +
            "WHERE m.isFromSelf = 0 AND c.kind = 'PRIVATE' " +
            "ORDER BY m.timestamp DESC LIMIT :limit",
    )
    /**
     * Only private chats and only messages from others; the limit applies across all chats
     * combined.
     */
    suspend fun latestIncoming(limit: Int): List<MessageWithChat>

    /** The most recent incoming messages of one chat, newest first. */
    @Query(
        "SELECT m.*, c.displayName AS chatName, c.kind AS chatKind " +
            "FROM messages m INNER JOIN chats c ON c.id = m.chatId " +
            "WHERE m.chatId = :chatId AND m.isFromSelf = 0 " +
            "ORDER BY m.timestamp DESC LIMIT :limit",
    )
    /**
     * Unlike latestIncoming, any chat kind qualifies, so group messages are included.
     */
    suspend fun latestIncomingForChat(chatId: Long, limit: Int): List<MessageWithChat>

    /** Live history for one chat, newest first. */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT :limit")
    fun observeRecent(chatId: Long, limit: Int): Flow<List<ChatMessage>>

    @Query("SELECT COUNT(*) FROM messages WHERE chatId = :chatId")
    fun observeCount(chatId: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM messages")
    fun observeTotal(): Flow<Int>

    @Query("SELECT chatId, timestamp FROM messages WHERE timestamp >= :since")
    /**
     * One row per message since then, the owner's own messages included; chats with no messages
     * since then have no rows.
     */
    fun observeStatsSince(since: Long): Flow<List<MessageStat>>

    /**
     * Returns -1 when the chatId and fingerprint pair already exists; the stored row is kept
     * unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: ChatMessage): Long

    @Query("SELECT * FROM messages")
    suspend fun getAll(): List<ChatMessage>

    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    /**
     * Leaves the chat row and its lastMessageAt as they were.
     */
    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun deleteForChat(chatId: Long)

    /** Prunes messages older than [cutoff] (epoch millis); returns how many were deleted. */
    @Query("DELETE FROM messages WHERE timestamp < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int

    /** Per-chat message counts since [since] (epoch millis), most active first. */
    @Query(
        "SELECT m.chatId AS chatId, c.displayName AS chatName, COUNT(*) AS count " +
            "FROM messages m JOIN chats c ON c.id = m.chatId " +
            "WHERE m.timestamp >= :since " +
            "GROUP BY m.chatId ORDER BY count DESC",
    )
    /**
     * Chats with no messages since then are absent.
     */
    suspend fun countsSince(since: Long): List<ChatCountSince>
}
