/*
 * Talks to the Gemini generateContent HTTP API with the key from SecureStore: reply answers the
 * user's text with the memory context as the system instruction, and extractMemory asks for JSON
 * facts, replacements and a summary and parses them. A blank key, an HTTP error or an unreadable
 * answer is a failed Result, and nothing is sent without a key. The endpoint is the real one
 * unless the system property nordelia.gemini.endpoint points elsewhere (the stand-in in stubs/).
 */
package com.nordelia.ai.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GeminiClient(private val store: SecureStore) {
    data class Fact(val text: String, val confidence: String)
    data class Replacement(val oldFact: String, val newFact: String, val confidence: String)
    data class Extraction(val replacements: List<Replacement>, val facts: List<Fact>, val summary: String)

    suspend fun reply(text: String, context: String): Result<String> = generate(
        "إنتِ سدرة، مساعدة بتتكلمي بالعامية المصرية وبترُدّي باختصار.\nMemory:\n$context", text, json = false,
    )

    suspend fun extractMemory(recent: String, existing: String): Result<Extraction> = generate(
        "Extract only personal, stable facts about the user from the recent turns. Answer JSON: " +
            "{\"replacements\":[{\"oldFact\",\"newFact\",\"confidence\"}],\"facts\":[{\"text\",\"confidence\"}],\"summary\"}. " +
            "A replacement names an existing fact that the user contradicted.",
        "Existing:\n$existing\nRecent:\n$recent", json = true,
    ).mapCatching { answer ->
        val json = JSONObject(answer)
        fun objects(name: String) = json.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        Extraction(
            objects("replacements").map { Replacement(it.getString("oldFact"), it.getString("newFact"), it.optString("confidence", "medium")) },
            objects("facts").map { Fact(it.getString("text"), it.optString("confidence", "medium")) },
            json.optString("summary"),
        )
    }

    private suspend fun generate(system: String, user: String, json: Boolean): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val key = store.apiKey
            require(key.isNotBlank()) { "no API key saved" }
            fun content(text: String) = JSONObject().put("parts", JSONArray().put(JSONObject().put("text", text)))
            val body = JSONObject()
                .put("systemInstruction", content(system))
                .put("contents", JSONArray().put(content(user).put("role", "user")))
            if (json) body.put("generationConfig", JSONObject().put("responseMimeType", "application/json"))
            val endpoint = System.getProperty("nordelia.gemini.endpoint", "https://generativelanguage.googleapis.com/v1beta")
            val connection = URL("$endpoint/models/$MODEL:generateContent").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("x-goog-api-key", key)
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Gemini answered HTTP ${connection.responseCode}" }
                JSONObject(connection.inputStream.bufferedReader().readText())
                    .getJSONArray("candidates").getJSONObject(0).getJSONObject("content")
                    .getJSONArray("parts").getJSONObject(0).getString("text")
            } finally {
                connection.disconnect()
            }
        }
    }

    companion object {
        private const val MODEL = "gemini-2.0-flash"
    }
}
