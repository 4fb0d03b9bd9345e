/*
 * Room database for chats, their messages and notification logs, shared as one process-wide
 * instance from get, with enum columns mapped by Converters.
 */
package com.brivatia.meido.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Chat::class, ChatMessage::class, NotificationLog::class],
    version = 2,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class MeidoDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun notificationLogDao(): NotificationLogDao

    companion object {
        @Volatile private var instance: MeidoDatabase? = null

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Version 1 databases gain the announce column, and existing chats get 0.
                db.execSQL("ALTER TABLE chats ADD COLUMN announce INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun get(context: Context): MeidoDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    MeidoDatabase::class.java,
                    "meido.db",
                ).addMigrations(MIGRATION_1_2)
                    .fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }
    }
}
