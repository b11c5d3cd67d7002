/*
 * Tests that a chat database file left at version 1 opens through ChatDatabase.get and keeps its
 * data. The test writes the old messages table and one row by hand with plain SQLite, then opens
 * through Room. It checks that the old row is still readable and that the memory table accepts a
 * new fact, which reads back with confidence "medium".
 */
package com.nordelia.ai.data

import android.database.sqlite.SQLiteDatabase
import com.nordelia.ai.ui.app
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChatDatabaseTest {
    @Test
    fun versionOneFileMigratesToFour() {
        SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("nordelia_chat.db").apply { parentFile?.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, role TEXT NOT NULL, text TEXT NOT NULL, createdAt INTEGER NOT NULL)")
            it.execSQL("INSERT INTO messages (role, text, createdAt) VALUES ('user', 'من النسخة الأولى', 1)")
            it.version = 1
        }
        // The singleton is cleared so that get opens this file instead of returning a database
        // already open from another test.
        ReflectionHelpers.setStaticField(ChatDatabase::class.java, "INSTANCE", null)
        val db = ChatDatabase.get(app(), app().secureStore)
        runBlocking {
            assertEquals("من النسخة الأولى", db.chatDao().recent(1).single().text)
            db.memoryDao().insert(MemoryItem(kind = "fact", content = "اسمي ليلى"))
            assertEquals("medium", db.memoryDao().allFacts().single().confidence)
        }
        db.close()
        // The singleton is cleared again after closing, so later tests do not receive the closed
        // instance.
        ReflectionHelpers.setStaticField(ChatDatabase::class.java, "INSTANCE", null)
    }
}
