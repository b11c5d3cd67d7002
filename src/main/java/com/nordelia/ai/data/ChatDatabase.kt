/*
 * Opens one shared Room database holding the messages and memories tables, encrypted on disk by
 * SQLCipher with a passphrase from SecureStore. The first caller of get builds it under a lock and
 * stores it for later calls. Three migrations take an older file step by step from version 1 to 4,
 * so Room can open it without refusing the schema version.
 */
package com.nordelia.ai.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

/**
 * Encrypted local database. SQLCipher encrypts the file on disk with the passphrase
 * provided by [SecureStore].
 */
@Database(entities = [ChatMessage::class, MemoryItem::class], version = 4, exportSchema = false)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun memoryDao(): MemoryDao

    companion object {
        /**
         * Volatile, so a thread that reads it outside the lock sees the fully built instance.
         */
        @Volatile private var INSTANCE: ChatDatabase? = null

        /** v1 → v2: add the `memories` table. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS memories (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "kind TEXT NOT NULL, " +
                        "content TEXT NOT NULL, " +
                        "createdAt INTEGER NOT NULL)"
                )
            }
        }

        /** v2 → v3: add a confidence grade to memories, defaulting to 'medium'. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default when adding a NOT NULL column, so existing rows get
                // 'medium', which matches MemoryItem's default.
                db.execSQL("ALTER TABLE memories ADD COLUMN confidence TEXT NOT NULL DEFAULT 'medium'")
            }
        }

        /** v3 → v4: delete the 'fact' memories. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DELETE FROM memories WHERE kind = 'fact'")
            }
        }

        fun get(context: Context, store: SecureStore): ChatDatabase =
            INSTANCE ?: synchronized(this) {
                // SQLCipher's native libraries must be loaded before the factory opens the file.
                SQLiteDatabase.loadLibs(context)
                // The factory encrypts and decrypts with this passphrase, so it must stay the same
                // across launches for an existing file to open.
                val factory = SupportFactory(store.databasePassphrase())
                val db = Room.databaseBuilder(
                    context.applicationContext,
                    ChatDatabase::class.java,
                    "nordelia_chat.db",
                )
                    .openHelperFactory(factory)
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .build()
                INSTANCE = db
                db
            }
    }
}
