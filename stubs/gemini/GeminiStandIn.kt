/*
 * Stand-in for the Gemini generateContent API, an outside server: it answers POST
 * .../models/<model>:generateContent on this machine's loopback, refuses any key but its own, and
 * computes its answer from the request. A JSON (memory) request gets each user line of the recent
 * turns (the newest of those that start with one word) as a fact, or as a replacement of an existing fact that starts with the same word, and a
 * summary of those lines; any other request gets a reply built from the user's text and the memory
 * context it was sent. Run alone: main(key, port) serves until the process ends.
 */
package gemini

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class GeminiStandIn(private val key: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val endpoint get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/models/") { exchange ->
            val (status, answer) = when {
                exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith(":generateContent") -> 404 to "{}"
                exchange.requestHeaders.getFirst("x-goog-api-key") != key -> 403 to "{\"error\":{\"message\":\"API key not valid\"}}"
                else -> 200 to candidate(answer(JSONObject(exchange.requestBody.bufferedReader().readText())))
            }
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun text(content: JSONObject?) = content?.optJSONArray("parts")?.optJSONObject(0)?.optString("text").orEmpty()

    private fun candidate(text: String) = JSONObject().put("candidates", JSONArray().put(
        JSONObject().put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", text))))
    )).toString()

    private fun answer(request: JSONObject): String {
        val user = text(request.getJSONArray("contents").optJSONObject(0))
        if (request.optJSONObject("generationConfig")?.optString("responseMimeType") != "application/json") {
            val memory = text(request.optJSONObject("systemInstruction")).substringAfter("Memory:\n", "").trim()
            return "سمعتك بتقول: «$user»" + if (memory.isEmpty()) "" else "\nوفاكرة عنك:\n$memory"
        }
        val existing = user.substringAfter("Existing:\n").substringBefore("Recent:\n").lines()
            .mapNotNull { it.split('|').getOrNull(1) }
        val said = user.substringAfter("Recent:\n").lines()
            .filter { it.startsWith("user: ") }.map { it.removePrefix("user: ").trim() }
            .associateBy { it.substringBefore(' ') }.values
        val facts = JSONArray(); val replacements = JSONArray()
        said.forEach { line ->
            val old = existing.firstOrNull { it != line && it.substringBefore(' ') == line.substringBefore(' ') }
            if (old != null) replacements.put(JSONObject().put("oldFact", old).put("newFact", line).put("confidence", "high"))
            else facts.put(JSONObject().put("text", line).put("confidence", "high"))
        }
        return JSONObject().put("facts", facts).put("replacements", replacements)
            .put("summary", "المستخدم قال: " + said.joinToString("؛ ")).toString()
    }
}

fun main(args: Array<String>) {
    val standIn = GeminiStandIn(args[0], args.getOrElse(1) { "8088" }.toInt()).start()
    println("Gemini stand-in at ${standIn.endpoint}")
}
