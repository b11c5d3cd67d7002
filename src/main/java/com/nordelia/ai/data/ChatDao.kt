/*
 * Room queries for chat messages: a live feed of the newest 200, a one-shot read of the newest N,
 * a plain insert, and deletes that either trim or empty the table.
 */
package com.nordelia.ai.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * Re-emits on every table change, capped at 200 rows and ordered newest first.
     */
    @Query("SELECT * FROM messages ORDER BY createdAt DESC LIMIT 200")
    fun observeAll(): Flow<List<ChatMessage>>

    /** Last N messages, newest first. */
    @Query("SELECT * FROM messages ORDER BY createdAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<ChatMessage>

    @Insert
    suspend fun insert(message: ChatMessage)

    /** Keep the database bounded: retain only the most recent 30 messages. */
    @Query("DELETE FROM messages WHERE id NOT IN (SELECT id FROM messages ORDER BY id DESC LIMIT 30)")
    suspend fun trimOlderTurns()

    @Query("DELETE FROM messages")
    suspend fun clear()
}
