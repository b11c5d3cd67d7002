/*
 * Room queries for long-term memories: a read capped at 100 and an uncapped one, plain and
 * replacing inserts, and deletes either by id or down to the summary and the newest 100.
 */
package com.nordelia.ai.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MemoryDao {
    @Query("SELECT * FROM memories ORDER BY createdAt DESC LIMIT 100")
    suspend fun allFacts(): List<MemoryItem>

    /** All memories, newest first, used as background context. */
    @Query("SELECT * FROM memories ORDER BY createdAt DESC")
    suspend fun allForContext(): List<MemoryItem>

    /**
     * Uses Room's default abort strategy, so inserting a row whose id already exists throws;
     * upsert below replaces that row instead.
     */
    @Insert
    suspend fun insert(item: MemoryItem)

    /** Insert, replacing any existing row that conflicts with the new one. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: MemoryItem)

    /** Keep the store bounded — retain the summary and the most recent 100 other memories. */
    @Query("DELETE FROM memories WHERE kind != 'summary' AND id NOT IN (SELECT id FROM memories ORDER BY id DESC LIMIT 100)")
    suspend fun trimFacts()

    /** Delete a single memory by its id. */
    @Query("DELETE FROM memories WHERE id = :id")
    suspend fun deleteById(id: Long)
}
