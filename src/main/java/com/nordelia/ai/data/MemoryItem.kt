package com.nordelia.ai.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One long-term memory, stored in the encrypted on-device database.
 */
@Entity(tableName = "memories")
data class MemoryItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val content: String,
    val confidence: String = "medium",
    val createdAt: Long = System.currentTimeMillis(),
)
