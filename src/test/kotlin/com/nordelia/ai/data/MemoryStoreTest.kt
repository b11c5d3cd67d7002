/*
 * Tests the memory loop end to end against the GeminiStandIn server: each user turn is stored and
 * passed to learnFrom. A second job statement must leave only the newer fact, there must be
 * exactly one summary row, and the context must show the fact with high confidence. Once 100
 * filler facts are added, a further turn must make the context include a summary line.
 */
package com.nordelia.ai.data

import com.nordelia.ai.ui.app
import com.nordelia.ai.ui.standInWithKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MemoryStoreTest {
    @Test
    fun contradictedFactIsReplacedAndFeedsTheContext() {
        val standIn = standInWithKey()
        try {
            // Cleared so app().database opens afresh and does not reuse an instance another test
            // closed.
            ReflectionHelpers.setStaticField(ChatDatabase::class.java, "INSTANCE", null)
            val db = app().database
            runBlocking {
                db.chatDao().clear()
                // This follows ChatActivity's order: store the user row, then learn from it.
                suspend fun say(text: String) { db.chatDao().insert(ChatMessage(role = "user", text = text)); app().memory.learnFrom(text) }
                say("شغلي مهندس")
                assertTrue(db.memoryDao().allFacts().any { it.content == "شغلي مهندس" })
                say("شغلي دكتور")
                val facts = db.memoryDao().allFacts().filter { it.kind == "fact" }.map { it.content }
                // Among facts with the job prefix, only the later statement remains; the earlier
                // one must have been replaced, not kept alongside.
                assertEquals(listOf("شغلي دكتور"), facts.filter { it.startsWith("شغلي") })
                assertEquals(1, db.memoryDao().allFacts().count { it.kind == "summary" })
                assertTrue("Fact (high confidence): شغلي دكتور" in app().memory.context())
                // The 100 facts are inserted straight through the DAO, so no extraction runs for
                // them; only the following turn goes through learnFrom.
                repeat(100) { db.memoryDao().insert(MemoryItem(kind = "fact", content = "حاجة $it")) }
                say("عندي قطة")
                assertTrue("Summary: " in app().memory.context())
            }
        } finally { standIn.stop() }
    }
}
