package com.brivatia.meido.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {

    /**
     * Chats with no captured message yet sort by createdAt instead; e.g. one created at 100 lists
     * above one last messaged at 90.
     */
    @Query("SELECT * FROM chats ORDER BY COALESCE(lastMessageAt, createdAt) DESC")
    fun observeAll(): Flow<List<Chat>>

    /** Chats together with their message counts, counted in SQL in a single query. */
    @Query(
        "SELECT c.*, " +
            "(SELECT COUNT(*) FROM messages m WHERE m.chatId = c.id) AS messageCount " +
            "FROM chats c ORDER BY COALESCE(c.lastMessageAt, c.createdAt) DESC"
    )
    /**
     * A correlated subquery rather than a join, so chats without messages still appear, with a
     * count of 0.
     */
    fun observeWithStats(): Flow<List<ChatWithStats>>

    @Query("SELECT * FROM chats WHERE id = :id")
    fun observeById(id: Long): Flow<Chat?>

    @Query("SELECT * FROM chats WHERE id = :id")
    suspend fun getById(id: Long): Chat?

    @Query("SELECT * FROM chats WHERE chatKey = :key LIMIT 1")
    suspend fun getByKey(key: String): Chat?

    /** The private chat for a message source with this sender name, if one exists. */
    @Query("SELECT * FROM chats WHERE packageName = :pkg AND kind = 'PRIVATE' AND displayName = :name LIMIT 1")
    suspend fun findPrivateByName(pkg: String, name: String): Chat?

    /** Returns -1 when a chat with the same chatKey already exists; that row is kept. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(chat: Chat): Long

    @Update
    suspend fun update(chat: Chat)

    @Query("UPDATE chats SET lastMessageAt = :time WHERE id = :id")
    suspend fun touch(id: Long, time: Long)

    /**
     * The messages foreign key cascades, so this also deletes the chat's messages.
     */
    @Query("DELETE FROM chats WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM chats")
    suspend fun getAll(): List<Chat>

    @Query("DELETE FROM chats")
    suspend fun deleteAll()
}
