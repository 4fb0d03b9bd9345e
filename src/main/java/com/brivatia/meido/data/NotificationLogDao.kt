package com.brivatia.meido.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Implemented by the committed [NotificationLogDao_Impl]. */
@Dao
interface NotificationLogDao {

    @Insert
    suspend fun insert(log: NotificationLog): Long

    @Query("DELETE FROM notification_log WHERE chatId = :chatId")
    suspend fun deleteForChat(chatId: Long)

    @Query("DELETE FROM notification_log WHERE postTime < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int

    @Query("DELETE FROM notification_log")
    suspend fun deleteAll()

    @Query("SELECT * FROM notification_log ORDER BY postTime DESC, id DESC")
    fun observeAll(): Flow<List<NotificationLog>>

    @Query("SELECT * FROM notification_log WHERE id = :id")
    fun observeById(id: Long): Flow<NotificationLog?>

    @Query("SELECT * FROM notification_log ORDER BY postTime ASC, id ASC")
    suspend fun getAll(): List<NotificationLog>

    @Query("SELECT COUNT(*) FROM notification_log")
    fun observeCount(): Flow<Int>

    @Query("SELECT contentHash FROM notification_log WHERE notificationKey = :key ORDER BY id DESC LIMIT 1")
    suspend fun lastHashForKey(key: String): String?
}
