package com.nordelia.ai.data

/**
 * سیدرا لا تخزّن المحادثة كاملة. بعد كل دور يبدو شخصياً تطلب مستخلصاً تفصيلياً للمعلومات الشخصية/الثابتة فقط،
 * ثم يضيف أو يحدّث أو يحذف التعارضات ويضغط الملخص. الذاكرة الخام تبقى محدودة ببضعة أدوار فقط.
 */
class MemoryStore(private val db: ChatDatabase, private val model: GeminiClient) {
    companion object {
        const val SUMMARY_ID = -1L // سالب، فما يتصادمش مع معرّفات الحقائق اللي بتتولد من 1
    }

    suspend fun learnFrom(latestTurn: String) {
        if (!looksPersonal(latestTurn)) return
        val recent = db.chatDao().recent(12).asReversed()
            .joinToString("\n") { "${it.role}: ${it.text.take(500)}" }
        val existing = db.memoryDao().allFacts().joinToString("\n") {
            "${it.id}|${it.content}|confidence=${it.confidence}"
        }
        val extracted = model.extractMemory(recent, existing).getOrNull() ?: return

        extracted.replacements.forEach { r ->
            db.memoryDao().allFacts().firstOrNull { normalize(it.content) == normalize(r.oldFact) }
                ?.let { db.memoryDao().deleteById(it.id) }
            storeFact(r.newFact, r.confidence)
        }
        extracted.facts.forEach { storeFact(it.text, it.confidence) }

        extracted.summary.trim().takeIf { it.isNotBlank() }?.let {
            // الملخص صف واحد بمعرّف ثابت، ويُقص إلى 1800 حرف.
            db.memoryDao().upsert(MemoryItem(SUMMARY_ID, "summary", it.take(1800), "model"))
        }
        db.memoryDao().trimFacts()
        db.chatDao().trimOlderTurns()
    }

    suspend fun context(): String = db.memoryDao().allForContext().joinToString("\n") {
        if (it.kind == "summary") "Summary: ${it.content}" else "Fact (${it.confidence} confidence): ${it.content}"
    }

    private suspend fun storeFact(text: String, confidence: String) {
        val clean = text.trim().replace(Regex("\\s+"), " ").take(300)
        if (clean.isBlank()) return
        val duplicate = db.memoryDao().allFacts().any { normalize(it.content) == normalize(clean) }
        if (!duplicate) db.memoryDao().insert(MemoryItem(kind = "fact", content = clean, confidence = confidence.lowercase().take(20)))
    }
    private fun normalize(value: String): String = value.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    private fun looksPersonal(text: String): Boolean {
        val markers = listOf("أنا", "اسمي", "عندي", "بحب", "بكره", "أفضل", "افضل", "شغلي", "بيتي",
            "عايش", "مراتي", "ابني", "ابنتي", "صاحبي", "عمري", "اتولدت", "my ", "i am", "i'm", "i like", "i prefer", "i live")
        return text.length > 3 && markers.any { text.contains(it, ignoreCase = true) }
    }
}
